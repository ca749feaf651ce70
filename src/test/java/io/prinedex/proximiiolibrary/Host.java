package io.prinedex.proximiiolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Does Android's part where Robolectric does not: creates ProximiioService and hands out its
 * binder, passes it the intents it was started with, announces connectivity, and runs the main
 * looper while real time passes, so that network answers arrive.
 */
public final class Host {
    /**
     * The app's token (Constants.PRINEDEX_AUTH), which the replacement server knows.
     */
    public static final String TOKEN = "YOUR_PROXIMIIO_AUTH_TOKEN";
    private static ServiceController<ProximiioService> service;

    private Host() {
    }

    /**
     * Creates the service as Android would on the first start or bind, and makes bindService hand
     * out its binder. The process starts fresh: the SDK's static caches are cleared.
     */
    public static ProximiioService createService() throws Exception {
        for (Field field : ProximiioStorage.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ProximiioService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ProximiioService.class), service.get().onBind(null));
        return service.get();
    }

    /**
     * Starts the SDK as an app does, with a fresh service and the given listener, and runs the
     * host until the service is bound and started.
     */
    public static ProximiioAPI startSdk(ProximiioListener listener) throws Exception {
        createService();
        ProximiioAPI api = new ProximiioAPI("Test", RuntimeEnvironment.getApplication(), null);
        api.setListener(listener);
        idle();
        deliverStarts();
        return api;
    }

    /**
     * The service created last, or null after destroyService.
     */
    public static ProximiioService service() {
        return service != null ? service.get() : null;
    }

    /**
     * The token the service is logged in with online, once it has loaded its applications and
     * objects; null before.
     */
    public static String loadedWithToken() {
        ProximiioService current = service();
        return current != null && current.isLoggedIn() && current.getInitStatus() == ProximiioService.InitStatus.DONE
                ? ProximiioStorage.getToken(RuntimeEnvironment.getApplication()) : null;
    }

    /**
     * Logs in with the app's token; true once the SDK has loaded its data.
     */
    public static boolean logIn(ProximiioAPI api, Recorder recorder) throws InterruptedException {
        api.setAuth(TOKEN);
        return recorder.await("itemsLoaded", 20000);
    }

    /**
     * Ends the service as Android does when the app goes away.
     */
    public static void destroyService() {
        if (service != null)
            service.destroy();
        service = null;
    }

    /**
     * Hands the service every intent it was started with since the last call.
     */
    public static void deliverStarts() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; )
            if (ProximiioService.class.getName().equals(intent.getComponent().getClassName()))
                service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Sets the network state and sends the connectivity broadcast, sticky as Android sends it, so
     * that receivers registered later get it too.
     */
    @SuppressWarnings("deprecation")
    public static void connectivity(boolean connected) {
        Application application = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        application.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock following real time, until done or the timeout in real
     * milliseconds. Returns done's last answer.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + timeoutMillis * 1000000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Runs the host until the SDK listens on the realtime channel: it has then read the channel's
     * history and stored the date of its last event.
     */
    public static boolean awaitRealtime() throws InterruptedException {
        return runUntil(() -> ProximiioStorage.getDatabaseEventTimestamp(RuntimeEnvironment.getApplication()) != null, 20000);
    }

    /**
     * Moves the main looper's clock on at once, running what falls due.
     */
    public static void skip(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static void run(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    /**
     * Hands a GPS fix to the LocationManager, as the device would, and runs what it causes.
     */
    public static void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }
}
