// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react.bridge;

/**
 * A JS object passed to Java.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);
}
