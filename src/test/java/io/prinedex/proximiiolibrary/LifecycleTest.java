/*
 * Checks how the SDK lives alongside an app: the requests it makes through the attached activity
 * and how their answers start positioning, foreground and background through onStart and onStop,
 * destroy against destroyService, and calls made before the service is bound. Each test starts a
 * fresh service through Host, and tearDown ends it. The IndoorAtlas priority of the newest live
 * manager serves as the sign of foreground state: 2 in the foreground, 1 after onStop. The user's
 * side is played through Robolectric shadows, then passed to the SDK through the API's result
 * methods as an activity would forward it.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;

import com.indooratlas.android.sdk.IALocationManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The requests the SDK needs answered by the user reach the attached activity, and the
 * answers start positioning. Also foreground state, destroy and destroyService.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final Recorder recorder = new Recorder();
    /**
     * Set in setUp for each test, since Robolectric gives each test its own application.
     */
    private Application application;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Host.destroyService();
    }

    @Test
    public void requestsReachTheActivityAndItsAnswersStartPositioning() throws Exception {
        // A fresh phone: no location permission, location off, Bluetooth off.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // GPS is switched off so that the SDK, once permitted, has to ask for the location
        // settings.
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A real, set-up activity for the SDK to send its permission and settings requests
        // through.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);

        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        api.setActivity(activity);
        // setActivity alone, before any login, has already led to the fine location request, read
        // back from the activity.
        ShadowActivity.PermissionsRequest permissions = screen.getLastRequestedPermission();
        assertEquals(ProximiioAPI.PERMISSION_REQUEST, permissions.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissions.requestedPermissions);

        // After login the SDK has also asked the activity, with its own request code, for
        // Bluetooth to be enabled.
        assertTrue(Host.logIn(api, recorder));
        ShadowActivity.IntentForResult bluetooth = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.intent.getAction());
        assertEquals(ProximiioAPI.BLUETOOTH_REQUEST, bluetooth.requestCode);

        // The user switches network location on before answering.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Runs what the provider change posted before the permission answer comes in.
        Host.idle();
        // The user allows location, which then asks for the location settings.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted in the shadow app first, so that the SDK's own permission
        // check agrees with the answer it is handed.
        api.onRequestPermissionsResult(ProximiioAPI.PERMISSION_REQUEST, permissions.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        // The location settings request comes as an IntentSender started for result with
        // LOCATION_REQUEST.
        assertEquals(ProximiioAPI.LOCATION_REQUEST, screen.getLastIntentSenderRequest().requestCode);

        // The user turns location and Bluetooth on in the dialogs.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        api.onActivityResult(ProximiioAPI.LOCATION_REQUEST, Activity.RESULT_OK, null);
        // Bluetooth is turned on in the adapter and the state broadcast sent, as the system would
        // do before the result arrives.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        api.onActivityResult(ProximiioAPI.BLUETOOTH_REQUEST, Activity.RESULT_OK, null);

        // Beacon applications hold native positioning back for a while at start.
        Host.skip(Duration.ofSeconds(12));
        // After the hold, beacon scanning has started: the scanner from BeaconTest holds at least
        // one scan callback.
        assertFalse(BeaconTest.scanner().getScanCallbacks().isEmpty());
        Host.fix(60.16931, 24.93272, 8.0f);
        // The GPS fix is now reported as the position with its accuracy; on failure the message
        // lists every recorded call.
        assertTrue(recorder.calls.toString(), recorder.has("position 60.16931 24.93272 8.0"));
    }

    @Test
    public void onStopAndOnStartSwitchBetweenBackgroundAndForeground() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        api.setApplication("app-3");
        assertTrue(Host.logIn(api, recorder));
        // In the foreground app-3's IndoorAtlas request has priority 2; onStop lowers it to 1 and
        // onStart raises it back to 2.
        assertEquals(2, indoorAtlasPriority());
        api.onStop();
        assertEquals(1, indoorAtlasPriority());
        api.onStart();
        assertEquals(2, indoorAtlasPriority());
    }

    @Test
    public void destroyUnbindsAndRemovesTheListener() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        // A second API on the same service; idle lets it bind and deliverStarts hands the service
        // its start intents.
        Recorder otherRecorder = new Recorder();
        ProximiioAPI other = new ProximiioAPI("Other", application, null);
        other.setListener(otherRecorder);
        Host.idle();
        Host.deliverStarts();
        assertTrue(Host.logIn(api, recorder));

        // destroy unbinds only this API's connection: one connection is unbound, the other API
        // still gets positions, and this listener gets none.
        api.destroy();
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        other.customInputPosition("input-4", 61.49781, 23.76102, 4.0);
        assertTrue(otherRecorder.has("position 61.49781 23.76102 4.0"));
        assertFalse(recorder.has("position"));
        // The service is not stopped by destroy, which is what lets the other API keep working.
        assertFalse(shadowOf(Host.service()).isStoppedBySelf());
    }

    @Test
    public void aListenerSetFromInsideACallbackHearsTheCatchUpOnce() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));
        Recorder late = new Recorder();
        ProximiioAPI other = new ProximiioAPI("Other", application, null);
        // The other API's listener sets late as the first API's listener from inside the position
        // callback.
        other.setListener(new Recorder() {
            @Override public void position(double latitude, double longitude, double accuracy) { api.setListener(late); }
        });
        Host.idle();

        other.customInputPosition("input-4", 61.49781, 23.76102, 4.0);
        // late hears the catch-up once: exactly one loggedIn and one position, not a second copy
        // from the position being delivered at that moment.
        assertEquals(1, late.count("loggedIn"));
        assertEquals(1, late.count("position"));
    }

    @Test
    public void destroyServiceWithEraseEndsTheServiceAndForgetsTheLogin() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));

        // With erase true the service stops itself.
        api.destroyService(true);
        assertTrue(shadowOf(Host.service()).isStoppedBySelf());

        // The next start has no saved login, so without network it cannot even log in offline.
        Host.destroyService();
        Host.connectivity(false);
        Recorder next = new Recorder();
        ProximiioAPI nextApi = Host.startSdk(next);
        // trySavedLogin returns false because the erase removed the saved login.
        assertFalse(nextApi.trySavedLogin());
        nextApi.setAuth(Host.TOKEN);
        assertTrue(next.await("loginFailed NETWORK_ERROR", 5000));
        assertFalse(next.has("loggedIn"));
    }

    @Test
    public void destroyServiceWithEraseWhileLoggedInOfflineEmptiesTheLocalDatabase() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));
        // A first online login fills the local database; the restart without network then logs in
        // from it, reaching itemsLoaded.
        api.destroy();
        Host.destroyService();
        Host.connectivity(false);
        Recorder offline = new Recorder();
        ProximiioAPI offlineApi = Host.startSdk(offline);
        assertTrue(Host.logIn(offlineApi, offline));

        // Erasing while logged in offline must still empty the local database.
        offlineApi.destroyService(true);
        long rows = 0;
        // Counts the rows of every table in proximiio.db except Android's and SQLite's own
        // bookkeeping tables; the sum must be 0.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(application.getDatabasePath("proximiio.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (tables.moveToNext())
                rows += DatabaseUtils.queryNumEntries(database, tables.getString(0));
        }
        assertEquals(0, rows);
    }

    @Test
    public void callsMadeBeforeTheServiceIsBoundAreReplayedInOrder() throws Exception {
        Host.connectivity(true);
        // Only createService, with no idle yet, so every call below is made before the API is
        // bound to the service.
        Host.createService();
        ProximiioAPI api = new ProximiioAPI("Test", application, null);
        api.setListener(recorder);
        api.setApplication("app-3");
        api.setAuth(Host.TOKEN);
        api.onStart();
        api.onStop();
        // idle binds and deliverStarts starts the service; the queued calls then run in order:
        // app-3 is set before the token so app-1 is never activated, and onStop after onStart
        // leaves priority 1.
        Host.idle();
        Host.deliverStarts();
        assertTrue(recorder.await("itemsLoaded", 20000));
        assertTrue(recorder.has("activatedApplication app-3"));
        assertFalse(recorder.has("activatedApplication app-1"));
        assertEquals(1, indoorAtlasPriority());
    }

    /**
     * The priority the SDK asked of the IndoorAtlas manager it created last.
     */
    private static int indoorAtlasPriority() {
        // Takes the newest manager, since a test may leave older managers live; throws if there is
        // none.
        List<IALocationManager> managers = IALocationManager.getLiveManagers();
        return managers.get(managers.size() - 1).getRequest().getPriority();
    }
}
