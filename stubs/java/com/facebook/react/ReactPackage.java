// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * What an app registers so that its native modules are built for JS.
 */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
