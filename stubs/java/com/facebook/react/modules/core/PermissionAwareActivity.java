// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react.modules.core;

/**
 * An activity that JS permission requests go through.
 */
public interface PermissionAwareActivity {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
