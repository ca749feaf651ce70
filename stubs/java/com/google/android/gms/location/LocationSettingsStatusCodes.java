// Stand-in: Google Play services location runs inside the Play services app, which no machine here
// has. RESOLUTION_REQUIRED (6) comes from CommonStatusCodes, as in Play services.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    private LocationSettingsStatusCodes() {
    }
}
