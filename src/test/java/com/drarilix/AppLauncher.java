/*
 * Both the replacement server and the network state must be set before Host.createService, so the
 * service sees them from the start. Host.deliverStarts must come after the activity's setup, so
 * the service starts requested during launch are the ones delivered. The final lines only read
 * state that the earlier steps left in Host, the service shadow and the React context.
 */
package com.drarilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.reactnativenavigation.NavigationApplication;

import io.prinedex.proximiiolibrary.Host;
import io.prinedex.proximiiolibrary.ProximiioService;
import io.prinedex.proximiiolibrary.ReplacementServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The app's start (not a test; run it with -Dtest=AppLauncher): brings up the replacement server,
 * launches the activity of the manifest's launcher intent on Robolectric, does the host's part,
 * runs the main looper for -Dstart.seconds (15 by default) printing the app's log lines, then
 * prints what the app shows and every event it sent to JS, and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * It runs as a JUnit test only so that Robolectric builds the application and its manifest.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Sending Robolectric's log to stdout is what prints the app's log lines while the looper
        // runs.
        ShadowLog.stream = System.out;
        ReplacementServer.start();
        Application application = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) application.getSystemService(Application.SENSOR_SERVICE);
        // Robolectric's SensorManager lists no sensors unless they are added, so code that looks
        // up an accelerometer would find none without this line.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Host.connectivity(true);
        ProximiioService service = Host.createService();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The unchecked cast is why the method suppresses warnings; the class name comes from the
        // manifest's launcher component.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume, passing the launch intent as
        // the app would receive it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Host.deliverStarts();
        // The property is read in seconds and turned into milliseconds, so -Dstart.seconds=30 runs
        // the looper for 30000 ms, and with no property it runs for 15000 ms.
        Host.run(Long.getLong("start.seconds", 15) * 1000);

        Activity activity = controller.get();
        System.out.println("START " + activity.getClass().getSimpleName() + " is up: " + !activity.isFinishing());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("START ProximiioService in the foreground: " + (notification != null)
                + (notification != null ? ", notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" on channel " + notification.getChannelId() : ""));
        // The result is true only when the token the SDK loaded with equals the app's own
        // constant; it is false when nothing has loaded yet.
        System.out.println("START SDK logged in with the app's token and its data loaded: " + Constants.PRINEDEX_AUTH.equals(Host.loadedWithToken()));
        for (Map.Entry<String, Object> event : NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getEmittedEvents())
            System.out.println("START sent to JS: " + event.getKey() + " " + event.getValue());
        // Taking the activity down through its lifecycle lets the app release what it holds before
        // the run ends.
        controller.pause().stop().destroy();
    }
}
