// Stand-in for react-native-navigation v1 (the app uses a modified copy of it, and it needs the JS host).
package com.reactnativenavigation.params;

public class AppStyle {
    /**
     * The style every screen starts from.
     */
    public static StyleParams appStyle = new StyleParams();
}
