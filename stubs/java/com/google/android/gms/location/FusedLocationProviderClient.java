// Stand-in: Google Play services location runs inside the Play services app, which no machine here
// has. Hands each request on to Android's LocationManager: GPS for high accuracy, network
// otherwise, falling back to whichever of the two is enabled, then to whichever exists.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Each fix of the chosen provider reaches callback.onLocationResult, one per LocationResult, on
     * looper (main looper when null); the request's intervals are not applied. Throws
     * SecurityException without a location permission, as Play services does. A callback already
     * registered is replaced.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }

        removeLocationUpdates(callback);

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager != null ? pickProvider(manager, request.getPriority()) : null;

        // No provider at all: Play services accepts the request and simply delivers nothing.
        if (provider != null) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            };

            // No minimum time: every fix the provider reports is handed on.
            manager.requestLocationUpdates(provider, 0L, 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());

            synchronized (listeners) {
                listeners.put(callback, listener);
            }
        }

        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }

        if (listener != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(listener);
            }
        }

        return Tasks.forResult(null);
    }

    private static String pickProvider(LocationManager manager, int priority) {
        String preferred = priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String other = LocationManager.GPS_PROVIDER.equals(preferred) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        List<String> all = manager.getAllProviders();

        for (String provider : new String[]{preferred, other}) {
            if (all.contains(provider) && manager.isProviderEnabled(provider)) {
                return provider;
            }
        }

        for (String provider : new String[]{preferred, other}) {
            if (all.contains(provider)) {
                return provider;
            }
        }

        return null;
    }
}
