/*
 * Robolectric tests that call the SupportAndroidTools native module as JavaScript would, through
 * App.js().callFromJS. They check the module's effects on the launched activity's window, on the
 * bottom tabs view and on the static navigation style. setUp resets the static
 * BottomTabsLayout.enableScan flag and AppStyle.appStyle before each launch, because tests change
 * both and static state would otherwise leak between tests. The private helpers build colour maps,
 * find the tabs view under the content frame and assert tab and status bar colours.
 */
package com.drarilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.reactnativenavigation.layouts.BottomTabsLayout;
import com.reactnativenavigation.params.AppStyle;
import com.reactnativenavigation.params.StyleParams;
import com.reactnativenavigation.views.BottomTabs;

import io.prinedex.proximiiolibrary.Host;
import io.prinedex.proximiiolibrary.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportAndroidToolsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The launched activity, replaced in each setUp.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        // Reset to true first, so a test that expects the flag to stay true is not misled by an
        // earlier test that set it to false.
        BottomTabsLayout.enableScan = true;
        AppStyle.appStyle = new StyleParams();
        activity = App.launch().get();
    }

    @After
    public void tearDown() {
        Host.destroyService();
    }

    @Test
    public void setEnableScanSetsTheTabLayoutsScanFlag() throws Exception {
        call("setEnableScan", false);
        assertFalse(BottomTabsLayout.enableScan);
        call("setEnableScan", true);
        assertTrue(BottomTabsLayout.enableScan);
    }

    @Test
    public void setBottomBarColorActivityColoursTabsAndStatusBarWithDefaultsForMissingKeys() throws Exception {
        call("setBottomBarColorActivity", colors("bottomBarBgColor", "#203a55", "statusBarColor", "#0b1724"));
        // Keys missing from the map take defaults: #ffffff for the selected tab and #cccccc for
        // the unselected one.
        assertTabs(tabs(), "#203a55", "#ffffff", "#cccccc");
        assertStatusBar("#0b1724");
        // The translucent status flag must be cleared while the bar is coloured.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // This map sets only the tab text colours. Background and status bar fall to the default
        // #152b40 instead of keeping the first call's colours.
        call("setBottomBarColorActivity", colors("selectedColor", "#ffb300", "unselectedColor", "#7a8793"));
        assertTabs(tabs(), "#152b40", "#ffb300", "#7a8793");
        assertStatusBar("#152b40");
    }

    @Test
    public void setStatusColorColoursTheStatusBarAndKeepsItInTheAppStyle() throws Exception {
        call("setStatusColor", "#336699");

        assertStatusBar("#336699");
        // The colour is also kept in the shared static style, not only applied to the window.
        assertEquals(Color.parseColor("#336699"), AppStyle.appStyle.statusBarColor.getColor());
    }

    @Test
    public void setColorForTabBarRestylesNewTabsFromTheAppStyle() throws Exception {
        JavaOnlyMap colors = colors("bottomBarBgColor", "#203a55", "selectedColor", "#ffb300", "unselectedColor", "#7a8793");
        // Stores the colours before any new tab layout exists.
        call("setBottomBarColorActivity", colors);
        // The navigation shows a new tab screen, not yet coloured.
        activity.setContentView(new BottomTabsLayout(activity));
        // A freshly built BottomTabsLayout has no background, so any colour seen afterwards comes
        // from setColorForTabBar.
        assertNull(tabs().getBackground());

        call("setColorForTabBar", colors);

        assertTabs(tabs(), "#203a55", "#ffb300", "#7a8793");
    }

    @Test
    public void isLocationSettingEnabledOpensTheSettingsDialogWhenLocationIsOff() throws Exception {
        // setUp grants no location permission, so this test varies only the GPS provider, which it
        // turns off.
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        call("isLocationSettingEnabled");
        Host.idle();

        // The dialog is started through an intent sender, and Robolectric records the last such
        // request on the activity's shadow.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(2093, request.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent().getAction());
    }

    @Test
    public void locationSettingsDialogOnlyWithoutPermissionAndWithLocationOff() throws Exception {
        // First case: no permission but GPS still on, and no dialog. Second case: permission
        // granted and GPS off, also no dialog. Only the two conditions together open it.
        call("isLocationSettingEnabled");
        Host.idle();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        call("isLocationSettingEnabled");
        Host.idle();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void withoutATabLayoutOnlyTheStyleAndStatusBarChange() throws Exception {
        activity.setContentView(new FrameLayout(activity));

        call("setEnableScan", false);
        call("setBottomBarColorActivity", colors("bottomBarBgColor", "#203a55"));

        // With no tab layout on screen the scan flag stays unchanged. The colour still reaches the
        // style, and the status bar gets the default colour.
        assertTrue(BottomTabsLayout.enableScan);
        assertEquals(Color.parseColor("#203a55"), AppStyle.appStyle.bottomTabsColor.getColor());
        assertStatusBar("#152b40");
    }

    @Test
    public void withoutAnActivityTheCallsOnlyKeepTheStyle() throws Exception {
        // Passing null as the resumed activity leaves the module no activity to act on, and none
        // of the calls below may throw.
        App.js().onHostResume(null); // as once the activity is gone

        call("setEnableScan", false);
        call("setBottomBarColorActivity", colors("bottomBarBgColor", "#203a55"));
        call("setColorForTabBar", colors("bottomBarBgColor", "#203a55"));
        call("isLocationSettingEnabled");

        assertTrue(BottomTabsLayout.enableScan);
        assertEquals(Color.parseColor("#203a55"), AppStyle.appStyle.bottomTabsColor.getColor());
    }

    private Object call(String method, Object... args) throws Exception {
        // Calls the module by name, then idles so that work the call posted has run before the
        // caller asserts.
        Object result = App.js().callFromJS("SupportAndroidTools", method, args);
        Host.idle();
        return result;
    }

    private static JavaOnlyMap colors(String... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // Reads keys and values in pairs; an odd count throws on keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private BottomTabs tabs() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the content's first child is a BottomTabsLayout whose first child is the tabs
        // view. Any other layout throws ClassCastException, so tests without tabs never call this.
        return (BottomTabs) ((BottomTabsLayout) content.getChildAt(0)).getChildAt(0);
    }

    private static void assertTabs(BottomTabs tabs, String background, String selected, String unselected) {
        // The background must be a ColorDrawable. Child 0 is checked against the selected colour
        // and child 1 against the unselected one.
        assertEquals(Color.parseColor(background), ((ColorDrawable) tabs.getBackground()).getColor());
        assertEquals(Color.parseColor(selected), ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
        assertEquals(Color.parseColor(unselected), ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
    }

    private void assertStatusBar(String color) {
        Window window = activity.getWindow();
        assertEquals(Color.parseColor(color), window.getStatusBarColor());
        // A status bar colour is drawn only while the window draws system bar backgrounds, so that
        // flag is required too.
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
    }
}
