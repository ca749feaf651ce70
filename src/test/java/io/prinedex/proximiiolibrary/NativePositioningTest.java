package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativePositioningTest {
    private final Recorder recorder = new Recorder();
    private String floor1; // as seeded, while a test has changed it

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.connectivity(true);
    }

    @After
    public void tearDown() throws Exception {
        Host.destroyService();
        if (floor1 != null)
            ReplacementServer.rest("PUT", "floors/floor-1", floor1);
    }

    @Test
    @Config(qualifiers = "tr") // a phone in Turkish, where "i" upper-cases to "İ"
    public void nativeFixPositionsOnTheNearestFloorAndGoesToTheServerInABatch() throws Exception {
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));
        Host.skip(Duration.ofSeconds(11)); // app-1 ignores native fixes for a third of its activation time

        Host.fix(60.1693, 24.9327, 8);
        assertTrue(recorder.has("position 60.1693 24.9327 8.0"));
        assertTrue(recorder.has("changedFloor floor-1")); // level 0 of place-1 rather than level 1
        assertTrue(recorder.has("geofenceEnter geofence-1")); // app-1 syncs positions only inside a geofence

        Host.skip(Duration.ofSeconds(300)); // batch timer of an application without a network interval
        JSONArray batch = positions(api.getVisitorID());
        assertEquals(1, batch.length());
        JSONObject position = batch.getJSONObject(0);
        assertEquals("native", position.getString("type"));
        assertEquals("floor-1", position.getString("floor_id"));
        assertEquals("place-1", position.getString("place_id"));
        assertEquals(60.1693, position.getJSONObject("location").getDouble("lat"), 0);
    }

    @Test
    public void nativeFixesTakeTheFloorNearestLevelZeroAndBadAccuracyOrNoGeofenceKeepsThemLocal() throws Exception {
        // Without a level 0 floor at Kamppi, level 1 (floor-2) is the nearest to it.
        floor1 = ReplacementServer.rest("GET", "floors/floor-1", null);
        ReplacementServer.rest("PUT", "floors/floor-1", new JSONObject(floor1).put("level", 2).toString());
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));
        Host.skip(Duration.ofSeconds(11));

        Host.fix(60.1693, 24.9324, 8); // in geofence-1, which is on floor-1, west of geofence-2
        assertTrue(recorder.has("changedFloor floor-2"));
        assertTrue(recorder.has("position 60.1693 24.9324 8.0"));
        assertFalse(recorder.has("geofenceEnter"));
        // Once a native fix is used, fixes of 50 m or worse are ignored for a while.
        Host.fix(60.1699, 24.9324, 60);
        assertFalse(recorder.has("position 60.1699"));
        Host.fix(60.1699, 24.9324, 12);
        assertTrue(recorder.has("position 60.1699 24.9324 12.0"));

        Host.skip(Duration.ofSeconds(300));
        Host.run(1000);
        assertTrue(ReplacementServer.lines("STORED POST /core/positions/batch").stream().noneMatch(line -> line.contains(api.getVisitorID())));
    }

    @Test
    public void nativeFixesKeepComingAfterSwitchingToAnApplicationOfOtherAccuracy() throws Exception {
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));
        Host.skip(Duration.ofSeconds(11));
        Host.fix(60.1693, 24.9327, 8);
        assertTrue(recorder.has("position 60.1693 24.9327 8.0"));

        api.setApplication("app-2"); // balanced power instead of app-1's high accuracy, no beacons
        assertTrue(recorder.await("activatedApplication app-2", 5000));
        Host.run(500);
        Host.fix(60.1694, 24.9328, 8);
        assertTrue(recorder.has("position 60.1694 24.9328 8.0"));
    }

    @Test
    @Config(qualifiers = "tr") // a phone in Turkish, where "i" upper-cases to "İ"
    public void remoteModeLoadsTheObjectsAroundTheFirstFix() throws Exception {
        ProximiioAPI api = Host.startSdk(recorder);
        api.setApplication("app-2");
        api.setAuth(Host.TOKEN);
        assertTrue(recorder.await("activatedApplication app-2", 20000));
        Host.run(2000);
        assertFalse(recorder.has("addedPlace"));

        Host.fix(60.1693, 24.9327, 20);
        assertTrue(recorder.await("itemsLoaded", 20000));
        // The area around the fix that the load covered.
        double[] area = ProximiioStorage.getDatabaseLocation(RuntimeEnvironment.getApplication());
        assertEquals(60.1693, area[0], 0);
        assertEquals(24.9327, area[1], 0);
        assertTrue(recorder.has("addedPlace place-1"));
        assertTrue(recorder.has("addedFloor floor-3"));
        assertTrue(recorder.has("addedInput input-4"));
        assertTrue(recorder.has("addedGeofence geofence-1"));
        // The fix that started the load is used once the objects are there.
        assertTrue(recorder.await("position 60.1693 24.9327 20.0", 1000));
        assertTrue(recorder.has("changedFloor floor-1"));
    }

    /**
     * The positions of this visitor in the batches the server got, waiting a while for them.
     */
    private static JSONArray positions(String visitor) throws Exception {
        JSONArray found = new JSONArray();
        Host.runUntil(() -> !ReplacementServer.lines("STORED POST /core/positions/batch").stream().noneMatch(line -> line.contains(visitor)), 10000);
        for (String line : ReplacementServer.lines("STORED POST /core/positions/batch")) {
            JSONArray batch = new JSONArray(line.substring(line.indexOf('[')));
            for (int i = 0; i < batch.length(); i++)
                if (visitor.equals(batch.getJSONObject(i).getString("visitor_id")))
                    found.put(batch.getJSONObject(i));
        }
        return found;
    }
}
