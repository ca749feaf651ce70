/*
 * Exposes native helpers to JavaScript under the name returned by getName: reading the stored
 * visitor ID, setting the tab layout's static scan flag, recoloring the bottom tabs and the status
 * bar, and asking the user to turn on location settings. The color methods first write into the
 * shared AppStyle.appStyle object. They then walk the current activity's view tree so that each
 * BottomTabs view restyles itself from that object. View and window changes are posted with
 * runOnUiThread because bridge calls arrive off the UI thread. Each bridge method that touches
 * views returns early when no activity is attached, but AppStyle fields assigned before that check
 * stay assigned.
 */
package com.drarilix;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.reactnativenavigation.layouts.BottomTabsLayout;
import com.reactnativenavigation.params.AppStyle;
import com.reactnativenavigation.params.StyleParams;
import com.reactnativenavigation.views.BottomTabs;

public class BottomBarModule extends ReactContextBaseJavaModule {

    public static boolean enableScan = true;
    /**
     * The application context rather than an activity, so preference reads and permission checks
     * still work when no activity is attached.
     */
    private Context context;

    /**
     * Request code for the settings dialog, so the user's answer comes back through the current
     * activity's onActivityResult with this code; MainActivity declares the same value.
     */
    private static final int REQUEST_CHECK_SETTINGS = 2093;


