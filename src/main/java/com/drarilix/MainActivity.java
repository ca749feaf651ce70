/*
 * Extends the navigation library's SplashActivity to forward device orientation, geofence enter
 * and exit events, and the location SDK's visitor ID to JavaScript as device events. onCreate
 * registers an accelerometer listener and sets up ProximiioAPI. Start, stop, permission results
 * and activity results are then forwarded to that SDK, and onDestroy unregisters the sensor
 * listener. Permission results for React Native are deferred: onRequestPermissionsResult stores a
 * callback that onResume runs. Each event is emitted only when a React context exists; otherwise
 * it is dropped.
 */
package com.drarilix;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.controllers.SplashActivity;

import io.prinedex.proximiiolibrary.ProximiioAPI;
import io.prinedex.proximiiolibrary.ProximiioGeofence;
import io.prinedex.proximiiolibrary.ProximiioListener;
import io.prinedex.proximiiolibrary.ProximiioOptions;

import javax.annotation.Nullable;

public class MainActivity extends SplashActivity implements PermissionAwareActivity, DefaultHardwareBackBtnHandler {


    /**
     * Set by requestPermissions and cleared only once the listener reports that it handled a
     * result.
     */
    @Nullable
    private PermissionListener mPermissionListener;

    /**
     * Null until setUpPromixi runs in onCreate, which is why each lifecycle forward checks it.
     */
    private ProximiioAPI proximiioAPI;
    private static final int REQUEST_CHECK_SETTINGS = 2093;

    /**
     * Pending delivery of the latest permission result. A second result arriving before onResume
     * replaces it, so only the latest reaches the listener.
     */
    @Nullable
    private Callback mPermissionsCallback;

    private ReactInstanceManager mReactInstanceManager;
    private ReactRootView mReactRootView;
    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private SensorEventListener orientationListener;

    private static final String TAG = "MainActivity";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Emits "deviceOrientation" to JS whenever the accelerometer's y-axis crosses the threshold.
        sm.registerListener(orientationListener = new SensorEventListener() {

            // Starts at -1 so the first reading always emits; it becomes 1 after a landscape
            // reading and 0 after a portrait reading, and events fire only when it changes.
            int orientation = -1;

            @Override
            public void onSensorChanged(SensorEvent event) {
                // values[1] is acceleration along the device's y-axis in m/s². Upright, it reads
                // about 9.8, which is outside the band and counts as portrait. On its side it
                // reads near 0, which is inside the band and counts as landscape; a phone lying
                // flat also reads near 0. A reading of 5.0 maps to landscape and 8.0 to portrait.
                if (event.values[1] < 6.5 && event.values[1] > -6.5) {
                    if (orientation != 1) {
                        ReactContext reactContext = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
                        WritableMap params = Arguments.createMap();
                        params.putString("deviceOrientation", "landscape");
                        if (reactContext != null) {
                            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("deviceOrientation", params);
                        }

                    }
                    // Updated even when no React context exists, so an event lost before JS was
                    // ready is not re-sent until the orientation changes again.
                    orientation = 1;
                } else {
                    if (orientation != 0) {
                        ReactContext reactContext = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();

                        WritableMap params = Arguments.createMap();
                        params.putString("deviceOrientation", "portrait");
                        if (reactContext != null) {
                            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("deviceOrientation", params);

                        }


                    }
                    orientation = 0;

                }

            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        }, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);

        setUpPromixi();




    }

    /**
     * Android 5.0 and later draws small notification icons as white masks, so a silhouette is used
     * there and the launcher icon before that.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_silhouette : R.drawable.ic_launcher;
    }

    /**
     * Every link of the host, manager and context chain is null-checked. If React has not started
     * when this runs from onCreate, the event is lost, but the stored value stays readable through
     * BottomBarModule.getVisitorId.
     */
    private void sendVisitorIdJS(String visitorId) {
        WritableMap params = Arguments.createMap();
        params.putString("visitorId", visitorId);
        if (NavigationApplication.instance != null && NavigationApplication.instance.getReactNativeHost() != null &&
        NavigationApplication.instance.getReactNativeHost().getReactInstanceManager() != null &&
        NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null) {
            NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onVisitorId", params);
        }

    }

