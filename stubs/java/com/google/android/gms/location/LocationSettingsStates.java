// Stand-in: Google Play services location runs inside the Play services app, which no machine here
// has. The states travel in intents as a Bundle of booleans under EXTRA_STATES.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;

public final class LocationSettingsStates {
    public static final String EXTRA_STATES = "com.google.android.gms.location.LOCATION_SETTINGS_STATES";

    private final boolean gpsUsable;
    private final boolean networkLocationUsable;
    private final boolean bleUsable;

    public LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable, boolean bleUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
        this.bleUsable = bleUsable;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkLocationUsable;
    }

    public boolean isBleUsable() {
        return bleUsable;
    }

    /** Writes these states into intent, where fromIntent finds them. */
    public Intent putInto(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("gps", gpsUsable);
        bundle.putBoolean("network", networkLocationUsable);
        bundle.putBoolean("ble", bleUsable);
        return intent.putExtra(EXTRA_STATES, bundle);
    }

    /** Null when the intent carries no states. */
    public static LocationSettingsStates fromIntent(Intent intent) {
        Bundle bundle = intent != null ? intent.getBundleExtra(EXTRA_STATES) : null;
        if (bundle == null) {
            return null;
        }
        return new LocationSettingsStates(bundle.getBoolean("gps"), bundle.getBoolean("network"), bundle.getBoolean("ble"));
    }
}
