// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react.modules.core;

/**
 * Called when JS leaves a back press unhandled.
 */
public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
