// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.List;

import javax.annotation.Nullable;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    @Nullable
    private ReactContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /**
     * Builds the React context with the native modules of every registered package. With the JS
     * host stood in there is no bundle to load, so this finishes at once.
     */
    public void createReactContextInBackground() {
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages)
            for (NativeModule module : reactPackage.createNativeModules(reactContext))
                reactContext.addNativeModule(module);
        currentReactContext = reactContext;
    }

    @Nullable
    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity, @Nullable DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        if (currentReactContext != null)
            currentReactContext.onHostResume(activity);
    }
}
