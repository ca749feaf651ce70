// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view React renders JS components into.
 */
public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }
}
