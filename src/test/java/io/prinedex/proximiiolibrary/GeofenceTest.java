/*
 * Tests geofence entry and exit end to end and checks the containment rule of ProximiioGeofence on
 * its own. The first test moves geofence-2 next to geofence-1, registers receivers for geofence
 * broadcasts and metadata, and feeds native fixes. It then checks the order of listener calls and
 * broadcasts and the enter and exit events stored by the server, including merged metadata and
 * dwell time. The second test shows that a floor change inside a geofence with no department does
 * not exit it. The third traces checkEntered through accuracy thresholds and through an L-shaped
 * polygon listed in both windings. Server changes are undone in tearDown.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * Strings recorded by the geofence receiver, such as "enter geofence-1" or "exit geofence-2
     * true".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private String geofence2; // as seeded, while a test has changed it
    /**
     * Paths of objects posted by a test, deleted in tearDown so the shared server returns to its
     * seeded state.
     */
    private final List<String> created = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.destroyService();
        // Only the first test changes geofence-2, so it is written back only when it was saved.
        if (geofence2 != null)
            ReplacementServer.rest("PUT", "geofences/geofence-2", geofence2);
        for (String path : created)
            ReplacementServer.rest("DELETE", path, null);
    }

    @Test
    @Config(qualifiers = "tr") // a phone in Turkish, where "i" upper-cases to "İ"
    public void enteringAndLeavingCircleAndPolygonReachListenerReceiversAndServer() throws Exception {
        // The polygon of geofence-2 moves to the entrance department, on the floor that native
        // fixes at Kamppi select, next to the circle of geofence-1.
        geofence2 = ReplacementServer.rest("GET", "geofences/geofence-2", null);
        ReplacementServer.rest("PUT", "geofences/geofence-2", new JSONObject(geofence2).put("department_id", "dept-1").toString());
        Application application = RuntimeEnvironment.getApplication();
        // Location permission is granted before the SDK starts.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A receiver of the package declares the geofence actions, so the SDK broadcasts them.
        receive(application, "com.drarilix.GeofenceReceiver", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProximiioGeofence geofence = intent.getParcelableExtra(ProximiioAPI.EXTRA_GEOFENCE);
                boolean exit = ProximiioAPI.ACTION_GEOFENCE_EXIT.equals(intent.getAction());
                // For exits, the trailing boolean tells whether EXTRA_DWELL_TIME is at least 1; a
                // missing extra reads as -1 and gives false.
                broadcasts.add((exit ? "exit " : "enter ") + geofence.getID() + (exit ? " " + (intent.getLongExtra(ProximiioAPI.EXTRA_DWELL_TIME, -1) >= 1) : ""));
            }
        }, ProximiioAPI.ACTION_GEOFENCE_ENTER, ProximiioAPI.ACTION_GEOFENCE_EXIT);
        receive(application, "com.drarilix.MetadataReceiver", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Answers in result extras with a "receiver" key holding the event, which the
                // assertions show overriding the listener's value of the same key.
                getResultExtras(true).putString(ProximiioAPI.EXTRA_JSON, "{\"receiver\":\"" + intent.getSerializableExtra(ProximiioAPI.EXTRA_EVENT) + "\"}");
            }
        }, ProximiioAPI.ACTION_GEOFENCE_EVENT_METADATA);
        Recorder recorder = new Recorder() {
            @Override
            public JSONObject geofenceEventMetadata(double lat, double lon, Double accuracy, ProximiioGeofence geofence, Long time, ProximiioInput input, ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType) {
                try {
                    // The listener's metadata has a "listener" key that survives and a "receiver"
                    // key that the receiver's answer replaces.
                    return new JSONObject().put("listener", geofence.getID()).put("receiver", "replaced by the receiver's");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));
        Host.skip(Duration.ofSeconds(11)); // app-1 ignores native fixes for a third of its activation time

        Host.fix(60.1693, 24.9322, 5); // 28 m west of the circle's centre, west of the polygon
        Host.fix(60.1694, 24.9330, 5); // inside both
        // More than a second passes inside both geofences, so the dwell time checks below can see
        // at least 1.
        Host.run(1100);
        // Back to the first point: outside the polygon but still inside the circle, so only
        // geofence-2 exits.
        Host.fix(60.1693, 24.9322, 5);
        Host.fix(60.1712, 24.9327, 5); // 210 m north
        assertTrue(recorder.await("geofenceExit geofence-1", 5000));

        assertEquals(Arrays.asList("geofenceEnter geofence-1", "geofenceEnter geofence-2", "geofenceExit geofence-2", "geofenceExit geofence-1"), geofenceCalls(recorder));
        assertEquals(Arrays.asList("enter geofence-1", "enter geofence-2", "exit geofence-2 true", "exit geofence-1 true"), broadcasts);
        String visitor = api.getVisitorID();
        // Four stored events for this visitor: two enters and two exits.
        assertTrue(Host.runUntil(() -> ReplacementServer.lines("STORED POST /core/events {").stream().filter(line -> line.contains(visitor)).count() == 4, 10000));
        JSONObject enter = event(visitor, "enter", "geofence-2"), exit = event(visitor, "exit", "geofence-2");
        assertEquals("{\"listener\":\"geofence-2\",\"receiver\":\"ENTER\"}", enter.getJSONObject("data").getJSONObject("metadata").toString());
        assertEquals("native", enter.getJSONObject("data").getString("type"));
        // The exit event points back to the id of its enter event.
        assertEquals(enter.getString("id"), exit.getString("enter_event_id"));
        assertTrue(exit.getLong("dwellTime") >= 1);
        assertEquals("EXIT", exit.getJSONObject("data").getJSONObject("metadata").getString("receiver"));
    }

    @Test
    public void aFloorChangeInsideAGeofenceWithoutFloorKeepsItEntered() throws Exception {
        // A geofence with no department around Kamppi, and a custom input on each of its floors.
        String block = post("geofences", "{\"name\":\"Kamppi block\",\"department_id\":null,\"area\":{\"lat\":60.1693,\"lng\":24.9327},\"radius\":150}");
        String ground = post("inputs", "{\"name\":\"Ground\",\"type\":\"Custom\",\"department_id\":\"dept-1\",\"data\":{\"marker\":{\"lat\":60.1693,\"lng\":24.9327}}}");
        String first = post("inputs", "{\"name\":\"First\",\"type\":\"Custom\",\"department_id\":\"dept-2\",\"data\":{\"marker\":{\"lat\":60.1694,\"lng\":24.9330}}}");
        Recorder recorder = new Recorder();
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));

        api.customInputPosition(ground, 60.1693, 24.9327, 2.0);
        api.customInputPosition(first, 60.1694, 24.9330, 2.0);
        Host.idle();
        // The second custom input lies in dept-2, and the SDK moves to floor-2.
        assertTrue(recorder.has("changedFloor floor-2"));
        List<String> calls = geofenceCalls(recorder);
        // Keeps only calls about the new geofence, whose id comes from the server.
        calls.removeIf(call -> !call.endsWith(" " + block));
        // A single enter and no exit, although the floor changed between the two positions.
        assertEquals(Arrays.asList("geofenceEnter " + block), calls);
    }

    @Test
    public void checkEnteredKeepsAccuracyHysteresisAndFollowsPolygonsOfEitherWinding() {
        // A circle of radius 50 centred on the test points, so the distance to it is 0 below.
        ProximiioGeofence circle = new ProximiioGeofence("Kamppi store", "circle", null, 60.1693, 24.9327, 50, null, null, null, null, null, null);
        // Entering with an accuracy needs accuracy - distance <= 40 m; staying needs it <= 60 m.
        assertEquals(ProximiioGeofence.EnterState.NO_CHANGE, circle.checkEntered(60.1693, 24.9327, 45.0));
        assertEquals(ProximiioGeofence.EnterState.ENTER, circle.checkEntered(60.1693, 24.9327, 35.0));
        circle.setEntered(true, null);
        // Once entered, 55 ≤ 60 keeps it entered, and 65 > 60 exits.
        assertEquals(ProximiioGeofence.EnterState.NO_CHANGE, circle.checkEntered(60.1693, 24.9327, 55.0));
        assertEquals(ProximiioGeofence.EnterState.EXIT, circle.checkEntered(60.1693, 24.9327, 65.0));
        // Leaving the area exits whatever the accuracy; without one the area alone decides.
        assertEquals(ProximiioGeofence.EnterState.EXIT, circle.checkEntered(60.1700, 24.9327, 5.0));
        circle.setEntered(false, null);
        // About 33 m north of the centre, inside the circle, with no accuracy given.
        assertEquals(ProximiioGeofence.EnterState.ENTER, circle.checkEntered(60.1696, 24.9327, null));

        // An L-shaped polygon, its corners listed clockwise and counter-clockwise.
        double[][] clockwise = {{60.1700, 24.9320}, {60.1700, 24.9325}, {60.1695, 24.9325}, {60.1695, 24.9335}, {60.1690, 24.9335}, {60.1690, 24.9320}};
        double[][] counterClockwise = new double[clockwise.length][];
        // Reverses the corner order, turning the same L into its counter-clockwise listing.
        for (int i = 0; i < clockwise.length; i++)
            counterClockwise[i] = clockwise[clockwise.length - 1 - i];
        for (double[][] corners : new double[][][]{clockwise, counterClockwise}) {
            // The centre and radius 60 are passed too, but the polygon decides: the notch point is
            // only about 43 m from the centre (33 m north and about 28 m east), yet it does not
            // enter.
            ProximiioGeofence polygon = new ProximiioGeofence("Corner", "polygon", null, 60.1695, 24.9327, 60, corners, null, null, null, null, null);
            assertEquals(ProximiioGeofence.EnterState.ENTER, polygon.checkEntered(60.1698, 24.9322, null)); // upper arm
            assertEquals(ProximiioGeofence.EnterState.ENTER, polygon.checkEntered(60.1692, 24.9332, null)); // lower arm
            assertEquals(ProximiioGeofence.EnterState.NO_CHANGE, polygon.checkEntered(60.1698, 24.9332, null)); // the notch
            // Longitude 24.9318 lies west of the polygon's western edge at 24.9320.
            assertEquals(ProximiioGeofence.EnterState.NO_CHANGE, polygon.checkEntered(60.1692, 24.9318, null)); // west
            polygon.setEntered(true, null);
            // After an entry, a point in the notch exits, whatever the winding.
            assertEquals(ProximiioGeofence.EnterState.EXIT, polygon.checkEntered(60.1698, 24.9332, null));
        }
    }

    /**
     * Declares a receiver of the package for the actions, as an app's manifest would, before the
     * service starts, and registers it to receive them.
     */
    private static void receive(Application application, String name, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        ComponentName component = new ComponentName(application, name);
        shadowOf(application.getPackageManager()).addReceiverIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForReceiver(component, filter);
        // Registration is what delivers the broadcasts to this receiver object in the test.
        application.registerReceiver(receiver, filter);
    }

    /**
     * Creates an object on the server for this test alone and returns its id.
     */
    private String post(String kind, String json) throws Exception {
        String id = new JSONObject(ReplacementServer.rest("POST", kind, json)).getString("id");
        // Saved as kind/id, the path tearDown passes to DELETE.
        created.add(kind + "/" + id);
        return id;
    }

    private static List<String> geofenceCalls(Recorder recorder) {
        List<String> calls = new ArrayList<>();
        // Copies while holding the lock of recorder.calls, so writers that lock the same list wait
        // until the copy is done.
        synchronized (recorder.calls) {
            for (String call : recorder.calls)
                if (call.startsWith("geofence"))
                    calls.add(call.replaceAll(" \\d+$", ""));
        }
        return calls;
    }

    private static JSONObject event(String visitor, String event, String geofence) throws Exception {
        for (String line : ReplacementServer.lines("STORED POST /core/events {")) {
            // The log line carries a prefix; the JSON body starts at its first brace.
            JSONObject json = new JSONObject(line.substring(line.indexOf('{')));
            if (json.getString("event").equals(event) && json.getJSONObject("data").getString("geofence_id").equals(geofence)
                    && json.getJSONObject("data").getString("visitor_id").equals(visitor))
                return json;
        }
        // No matching stored event means the event never reached the server, so the test fails
        // here.
        throw new AssertionError("No " + event + " event of " + geofence + " reached the server");
    }
}
