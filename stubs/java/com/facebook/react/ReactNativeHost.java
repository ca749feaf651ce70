// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react;

import android.app.Application;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Holds the app's React instance, made on first use from its packages.
 */
public class ReactNativeHost {
    private final Application application;
    private final List<ReactPackage> packages;
    @Nullable
    private ReactInstanceManager reactInstanceManager;

    public ReactNativeHost(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null)
            reactInstanceManager = new ReactInstanceManager(application, packages);
        return reactInstanceManager;
    }
}
