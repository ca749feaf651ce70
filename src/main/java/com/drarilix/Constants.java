/*
 * Holds the visitor ID preference key and the location SDK's auth token.
 */
package com.drarilix;

public class Constants {

    public static final String KEY_VISITOR_ID = "KEY_VISITOR_ID";

    public static final String PRINEDEX_AUTH = "YOUR_PROXIMIIO_AUTH_TOKEN";
}