    public BottomBarModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.SupportAndroidTools, not by the class
        // name.
        return "SupportAndroidTools";
    }

    /**
     * Resolves with the ID that MainActivity stored at startup, or with an empty string when the
     * preference is missing (null) or empty, so JS never receives null; the promise is never
     * rejected.
     */
    @ReactMethod
    public void getVisitorId(Promise promise) {
        String visitorId = SharedPrefsUtils.getStringPreference(context, Constants.KEY_VISITOR_ID);
        if (TextUtils.isEmpty(visitorId)) {
            promise.resolve("");
        }
        else {
            promise.resolve(visitorId);
        }

    }

    @ReactMethod
    public void setEnableScan(final  boolean enable) {
        // Changes only the static BottomTabsLayout.enableScan, and only when an activity is attached
        // and its content view's first child is a BottomTabsLayout. Otherwise the call does
        // nothing.
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Child 0 of the content frame is the root view the activity installed, which is the only
        // view the check below inspects.
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        View firstChild = contentView.getChildAt(0);
        if (firstChild instanceof BottomTabsLayout) {
            // The flag is written on the UI thread, so it changes after this method has already
            // returned to JS.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BottomTabsLayout.enableScan = enable;
                }
            });
        }
    }

    /**
     * Each of the four keys is optional. A missing key falls back to the default below, so a map
     * holding only "selectedColor" still resets the other three colors to their defaults. A
     * present but unparsable string makes Color.parseColor throw at that point, leaving the fields
     * assigned before it already changed.
     */
    @ReactMethod
    public void setBottomBarColorActivity(ReadableMap colorMap) {
        String bottomBarBgColor = "#152b40";
        String selectedColor = "#ffffff";
        String unselectedColor = "#cccccc";
        String statusBarColor = "#152b40";
        if (colorMap.hasKey("bottomBarBgColor")) {
            bottomBarBgColor = colorMap.getString("bottomBarBgColor");
        }
        if (colorMap.hasKey("selectedColor")) {
            selectedColor = colorMap.getString("selectedColor");
        }
        if (colorMap.hasKey("unselectedColor")) {
            unselectedColor = colorMap.getString("unselectedColor");
        }

        if (colorMap.hasKey("statusBarColor")) {
            statusBarColor = colorMap.getString("statusBarColor");
        }

        // One Bundle is reused: each putInt overwrites the "color" key just before
        // StyleParams.Color.parse reads it, so every put must stay directly before its own parse.
        Bundle data = new Bundle();
        data.putInt("color", Color.parseColor(bottomBarBgColor));
        AppStyle.appStyle.bottomTabsColor = StyleParams.Color.parse(data, "color");

        data.putInt("color", Color.parseColor(selectedColor));
        AppStyle.appStyle.selectedBottomTabsButtonColor = StyleParams.Color.parse(data, "color");

        data.putInt("color", Color.parseColor(unselectedColor));
        AppStyle.appStyle.bottomTabsButtonColor = StyleParams.Color.parse(data, "color");

        data.putInt("color", Color.parseColor(statusBarColor));
        AppStyle.appStyle.statusBarColor = StyleParams.Color.parse(data, "color");
        // statusBarColor is reassigned above, so the anonymous Runnable cannot capture it; this
        // effectively final copy is what it reads.
        String copyColor = statusBarColor;
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Runs after the four AppStyle assignments because the tab views restyle from AppStyle,
        // not from colorMap.
        setColorForTabBarActivity(colorMap, activity);
        // Window.setStatusBarColor exists only from API 21; older devices get only the AppStyle
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Window window = activity.getWindow();
                    // The status bar color is only drawn when FLAG_TRANSLUCENT_STATUS is clear and
                    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, hence both flag changes before the
                    // color.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor(copyColor));
                }
            });

        }
    }

    /**
     * Stores the color in AppStyle for screens styled later, then paints the current window. An
     * unparsable string throws at the first parse, before anything changes;
     * FLAG_TRANSLUCENT_STATUS is left as it is.
     */
    @ReactMethod
    public void setStatusColor(String statusBarColor) {
        Bundle data = new Bundle();
        data.putInt("color", Color.parseColor(statusBarColor));
        AppStyle.appStyle.statusBarColor = StyleParams.Color.parse(data, "color");
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Window window = activity.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor(statusBarColor));
                }


            }
        });
    }

    /**
     * Not exposed to JS; the caller must pass a non-null activity. When the root view is not a
     * BottomTabsLayout nothing is restyled.
     */
    public void setColorForTabBarActivity(ReadableMap colorMap, Activity activity) {

        ViewGroup contentView = activity.findViewById(android.R.id.content);
        View firstChild = contentView.getChildAt(0);
        if (firstChild instanceof BottomTabsLayout) {
            final BottomTabsLayout bottomTabsLayout = (BottomTabsLayout) firstChild;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    traverseBottombar(bottomTabsLayout, colorMap);

                }
            });
        }
    }

    /**
     * colorMap itself is never read on the way down, so the tabs take whatever AppStyle currently
     * holds; colors must be set first, e.g. through setBottomBarColorActivity. The content frame's
     * first child is expected to be a BottomTabsLayout.
     */
    @ReactMethod
    public void setColorForTabBar(ReadableMap colorMap) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        final BottomTabsLayout bottomTabsLayout = (BottomTabsLayout) contentView.getChildAt(0);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                traverseBottombar(bottomTabsLayout, colorMap);

            }
        });
    }

    /**
     * Depth-first search that stops at each BottomTabs it meets and applies the global AppStyle to
     * it. Other ViewGroups are searched child by child and leaf views are skipped. For layout >
     * container > BottomTabs it recurses twice and calls setStyleFromScreen once.
     */
    private void traverseBottombar(View v, ReadableMap colorMap) {
        if (v instanceof BottomTabs) {
            ((BottomTabs) v).setStyleFromScreen(AppStyle.appStyle);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                traverseBottombar(parent.getChildAt(i), colorMap);
            }
        }
    }

    @ReactMethod
    public void isLocationSettingEnabled() {
        // Runs the settings check only when fine location is not yet granted and an activity is
        // attached, and reports nothing back to JS. Manifest here is this package's own class.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && getCurrentActivity() != null) {
            checkLocationPermission();
        }
    }

    /**
     * The request (high accuracy, 10000 ms interval, 5000 ms fastest) is built only so Play
     * services can judge whether the device settings would satisfy it; no location updates are
     * started.
     */
    private void checkLocationPermission() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // getCurrentActivity is read again at each use here and in the listeners, so the dialog is
        // shown over whichever activity is current when the failure arrives.
        SettingsClient client = LocationServices.getSettingsClient(getCurrentActivity());

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());


        // Listeners registered with an activity are removed when that activity stops, so a result
        // arriving after that is not handled.
        task.addOnSuccessListener(getCurrentActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied; nothing to do.
            }
        });

        task.addOnFailureListener(getCurrentActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failures that are not resolvable, such as settings that cannot be changed on
                // this device, are dropped without any report.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(
                                getCurrentActivity(),
                                REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });


    }
    /**
     * Checks against the application context, so it works with no activity; true only for
     * PERMISSION_GRANTED.
     */
    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
