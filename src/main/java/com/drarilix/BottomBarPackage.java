/*
 * Hands React Native a list holding one BottomBarModule, created anew for each application context
 * the bridge passes in.
 */
package com.drarilix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers BottomBarModule, which JS reaches as SupportAndroidTools.
 */
public class BottomBarPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new BottomBarModule(reactContext));
    }
}
