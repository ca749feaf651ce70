// Stand-in: Google Play services location runs inside the Play services app, which no machine here
// has. What SettingsClient.checkLocationSettings gives when the settings are met.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
