package com.drarilix;

import android.os.Build;

import com.facebook.react.ReactPackage;
import com.reactnativenavigation.NavigationApplication;

import java.util.Collections;
import java.util.List;

public class MainApplication extends NavigationApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the "Nearby Store" channel that BackgroundListener posts to. Channels exist
        // only from Oreo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationUtils(this);
        }
    }

    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
        return Collections.singletonList(new BottomBarPackage());
    }
}
