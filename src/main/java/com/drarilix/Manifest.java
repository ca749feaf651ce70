/*
 * Permission name constants for this package; BottomBarModule checks ACCESS_FINE_LOCATION before
 * asking for location settings.
 */
package com.drarilix;

public final class Manifest {
  public static final class permission {
    public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String C2D_MESSAGE = "com.drarilix.permission.C2D_MESSAGE";
  }
}
