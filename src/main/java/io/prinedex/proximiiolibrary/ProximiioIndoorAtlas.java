/*
 * Wraps an IndoorAtlas location manager and passes its position fixes and floor plan changes to a
 * ProximiioService. The constructor stores the credentials, builds both listeners and starts
 * updates at once. floorPlanID is shared state: the region listener sets it from floor plan
 * regions the device enters, and setFloorPlanID sets it from outside and pushes it to the SDK.
 * destroy releases the manager, so it must be the last call on an instance.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.indooratlas.android.sdk.IALocation;
import com.indooratlas.android.sdk.IALocationListener;
import com.indooratlas.android.sdk.IALocationManager;
import com.indooratlas.android.sdk.IALocationRequest;
import com.indooratlas.android.sdk.IARegion;

class ProximiioIndoorAtlas {
    private static final String TAG = "ProximiioIndoorAtlas";
    private final String apiKey;
    private final String apiSecret;

    @Nullable
    private String floorPlanID;

    /**
     * destroy sets this to null, and both listeners check it, so callbacks that still arrive after
     * destroy are dropped.
     */
    private @Nullable ProximiioService service;
    private IALocationManager indoorAtlas;
    private final IARegion.Listener regionListener;
    private boolean foreground;

    private final IALocationListener listener;

    private static final boolean ENABLE_FILTER = false;

    private static final float MAX_JUMP = 2f;
    private static final float MIN_TIME = 0.25f;
    private static final float CUTOFF_TIME = 1.0f;

    private long lastTimestamp;
    private Double lastLat;
    private Double lastLon;

    String getApiKey() {
        return apiKey;
    }

    String getApiSecret() {
        return apiSecret;
    }

    String getTraceID() {
        // Reads through the manager, which destroy sets to null, so this is only valid before
        // destroy.
        return indoorAtlas.getExtraInfo().traceId;
    }

    @Nullable String getFloorPlanID() {
        return floorPlanID;
    }

    ProximiioIndoorAtlas(Context context, String apiKey, String apiSecret, @NonNull ProximiioService service, boolean foreground) {
        final Bundle extras = new Bundle();

        // The SDK receives the key and secret through this bundle when the manager is created
        // below.
        extras.putString(IALocationManager.EXTRA_API_KEY, apiKey);
        extras.putString(IALocationManager.EXTRA_API_SECRET, apiSecret);

        this.apiKey = apiKey;
        this.apiSecret = apiSecret;

        this.service = service;
        this.foreground = foreground;

        indoorAtlas = IALocationManager.create(context, extras);

        listener = new IALocationListener() {
            @Override
            public void onLocationChanged(IALocation iaLocation) {
                if (ProximiioIndoorAtlas.this.service != null) {
                    // Each fix is passed on with its accuracy and tagged INDOORATLAS, which keeps
                    // it apart from NATIVE fixes.
                    ProximiioIndoorAtlas.this.service.positionUpdate(iaLocation.getLatitude(),
                            iaLocation.getLongitude(), iaLocation.getAccuracy(), ProximiioGeofence.EventType.INDOORATLAS);
                }
            }

            @Override
            public void onStatusChanged(String s, int status, Bundle bundle) {
                // The four routine availability states are ignored. A calibration change reads the
                // quality value from the bundle, and any other status code is logged as unknown.
                if(status == IALocationManager.STATUS_OUT_OF_SERVICE ||
                        status == IALocationManager.STATUS_TEMPORARILY_UNAVAILABLE ||
                        status == IALocationManager.STATUS_AVAILABLE ||
                        status == IALocationManager.STATUS_LIMITED)
                    return;
                if(status == IALocationManager.STATUS_CALIBRATION_CHANGED) {
                    bundle.getInt("quality");
                } else {
                    Log.w(TAG, "Unknown status: " + status);
                }
            }
        };

        regionListener = new IARegion.Listener() {
            @Override
            public void onEnterRegion(IARegion region) {
                // Only a floor plan region whose id differs from the current one updates
                // floorPlanID and notifies the service. Re-entering the same floor produces no
                // callback, and neither does entering a floor already set through setFloorPlanID.
                if(region.getType() == IARegion.TYPE_FLOOR_PLAN &&
                        !region.getId().equals(floorPlanID) && ProximiioIndoorAtlas.this.service != null) {
                    floorPlanID = region.getId();
                    ProximiioIndoorAtlas.this.service.indoorAtlasFloor(floorPlanID);
                }
            }

            @Override
            public void onExitRegion(IARegion region) {
            }
        };

        // Both listeners are assigned above because start registers them.
        start();
    }

    private void start() {
        // Priority 2 while in foreground, 1 otherwise
        IALocationRequest request = IALocationRequest.create().setPriority(foreground ? 2 : 1);

        indoorAtlas.registerRegionListener(regionListener);
        indoorAtlas.requestLocationUpdates(request, listener);
    }

    void destroy() {
        indoorAtlas.destroy();
        indoorAtlas = null;

        service = null;
    }

    void setFloorPlanID(@NonNull String floorPlanID) {
        lastLat = null;
        lastLon = null;

        // The SDK is told only when the id changes; calling again with the current id just clears
        // the stored coordinates.
        if(!floorPlanID.equals(this.floorPlanID)) {
            this.floorPlanID = floorPlanID;
            indoorAtlas.setLocation(IALocation.from(IARegion.floorPlan(floorPlanID)));
        }
    }

    void setVenueID(@NonNull String venueId) {
        lastLat = null;
        lastLon = null;

        // Unlike setFloorPlanID, the venue is pushed every time and floorPlanID is left unchanged.
        indoorAtlas.setLocation(IALocation.from(IARegion.venue(venueId)));
    }

    void setForeground(boolean foreground) {
        this.foreground = foreground;

        // Both registrations are removed before start adds them again, so only one stays active,
        // and the new request uses the updated foreground priority.
        indoorAtlas.removeLocationUpdates(listener);
        indoorAtlas.unregisterRegionListener(regionListener);

        start();
    }
}
