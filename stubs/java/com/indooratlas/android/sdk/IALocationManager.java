// Stand-in: IndoorAtlas is a cloud positioning service that is not served here. No positioning of
// its own: a run hands locations and regions to the static deliver/enter,
// which pass them to the listeners of every live (not destroyed) manager on the calling thread.
package com.indooratlas.android.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class IALocationManager {
    public static final String EXTRA_API_KEY = "com.indooratlas.android.sdk.intent.extras.apiKey";
    public static final String EXTRA_API_SECRET = "com.indooratlas.android.sdk.intent.extras.apiSecret";

    public static final int STATUS_OUT_OF_SERVICE = 0;
    public static final int STATUS_TEMPORARILY_UNAVAILABLE = 1;
    public static final int STATUS_AVAILABLE = 2;
    public static final int STATUS_LIMITED = 10;
    public static final int STATUS_CALIBRATION_CHANGED = 11;

    private static final List<IALocationManager> live = new CopyOnWriteArrayList<>();

    private final Bundle extras;
    private final String traceId = UUID.randomUUID() + "." + System.currentTimeMillis();
    private final List<IALocationListener> listeners = new CopyOnWriteArrayList<>();
    private final List<IARegion.Listener> regionListeners = new CopyOnWriteArrayList<>();
    private volatile IALocationRequest request;
    private volatile IALocation setLocation;

    private IALocationManager(Bundle extras) {
        this.extras = extras != null ? new Bundle(extras) : new Bundle();
    }

    public static IALocationManager create(Context context, Bundle extras) {
        IALocationManager manager = new IALocationManager(extras);
        live.add(manager);
        return manager;
    }

    /** A listener already registered keeps one registration; the request replaces the last one. */
    public boolean requestLocationUpdates(IALocationRequest request, IALocationListener listener) {
        this.request = request;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        return true;
    }

    public boolean removeLocationUpdates(IALocationListener listener) {
        return listeners.remove(listener);
    }

    public boolean registerRegionListener(IARegion.Listener listener) {
        if (!regionListeners.contains(listener)) {
            regionListeners.add(listener);
        }
        return true;
    }

    public boolean unregisterRegionListener(IARegion.Listener listener) {
        return regionListeners.remove(listener);
    }

    public void setLocation(IALocation location) {
        setLocation = location;
    }

    /** The last location passed to setLocation (e.g. the floor plan or venue pushed), or null. */
    public IALocation getSetLocation() {
        return setLocation;
    }

    /** The last request passed to requestLocationUpdates, or null. */
    public IALocationRequest getRequest() {
        return request;
    }

    /** A copy of the creation extras (EXTRA_API_KEY, EXTRA_API_SECRET). */
    public Bundle getExtras() {
        return new Bundle(extras);
    }

    public IAExtraInfo getExtraInfo() {
        IAExtraInfo info = new IAExtraInfo();
        info.traceId = traceId;
        return info;
    }

    public void destroy() {
        live.remove(this);
        listeners.clear();
        regionListeners.clear();
    }

    /** Managers created and not yet destroyed, oldest first. */
    public static List<IALocationManager> getLiveManagers() {
        return new ArrayList<>(live);
    }

    public static void deliver(IALocation location) {
        for (IALocationManager manager : live) {
            for (IALocationListener listener : manager.listeners) {
                listener.onLocationChanged(location);
            }
        }
    }

    public static void enter(IARegion region) {
        for (IALocationManager manager : live) {
            for (IARegion.Listener listener : manager.regionListeners) {
                listener.onEnterRegion(region);
            }
        }
    }
}
