// Stand-in for react-native-navigation v1 (the app uses a modified copy of it, and it needs the JS host).
package com.reactnativenavigation.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.reactnativenavigation.params.StyleParams;

/**
 * The tab bar: two tabs, the first one selected.
 */
public class BottomTabs extends LinearLayout {
    public BottomTabs(Context context) {
        super(context);
        for (int i = 1; i <= 2; i++) {
            TextView tab = new TextView(context);
            tab.setText("Tab " + i);
            addView(tab);
        }
    }

    /**
     * Colours the bar and its tabs from the style; colours the style lacks stay as they are.
     */
    public void setStyleFromScreen(StyleParams params) {
        if (params.bottomTabsColor.hasColor())
            setBackgroundColor(params.bottomTabsColor.getColor());
        for (int i = 0; i < getChildCount(); i++) {
            StyleParams.Color color = i == 0 ? params.selectedBottomTabsButtonColor : params.bottomTabsButtonColor;
            if (color.hasColor())
                ((TextView) getChildAt(i)).setTextColor(color.getColor());
        }
    }
}
