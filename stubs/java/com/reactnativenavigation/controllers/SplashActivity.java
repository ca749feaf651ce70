// Stand-in for react-native-navigation v1 (the app uses a modified copy of it, and it needs the JS host).
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.layouts.BottomTabsLayout;

import javax.annotation.Nullable;

/**
 * Starts React and shows the tab-based screen the JS side would start: a BottomTabsLayout with its
 * BottomTabs.
 */
public abstract class SplashActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactInstanceManager reactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        if (reactInstanceManager.getCurrentReactContext() == null)
            reactInstanceManager.createReactContextInBackground();
        setContentView(new BottomTabsLayout(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationApplication.instance.getReactNativeHost().getReactInstanceManager()
                .onHostResume(this, this instanceof DefaultHardwareBackBtnHandler ? (DefaultHardwareBackBtnHandler) this : null);
    }
}
