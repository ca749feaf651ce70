// Stand-in for react-native-navigation v1 (the app uses a modified copy of it, and it needs the JS host).
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.List;

import javax.annotation.Nullable;

public abstract class NavigationApplication extends Application {
    public static NavigationApplication instance;
    private ReactNativeHost reactNativeHost;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        reactNativeHost = new ReactNativeHost(this, createAdditionalReactPackages());
    }

    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * The app's own React packages.
     */
    @Nullable
    public abstract List<ReactPackage> createAdditionalReactPackages();
}
