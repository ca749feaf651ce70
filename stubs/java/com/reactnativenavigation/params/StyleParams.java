// Stand-in for react-native-navigation v1 (the app uses a modified copy of it, and it needs the JS host).
package com.reactnativenavigation.params;

import android.os.Bundle;

public class StyleParams {
    public static class Color {
        private final Integer color;

        private Color(Integer color) {
            this.color = color;
        }

        public boolean hasColor() {
            return color != null;
        }

        public int getColor() {
            return color;
        }

        /**
         * The colour stored under key, or no colour when the bundle lacks it.
         */
        public static Color parse(Bundle bundle, String key) {
            return new Color(bundle.containsKey(key) ? bundle.getInt(key) : null);
        }
    }

    public Color bottomTabsColor = new Color(null);
    public Color selectedBottomTabsButtonColor = new Color(null);
    public Color bottomTabsButtonColor = new Color(null);
    public Color statusBarColor = new Color(null);
}
