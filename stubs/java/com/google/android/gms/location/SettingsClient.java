// Stand-in: Google Play services location runs inside the Play services app, which no machine here
// has. The check reads Android's LocationManager (enabled providers) and BluetoothAdapter.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * Met when every request has its provider enabled (GPS for high accuracy, GPS or network
     * otherwise) and, if BLE is needed, the Bluetooth adapter exists and is on. Otherwise fails with
     * a ResolvableApiException (RESOLUTION_REQUIRED) whose resolution opens the location settings
     * and carries the states.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = providerEnabled(manager, LocationManager.GPS_PROVIDER);
        boolean network = providerEnabled(manager, LocationManager.NETWORK_PROVIDER);
        boolean ble = bleEnabled();
        LocationSettingsStates states = new LocationSettingsStates(gps, network, ble);

        String missing = null;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? !gps : !(gps || network)) {
                missing = "location";
            }
        }
        if (request.isNeedBle() && !ble) {
            missing = missing == null ? "Bluetooth" : missing + " and Bluetooth";
        }

        if (missing == null) {
            return Tasks.forResult(new LocationSettingsResponse());
        }

        Intent intent = states.putInto(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        PendingIntent resolution = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                "Location settings not met: " + missing + " off", resolution)));
    }

    private static boolean providerEnabled(LocationManager manager, String provider) {
        if (manager == null || !manager.getAllProviders().contains(provider)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !manager.isLocationEnabled()) {
            return false;
        }
        return manager.isProviderEnabled(provider);
    }

    private boolean bleEnabled() {
        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetooth != null ? bluetooth.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }
}
