// Stand-in: Google Play services location runs inside the Play services app, which no machine here
// has. The clients hand on to Android's LocationManager and BluetoothAdapter.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /** Takes an Activity too. */
    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
