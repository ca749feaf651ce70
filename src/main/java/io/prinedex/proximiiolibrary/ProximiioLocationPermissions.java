/*
 * Coordinates the location permission and location settings checks for a list of registered
 * callbacks. A settings check runs only while init is set, which needs both a fine location grant
 * and applicationLoaded; resolvePermissions clears init again. Each check builds one settings
 * request from every callback's LocationRequest and Bluetooth need. Success notifies all
 * callbacks. A resolvable failure asks the UI through the API for a dialog, and locationResult
 * later notifies only the callbacks that the partly enabled system still serves. setAPI must run
 * before any path reaches resolvePermissions or resolveLocation, since both call the API.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

import java.util.ArrayList;
import java.util.HashMap;

class ProximiioLocationPermissions {
    private static final String TAG = "ProximiioLocationPerms";

    private final Context context;
    /**
     * Counts open settings resolutions; resolveLocation requests a dialog only while this is zero
     * or below.
     */
    private int locationResolveInProgress;

    /**
     * Set when fine location is granted. permissionResolve marks that a grant is awaited, and
     * permissionResolveInProgress stays true while the request shown through the API is open.
     */
    private boolean permissions;
    private boolean permissionResolve;
    private boolean permissionResolveInProgress;
    /**
     * initLocationRequests sets this once permission and the loaded application are both present,
     * and handleLocationRequests does nothing while it is false.
     */
    private boolean init;
    private boolean applicationLoaded;
    private ProximiioServiceAPI api;

    private final ArrayList<LocationCallback> locationCallbacks;
    private final BroadcastReceiver providerReceiver;
    private final SettingsClient settingsClient;

    void setAPI(ProximiioServiceAPI api) {
        this.api = api;
        checkPermissions();
    }

    interface LocationCallback {
        void locationRequestSuccess();
        boolean needsBluetooth();
        @Nullable LocationRequest getLocationRequest();
    }

    ProximiioLocationPermissions(Context context) {
        this.context = context;
        this.locationCallbacks = new ArrayList<>();

        this.settingsClient = LocationServices.getSettingsClient(context);

        // When GPS or network is switched on after init, settings are rechecked. The counter is
        // raised first, so a resolution required by this check does not open a dialog. The
        // completion handler lowers it again.
        this.providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (manager != null) {
                    boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // Provider changes before init are ignored, because the first check runs when
                    // init is set.
                    if (init && (gpsEnabled || networkEnabled)) {
                        locationResolveInProgress++;
                        handleLocationRequests(true);
                    }
                }
            }
        };

        context.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    void addCallback(LocationCallback callback) {
        locationCallbacks.add(callback);

        // A callback added after the grant triggers a fresh check that includes it.
        if (permissions) {
            handleLocationRequests();
        }
    }

    void removeCallback(LocationCallback callback) {
        locationCallbacks.remove(callback);
    }

    void requestedProximiio() {
        checkPermissions();

        // While a permission request is pending, the check waits for permissionResult.
        if (permissions && !permissionResolve) {
            handleLocationRequests();
        }
    }

    void handleLocationRequests() {
        handleLocationRequests(false);
    }

    private void handleLocationRequests(final boolean resolving) {
        if (init) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .setAlwaysShow(true);

            // setNeedBle is only used from API 18 on, and a single callback that needs Bluetooth
            // is enough to set it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                for (LocationCallback callback : locationCallbacks) {
                    if (callback.needsBluetooth()) {
                        builder.setNeedBle(true);
                        break;
                    }
                }
            }

            for (LocationCallback callback : locationCallbacks) {
                LocationRequest locationRequest = callback.getLocationRequest();
                // A callback returning null adds no request, as for one that only needs Bluetooth.
                if (locationRequest != null) {
                    builder.addLocationRequest(locationRequest);
                }
            }

            settingsClient.checkLocationSettings(builder.build()).addOnCompleteListener(task -> {
                try {
                    task.getResult(ApiException.class);
                    locationResultOK();
                } catch (ApiException exception) {
                    // Failures other than RESOLUTION_REQUIRED notify no callback.
                    if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        final ResolvableApiException resolvable = (ResolvableApiException) exception;
                        resolveLocation(resolvable);
                    }
                }

                // Only checks started from the provider receiver raised the counter, so only they
                // lower it.
                if (resolving) {
                    locationResolveInProgress--;
                }
            });
        }
    }

    private void locationResultOK() {
        for (LocationCallback callback : locationCallbacks) {
            callback.locationRequestSuccess();
        }
    }

    private void checkPartialLocationing(final LocationSettingsStates systemState) {
        if (systemState != null) {
            for (LocationCallback callback : locationCallbacks) {
                // A callback succeeds when each of its needs is either absent or usable. For
                // example, a callback with no Bluetooth need and a non-null request succeeds when
                // location is usable, even if BLE is not.
                if ((!callback.needsBluetooth() || systemState.isBleUsable()) &&
                        (callback.getLocationRequest() == null || systemState.isLocationUsable())) {
                    callback.locationRequestSuccess();
                }
            }
        }
    }

    void applicationLoaded() {
        applicationLoaded = true;

        initLocationRequests();
    }

    private void initLocationRequests() {
        if (permissions && applicationLoaded && !init) {
            init = true;
            handleLocationRequests();
        }
    }

    private void checkPermissions() {
        // Without the grant the permission request flow starts and init is cleared; with it, the
        // first settings check may run.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            resolvePermissions();
        } else {
            permissionResolve = false;
            permissions = true;

            initLocationRequests();
        }
    }

    void permissionResult(HashMap<String, Integer> permissionStates) {
        permissionResolveInProgress = false;

        // An empty result, or a fine location state other than granted, leaves permissions false
        // and only logs a warning.
        if (!permissionStates.isEmpty()) {
            if (permissionStates.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionResolve = false;
                permissions = true;

                initLocationRequests();
                return;
            }
        }

        // Denied permission, note that the user wont have location data
        Log.w(TAG, "Permission was denied!");
    }

    void resolvePermissions() {
        permissions = false;
        // Clearing init stops settings checks until permission is granted again.
        init = false;

        if (!permissionResolveInProgress) {
            // The in-progress flag is set only when the API reports that the request was shown, so
            // a later call can try again.
            if (api.apiUI(ProximiioAPI.API_UI.REQUEST_PERMISSIONS, new Object[]{new String[]{Manifest.permission.ACCESS_FINE_LOCATION}})) {
                permissionResolveInProgress = true;
            }
        }

        permissionResolve = true;
    }

    void locationResult(int resultCode, Intent data) {
        // Balances the counter that resolveLocation set to 1, whatever the user chose. On
        // RESULT_OK no callback is notified here.
        locationResolveInProgress--;

        if (resultCode != Activity.RESULT_OK) {
            if (data != null) {
                LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
                checkPartialLocationing(states);
            }

            // Denied services, the app wont have locationing nor bluetooth
            Log.w(TAG, "Locationing and/or Bluetooth denied!");
        }
    }

    private void resolveLocation(final ResolvableApiException exception) {
        // For example, a resolution that arrives while the counter is 1, from an open dialog or a
        // receiver-started check, is dropped. At 0 the dialog is requested and the counter becomes
        // 1.
        if (locationResolveInProgress <= 0) {
            if (api.apiUI(ProximiioAPI.API_UI.REQUEST_LOCATION, exception)) {
                locationResolveInProgress = 1;
            }
        }
    }

    void destroy() {
        // Pairs with the registration in the constructor; after this, provider changes no longer
        // start settings checks.
        context.unregisterReceiver(providerReceiver);
    }
}
