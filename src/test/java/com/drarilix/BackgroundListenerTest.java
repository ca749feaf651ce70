/*
 * Exercises the app's BackgroundListener from outside, through SDK broadcasts and entries posted
 * to the replacement server, and checks what reaches JS, the stored preferences and the posted
 * notifications. Each test starts the server and clears the listener's static last position,
 * launches the app through App.launch, and destroys the SDK service afterwards. This way no test
 * inherits the previous one's position, service or login.
 */
package com.drarilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drarilix.receiver.BackgroundListener;

import io.prinedex.proximiiolibrary.Host;
import io.prinedex.proximiiolibrary.ProximiioAPI;
import io.prinedex.proximiiolibrary.ProximiioService;
import io.prinedex.proximiiolibrary.ReplacementServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundListenerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        // These static fields outlive a test, so the first position in each test must be measured
        // from 0,0 and not from a position left by an earlier test.
        BackgroundListener.lastLatitude = 0;
        BackgroundListener.lastLongtitude = 0;
    }

    @After
    public void tearDown() {
        Host.destroyService();
    }

    @Test
    public void positionBroadcastReachesJsOnlyAfterAMoveOfOver20Metres() throws Exception {
        App.launch();

        // The first fix is far from 0,0, so it is always sent.
        position(60.16915, 24.93255);
        // 0.0001 degrees of latitude is about 11.1 m, which is under the 20 m threshold.
        position(60.16925, 24.93255); // 11 m on: not sent
        // This fix is measured from 60.16915, the last one sent, and not from the skipped one, so
        // 0.0002 degrees, about 22.2 m, passes the threshold.
        position(60.16935, 24.93255); // 22 m from the last one sent

        assertEquals(Arrays.asList(Map.of("lat", 60.16915, "lon", 24.93255), Map.of("lat", 60.16935, "lon", 24.93255)),
                App.events("onGeofenceChange"));
    }

    @Test
    public void serverOutputReachesJsAndAPushEntryPostsTheNearbyStoreNotification() throws Exception {
        MainActivity activity = App.launch().get();
        // Posting before the realtime channel is connected could lose the entry, so the test waits
        // for it first.
        assertTrue(Host.awaitRealtime());
        // The app stored this visitor id, and the server files outputs under it.
        String visitorId = SharedPrefsUtils.getStringPreference(activity, Constants.KEY_VISITOR_ID);

        // A push entry without a title still sends enter to JS and sets needResetPlayCount, but it
        // posts no notification with id 1.
        postOutput(visitorId, "{\"type\":\"push\",\"message\":\"no title\"}");
        assertTrue(Host.runUntil(() -> App.events("onGeofenceChange").size() == 1, 10000));
        assertEquals(Map.of("type", "enter"), App.events("onGeofenceChange").get(0));
        assertTrue(SharedPrefsUtils.getBooleanPreference(activity, "needResetPlayCount", false));
        assertNull(shadowOf(notifications).getNotification(1));

        postOutput(visitorId, "{\"type\":\"push\",\"title\":\"Kamppi: 20 % off today\"}");
        assertTrue(Host.runUntil(() -> shadowOf(notifications).getNotification(1) != null, 10000));
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("com.drarilix.nearby", notification.getChannelId());
        assertEquals("Nearby Store Notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Kamppi: 20 % off today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The notification's content intent must start MainActivity as an activity, not as a
        // broadcast or a service.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void outputWithoutAPushTitlePostsNoNotificationButStillReachesJs() throws Exception {
        MainActivity activity = App.launch().get();
        // The entries cover a missing extra, invalid JSON, a non-push type, a null title and a
        // null type; none of them should post a notification.
        String[] entries = {null, "not json", "{\"type\":\"survey\",\"title\":\"Rate us\"}", "{\"type\":\"push\",\"title\":null}",
                "{\"type\":null,\"title\":\"Kamppi\"}"};

        for (String entry : entries) {
            // Clearing the flag before each broadcast proves that this entry set it, not an
            // earlier one.
            SharedPrefsUtils.setBooleanPreference(activity, "needResetPlayCount", false);
            application.sendBroadcast(new Intent(ProximiioAPI.ACTION_OUTPUT).setPackage(application.getPackageName())
                    .putExtra(ProximiioAPI.EXTRA_JSON, entry));
            // The broadcast is only handled once the main looper runs.
            Host.idle();
            assertTrue(entry, SharedPrefsUtils.getBooleanPreference(activity, "needResetPlayCount", false));
        }

        // Each of the five entries must produce exactly one enter event.
        assertEquals(Collections.nCopies(entries.length, Map.of("type", "enter")), App.events("onGeofenceChange"));
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void bootStartsTheSdkWhichLogsInWithTheStoredTokenOnceReleased() throws Exception {
        // An earlier run of the app logged in, which stored the token and the app's options.
        ActivityController<MainActivity> controller = App.launch();
        // The first launch logs in, which leaves the token and options stored for the boot path to
        // use.
        assertTrue(Host.runUntil(() -> Host.loadedWithToken() != null, 20000));
        controller.pause().stop().destroy();
        // Tearing down the activity and the service stands in for the device shutting down.
        Host.destroyService();

        ProximiioService service = Host.createService();
        // The boot broadcast has no package set, so it reaches the receiver the same way the
        // system's would.
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        // The service start requested by the receiver is only delivered here, after the broadcast
        // has been handled.
        Host.deliverStarts();

        assertEquals(R.drawable.icon_silhouette, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        // One unbound connection shows that the receiver bound to the service and then released
        // it.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        // The receiver's setAuth went with its release; the service logs in by itself once it has
        // had no client for 5 s.
        Host.run(3000);
        // At 3 s the service has been without a client for less than 5 s, so it has not logged in
        // yet.
        assertNull(Host.loadedWithToken());
        assertTrue(Host.runUntil(() -> Host.loadedWithToken() != null, 20000));
        assertEquals(Constants.PRINEDEX_AUTH, Host.loadedWithToken());
    }

    private void position(double latitude, double longitude) {
        application.sendBroadcast(new Intent(ProximiioAPI.ACTION_POSITION).setPackage(application.getPackageName())
                .putExtra(ProximiioAPI.EXTRA_LAT, latitude).putExtra(ProximiioAPI.EXTRA_LON, longitude)
                .putExtra(ProximiioAPI.EXTRA_ACCURACY, 8.0));
        Host.idle();
    }

    /**
     * Puts an entry under the visitor's output on the realtime channel, as the platform does.
     */
    private static void postOutput(String visitorId, String json) throws Exception {
        // The output goes through the server's REST side under outputs/ and the visitor id, and
        // the app picks it up from the realtime channel.
        ReplacementServer.rest("POST", "outputs/" + visitorId, json);
    }
}
