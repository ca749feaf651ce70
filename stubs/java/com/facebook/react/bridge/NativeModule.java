// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react.bridge;

/**
 * A Java module that JS reaches by its name.
 */
public interface NativeModule {
    String getName();
}
