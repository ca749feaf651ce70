/*
 * Robolectric tests that launch the main activity against a replacement server started before each
 * test and check what the launch sets up. They cover the SDK's foreground notification, the
 * visitor id handed to JavaScript, orientation events from the accelerometer, geofence events,
 * deferred permission answers, back handling and the notification channel. Most tests assert on
 * events collected by App.events or on lines the server logs. Where a result arrives
 * asynchronously, they poll with Host.runUntil. tearDown destroys the SDK service after each test,
 * so every test begins with a new launch.
 */
package com.drarilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.prinedex.proximiiolibrary.Host;
import io.prinedex.proximiiolibrary.ProximiioAPI;
import io.prinedex.proximiiolibrary.ReplacementServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application context, used to reach system services and to grant shadow
     * permissions.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
    }

    @After
    public void tearDown() {
        // Runs after each test, so a launch never finds the previous test's SDK service still
        // running.
        Host.destroyService();
    }

    @Test
    public void startRunsTheSdkInTheForegroundWithTheAppsIconAttachedToTheActivityAndLogsIn() throws Exception {
        MainActivity activity = App.launch().get();

        // The SDK service must have gone into the foreground, and its last foreground notification
        // carries the small icon checked next.
        Notification notification = shadowOf(Host.service()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(R.drawable.icon_silhouette, notification.getSmallIcon().getResId());
        // The activity is attached: the SDK asks it for the location permission it lacks.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ProximiioAPI.PERMISSION_REQUEST, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // Login finishes asynchronously, so the test polls until the SDK reports the token it
        // loaded with, then requires that token to be the app's auth constant.
        assertTrue(Host.runUntil(() -> Host.loadedWithToken() != null, 20000));
        assertEquals(Constants.PRINEDEX_AUTH, Host.loadedWithToken());
    }

    @Test
    public void visitorIdIsStoredSentToJsAndResolvedByGetVisitorId() throws Exception {
        MainActivity activity = App.launch().get();

        // The id is read back from shared preferences under the visitor key, so null here means
        // the launch never stored one.
        String visitorId = SharedPrefsUtils.getStringPreference(activity, Constants.KEY_VISITOR_ID);
        assertNotNull(visitorId);
        // JavaScript must have received exactly one onVisitorId event, and its payload must equal
        // this one-key map.
        assertEquals(Arrays.asList(Map.of("visitorId", visitorId)), App.events("onVisitorId"));
        // It is the SDK's visitor, the one it creates on the server.
        assertTrue(Host.runUntil(() -> !ReplacementServer.lines("STORED POST /core/visitors {\"id\":\"" + visitorId + "\"").isEmpty(), 10000));
        assertEquals(visitorId, App.js().callFromJS("SupportAndroidTools", "getVisitorId"));

        SharedPrefsUtils.setStringPreference(activity, Constants.KEY_VISITOR_ID, null);
        // Once the stored preference is cleared, the JS method answers with an empty string rather
        // than null.
        assertEquals("", App.js().callFromJS("SupportAndroidTools", "getVisitorId"));
    }

    @Test
    public void accelerometerSendsDeviceOrientationOncePerChange() throws Exception {
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // The shadow accelerometer is registered before launch, so the activity finds one when it
        // starts listening.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<MainActivity> controller = App.launch();

        // Only y changes between readings. Six readings are expected to give four events, so a
        // reading that keeps the last orientation sends nothing.
        for (float y : new float[]{9.78f, 9.6f, 3.2f, -1.4f, -9.7f, 3.2f})
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0.3f, y, 0.8f}).build());
        // A destroyed activity no longer listens.
        controller.pause().stop().destroy();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.3f, 9.7f, 0.8f}).build());

        // The list must match exactly, so a repeated orientation or an event from the reading
        // after destroy fails the test.
        assertEquals(Arrays.asList(Map.of("deviceOrientation", "portrait"), Map.of("deviceOrientation", "landscape"),
                Map.of("deviceOrientation", "portrait"), Map.of("deviceOrientation", "landscape")), App.events("deviceOrientation"));
    }

    @Test
    public void geofenceEnterAndExitReachJsWithTheGeofencesCentre() throws Exception {
        MainActivity activity = App.launch().get();
        // Waits for login before granting, so the SDK has already asked for the permission through
        // the activity.
        assertTrue(Host.runUntil(() -> Host.loadedWithToken() != null, 20000));
        // The user grants the permission the SDK asked for through the activity.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the grant to the activity as the platform would after the dialog, using the
        // SDK's own request code.
        activity.onRequestPermissionsResult(ProximiioAPI.PERMISSION_REQUEST, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // app-1 uses beacons, so native positioning waits a third of its activation time (30 s).
        Host.skip(Duration.ofSeconds(10));
        // Inside geofence-1 (r = 50 m around 60.1693, 24.9327), outside geofence-2's polygon.
        Host.fix(60.16915, 24.93255, 8f);
        // contains compares maps by equality, so the enter event must hold exactly the centre's
        // lat and lon with no other key. The exit event checked below also carries type "exit".
        assertTrue(Host.runUntil(() -> App.events("onGeofenceChange").contains(Map.of("lat", 60.1693, "lon", 24.9327)), 10000));
        // This fix lies well beyond the 50 m radius around the centre, so the SDK should report
        // leaving geofence-1.
        Host.fix(60.17620, 24.94410, 8f);
        assertTrue(Host.runUntil(() -> App.events("onGeofenceChange").contains(Map.of("type", "exit", "lat", 60.1693, "lon", 24.9327)), 10000));
    }

    @Test
    public void permissionResultReachesTheReactListenerOnTheNextResume() throws Exception {
        ActivityController<MainActivity> controller = App.launch();
        MainActivity activity = controller.get();
        String[] camera = {Manifest.permission.CAMERA};
        List<Integer> answers = new ArrayList<>();
        // Done with the request only on its second answer.
        activity.requestPermissions(camera, 7, (requestCode, permissions, grantResults) -> {
            // Records the first grant result only when the code and permission match what was
            // asked. Any other dispatch is recorded as null, which fails the later equality
            // checks.
            answers.add(requestCode == 7 && permissions[0].equals(Manifest.permission.CAMERA) ? grantResults[0] : null);
            return answers.size() == 2;
        });
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(7, camera, new int[]{PackageManager.PERMISSION_DENIED});
        // The answer is not dispatched straight from onRequestPermissionsResult; it reaches the
        // listener only after the next resume.
        assertTrue(answers.isEmpty());
        controller.pause().resume();
        assertEquals(Arrays.asList(PackageManager.PERMISSION_DENIED), answers);
        // The listener returned false, so it hears the next result too; then it is released.
        activity.onRequestPermissionsResult(7, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        // The listener returned true on its second answer, so this third result finds no listener
        // and the list stays at two entries.
        activity.onRequestPermissionsResult(7, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        assertEquals(Arrays.asList(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED), answers);
    }

    @Test
    public void invokeDefaultOnBackPressedFinishesTheActivity() throws Exception {
        MainActivity activity = App.launch().get();
        assertFalse(activity.isFinishing());

        // The default back action finishes the activity.
        activity.invokeDefaultOnBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void nearbyStoreChannelExistsAfterStart() throws Exception {
        App.launch();

        // The channel is looked up by id after a bare launch. It must exist with this name and
        // with high importance.
        NotificationChannel channel = ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("com.drarilix.nearby");
        assertNotNull(channel);
        assertEquals("Nearby Store", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
