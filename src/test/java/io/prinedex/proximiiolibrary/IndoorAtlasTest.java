/*
 * Checks that IndoorAtlas floor plans and fixes move the SDK's floor and position, and that a
 * custom position pushes its floor plan back to IndoorAtlas. The test IALocationManager keeps the
 * live managers and lets a test enter regions and deliver fixes. setUp tags two served floors with
 * IndoorAtlas floor plan ids, and tearDown puts their saved JSON back. Each test first starts the
 * SDK online with app-3 through startWithApp3, so a live manager exists to read and drive.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.indooratlas.android.sdk.IALocation;
import com.indooratlas.android.sdk.IALocationManager;
import com.indooratlas.android.sdk.IARegion;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndoorAtlasTest {
    /**
     * The listener the SDK reports to in these tests; its recorded calls are what the assertions
     * check.
     */
    private final Recorder recorder = new Recorder();
    /**
     * The floors' JSON as served before setUp edits them, kept so tearDown can restore exactly
     * that.
     */
    private String floor2, floor3;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        // Read before the PUTs below, because each PUT sends this JSON with only the floor plan id
        // added.
        floor2 = ReplacementServer.rest("GET", "floors/floor-2", null);
        floor3 = ReplacementServer.rest("GET", "floors/floor-3", null);
        // Floor plans of IndoorAtlas for the first floor at Kamppi and the floor at Tampere.
        ReplacementServer.rest("PUT", "floors/floor-2", new JSONObject(floor2).put("indooratlas_floorplan_id", "ia-kamppi-1").toString());
        ReplacementServer.rest("PUT", "floors/floor-3", new JSONObject(floor3).put("indooratlas_floorplan_id", "ia-tampere-0").toString());
    }

    @After
    public void tearDown() throws Exception {
        // The service is ended before the floors are put back, so nothing of this test's SDK is
        // left running into the next test.
        Host.destroyService();
        ReplacementServer.rest("PUT", "floors/floor-2", floor2);
        ReplacementServer.rest("PUT", "floors/floor-3", floor3);
    }

    @Test
    public void indoorAtlasFloorPlanAndLocationMoveTheFloorAndThePosition() throws Exception {
        startWithApp3();
        List<IALocationManager> managers = IALocationManager.getLiveManagers();
        // One live manager: the SDK made a single IndoorAtlas manager for app-3, configured with
        // the key and secret checked next.
        assertEquals(1, managers.size());
        assertEquals("ia-test-key", managers.get(0).getExtras().getString(IALocationManager.EXTRA_API_KEY));
        assertEquals("ia-test-secret", managers.get(0).getExtras().getString(IALocationManager.EXTRA_API_SECRET));

        // Entering plan ia-kamppi-1 moves the SDK to floor-2, the floor setUp tagged with that id;
        // the assertion follows with no idle call.
        IALocationManager.enter(IARegion.floorPlan("ia-kamppi-1"));
        assertTrue(recorder.has("changedFloor floor-2"));
        // The fix comes back as the position with location()'s accuracy of 3; 24.9330 appears as
        // 24.933 in the recorded call.
        IALocationManager.deliver(location(60.1694, 24.9330));
        assertTrue(recorder.has("position 60.1694 24.933 3.0"));
        assertTrue(recorder.has("geofenceEnter geofence-2")); // the polygon on floor-2
    }

    @Test
    public void customPositionPushesItsFloorPlanToIndoorAtlasAndHoldsItOff() throws Exception {
        ProximiioAPI api = startWithApp3();
        IALocationManager.enter(IARegion.floorPlan("ia-kamppi-1"));
        IALocationManager.deliver(location(60.1694, 24.9330));

        // A custom position from input-4 at Tampere coordinates moves the SDK to floor-3; idle
        // runs what the call posted.
        api.customInputPosition("input-4", 61.49785, 23.76105, 1.5);
        Host.idle();
        assertTrue(recorder.has("changedFloor floor-3"));
        // The location the SDK last set on the manager carries floor-3's plan id, so IndoorAtlas
        // is told which floor the user is now on.
        IARegion pushed = IALocationManager.getLiveManagers().get(0).getSetLocation().getRegion();
        assertEquals(IARegion.TYPE_FLOOR_PLAN, pushed.getType());
        assertEquals("ia-tampere-0", pushed.getId());
        // A custom position holds every other kind off for 10 s.
        IALocationManager.deliver(location(60.1695, 24.9331));
        Host.idle();
        // The fix delivered just after the custom position does not become a position, since it
        // falls inside the 10 s hold.
        assertFalse(recorder.has("position 60.1695"));
    }

    /**
     * Network first, then the SDK starts, and app-3 is chosen before login so login activates
     * app-3 and not another application.
     */
    private ProximiioAPI startWithApp3() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        api.setApplication("app-3");
        assertTrue(Host.logIn(api, recorder));
        assertTrue(recorder.has("activatedApplication app-3"));
        return api;
    }

    /**
     * Accuracy is fixed at 3, which the position assertions expect as 3.0.
     */
    private static IALocation location(double latitude, double longitude) {
        return new IALocation.Builder().withLatitude(latitude).withLongitude(longitude).withAccuracy(3f).build();
    }
}
