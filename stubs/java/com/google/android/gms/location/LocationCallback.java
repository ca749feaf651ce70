// Stand-in: Google Play services location runs inside the Play services app, which no machine here
// has. Only the members the app calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
