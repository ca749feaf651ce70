// Stand-in for react-native-navigation v1 (the app uses a modified copy of it, and it needs the JS host).
package com.reactnativenavigation.layouts;

import android.app.Activity;
import android.widget.FrameLayout;

import com.reactnativenavigation.views.BottomTabs;

/**
 * The screen of a tab-based app: its screens above, its BottomTabs below.
 */
public class BottomTabsLayout extends FrameLayout {
    /**
     * Whether the scan tab may scan; the app's modified copy adds it and JS sets it.
     */
    public static boolean enableScan = true;

    public BottomTabsLayout(Activity activity) {
        super(activity);
        addView(new BottomTabs(activity));
    }
}