    /**
     * Configures the SDK with notifications enabled and the version-dependent icon, registers the
     * geofence listener, sets the auth token and this activity, then syncs the SDK's visitor ID
     * into preferences and to JS.
     */
    private void setUpPromixi() {
        ProximiioOptions options = new ProximiioOptions();
        options.setNotificationMode(ProximiioOptions.NotificationMode.ENABLED);
        options.setNotificationIcon(getNotificationIcon());

        proximiioAPI = new ProximiioAPI("MainActivity", this, options);
        proximiioAPI.setListener(new ProximiioListener() {
            @Override
            public void geofenceEnter(ProximiioGeofence geofence) {
                super.geofenceEnter(geofence);
                Log.i(TAG, " Enter Lat = " + geofence.getLat() + " Long = " + geofence.getLon());
                WritableMap params = Arguments.createMap();
                params.putDouble("lat",  geofence.getLat());
                params.putDouble("lon", geofence.getLon());
                if (NavigationApplication.instance != null && NavigationApplication.instance.getReactNativeHost() != null &&
                        NavigationApplication.instance.getReactNativeHost().getReactInstanceManager() != null &&
                        NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null) {
                    NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onGeofenceChange", params);
                }
            }

            @Override
            public void geofenceExit(ProximiioGeofence geofence, @Nullable Long dwellTime) {
                super.geofenceExit(geofence, dwellTime);
                Log.i(TAG, " Exit Lat = " + geofence.getLat() + " Long = " + geofence.getLon());

                WritableMap params = Arguments.createMap();
                params.putString("type", "exit");
                params.putDouble("lat",  geofence.getLat());
                params.putDouble("lon", geofence.getLon());
                if (NavigationApplication.instance != null && NavigationApplication.instance.getReactNativeHost() != null &&
                        NavigationApplication.instance.getReactNativeHost().getReactInstanceManager() != null &&
                        NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null) {
                    NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onGeofenceChange", params);
                }
            }

            @Override
            public void loginFailed(LoginError error) {
                super.loginFailed(error);
            }
        });
        proximiioAPI.setAuth(Constants.PRINEDEX_AUTH);
        proximiioAPI.setActivity(this);


        // The stored ID is rewritten when it is missing or differs ignoring case, but never with
        // an empty SDK ID. Stored "abc" with SDK "ABC" writes nothing and keeps "abc"; stored null
        // with SDK "x1" writes "x1"; an empty SDK ID leaves whatever is stored.
        String visitorID = proximiioAPI.getVisitorID();
        String saveVisitorId = SharedPrefsUtils.getStringPreference(this, Constants.KEY_VISITOR_ID);
        if (TextUtils.isEmpty(saveVisitorId) || !saveVisitorId.equalsIgnoreCase(visitorID)) {
            if (!TextUtils.isEmpty(visitorID)) {
                SharedPrefsUtils.setStringPreference(this, Constants.KEY_VISITOR_ID, visitorID);
            }
        }
        // Emitted whether or not a write happened, so JS gets the SDK's current ID on every
        // onCreate that has one.
        if (!TextUtils.isEmpty(visitorID)) {
            sendVisitorIdJS(visitorID);
        }

    }



    @Override
    protected void onStart() {

        super.onStart();
        // The SDK is started and stopped together with the activity's visible lifetime.
        if (proximiioAPI != null) {
            proximiioAPI.onStart();
        }



    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostResume(this, this);
        }
        // Delivers a permission result deferred by onRequestPermissionsResult once the activity is
        // resumed, then clears it so it runs only once.
        if (mPermissionsCallback != null) {
            mPermissionsCallback.invoke();
            mPermissionsCallback = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (proximiioAPI != null) {
            proximiioAPI.onStop();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(orientationListener);
    }

    /**
     * Entry point for React Native's PermissionAwareActivity: the listener is stored, then the
     * two-argument framework Activity.requestPermissions (API 23+) is called, which is a different
     * overload, not this method.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        mPermissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // The SDK takes only its own request codes, so every result is passed to it.
        if (proximiioAPI != null) {
            proximiioAPI.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // If the listener returns false it is kept, so it can still receive a later result.
        mPermissionsCallback = new Callback() {
            @Override
            public void invoke(Object... args) {
                if (mPermissionListener != null &&
                        mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                    mPermissionListener = null;
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers to the SDK's location-settings and Bluetooth requests.
        if (proximiioAPI != null) {
            proximiioAPI.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * React Native calls this when JS does not consume a back press; the press is handed to the
     * superclass's onBackPressed.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
