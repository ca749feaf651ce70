// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

/**
 * What a module method hands back to a JS promise.
 */
public interface Promise {
    void resolve(@Nullable Object value);
}
