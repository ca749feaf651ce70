/*
 * Passes fused-provider location fixes to a ProximiioService, tagged as native positioning. One
 * static LocationRequest is shared by all instances, and refreshLocationRequest reshapes it from
 * the current application's native accuracy setting. Updates are not started directly: the
 * instance registers a callback with ProximiioLocationPermissions and begins tracking only when
 * that object reports that the location settings are satisfied. The tracking flag follows the
 * result of the asynchronous start and stop tasks, and destroy detaches the service so that late
 * completions stop updates instead of forwarding positions.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

class ProximiioLocation extends LocationCallback {
    private static final String TAG = "ProximiioLocation";

    private @Nullable ProximiioService service;
    private final FusedLocationProviderClient locationClient;
    /**
     * Set only from task completion listeners, so it stays false while a start request is still
     * pending.
     */
    private boolean tracking;

    private static final long SHORT_INTERVAL = 10 * 1000;
    private static final long LONG_INTERVAL = 60 * 1000;

    /**
     * Static, so a refresh changes the request used by every instance and by the settings check in
     * ProximiioLocationPermissions. The defaults are high accuracy, updates every 10 seconds and
     * none faster than every 2 seconds.
     */
    private static LocationRequest locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(SHORT_INTERVAL)
            .setFastestInterval(2 * 1000);

    private final ProximiioLocationPermissions locationPermissions;
    private final ProximiioLocationPermissions.LocationCallback locationCallback;

    static LocationRequest getLocationRequest() {
        return locationRequest;
    }

    ProximiioLocation(@NonNull ProximiioService service, ProximiioLocationPermissions permissions, Context context) {
        this.service = service;
        this.locationPermissions = permissions;
        locationClient = LocationServices.getFusedLocationProviderClient(context);

        // Refreshing before the callback is registered makes sure the first settings check sees
        // the application's accuracy setting.
        refreshLocationRequest(service);

        locationCallback = new ProximiioLocationPermissions.LocationCallback() {
            @Override
            public void locationRequestSuccess() {
                // A success that arrives after destroy() stops updates instead of starting them.
                if (ProximiioLocation.this.service != null) {
                    startLocationUpdate();
                } else {
                    stopLocationUpdates();
                }
            }

            @Override
            public boolean needsBluetooth() {
                // Native positioning asks for location settings only, never BLE.
                return false;
            }

            @Nullable
            @Override
            public LocationRequest getLocationRequest() {
                return locationRequest;
            }
        };

        permissions.addCallback(locationCallback);
    }

    void destroy() {
        service = null;

        stopLocationUpdates();
        locationPermissions.removeCallback(locationCallback);
    }

    private void startLocationUpdate() {
        if (!tracking) {
            try {
                locationClient.requestLocationUpdates(locationRequest, this, null).addOnCompleteListener(task -> {
                    // If destroy runs between this request and its completion, tracking is still
                    // false, so destroy skips the stop. The service == null branch then removes
                    // the updates.
                    tracking = task.isSuccessful();

                    if (!tracking) {
                        Log.e(TAG, "Failed to start position updates!", task.getException());
                    } else if (service == null) {
                        // destroy() ran while the request was pending.
                        stopLocationUpdates();
                    }
                });
            } catch (SecurityException e) {
                // A missing location permission restarts the permission flow, which also clears
                // the permission and init state in ProximiioLocationPermissions.
                locationPermissions.resolvePermissions();
            }
        }
    }

    static void appRefresh(ProximiioService service, @Nullable ProximiioLocation location, ProximiioLocationPermissions permissions) {
        // The priority is captured before the refresh so that only a priority change triggers a
        // restart; a change of interval alone leaves running updates as they are. For example,
        // moving from GPS_HIGH_POWER to WIFI_BALANCED_POWER changes high accuracy to balanced, so
        // updates are stopped and settings are rechecked for every callback.
        int priority = locationRequest.getPriority();

        refreshLocationRequest(service);

        if (priority != locationRequest.getPriority()) {
            if (location != null) {
                location.stopLocationUpdates();
            }
            permissions.handleLocationRequests();
        }
    }

    static void refreshLocationRequest(ProximiioService service) {
        // A null service, or no current application, leaves the request unchanged.
        if (service != null) {
            ProximiioApplication application = service.getCurrentApplication();
            if (application != null) {
                if (application.isNativePositioning()) {
                    switch (application.getNativeAccuracy()) {
                        case GPS_HIGH_POWER:
                            locationRequest = locationRequest
                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                    .setInterval(SHORT_INTERVAL);
                            break;
                        case WIFI_BALANCED_POWER:
                            locationRequest = locationRequest
                                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                                    .setInterval(LONG_INTERVAL);
                            break;
                        case CELLULAR_LOW_POWER:
                            locationRequest = locationRequest
                                    .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                                    .setInterval(LONG_INTERVAL);
                            break;
                    }
                } else {
                    // Without native positioning only the priority drops to low power, and the
                    // interval keeps whatever value it last had.
                    locationRequest = locationRequest
                            .setPriority(LocationRequest.PRIORITY_LOW_POWER);
                }
            }
        }
    }

    private void stopLocationUpdates() {
        if (tracking) {
            locationClient.removeLocationUpdates(this).addOnCompleteListener(task -> {
                // A failed removal keeps tracking true, so a later stop can try again.
                tracking = !task.isSuccessful();

                if (tracking) {
                    Log.e(TAG, "Failed to stop position updates!", task.getException());
                }
            });
        }
    }

    @Override
    public void onLocationResult(LocationResult result) {
        super.onLocationResult(result);

        if (service != null) {
            // Only the most recent fix of the batch is forwarded.
            Location loc = result.getLastLocation();

            service.positionUpdate(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(),
                    ProximiioGeofence.EventType.NATIVE);
        }
    }
}
