/*
 * Checks that a position reported through a custom input moves the SDK to that input's floor and
 * department and fires a geofence entry at its coordinates. Only callbacks recorded after login
 * are compared, and they are filtered and sorted so their arrival order does not matter.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomInputTest {
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
    }

    @After
    public void tearDown() {
        Host.destroyService();
    }

    @Test
    public void customInputPositionTakesTheInputsFloorAndDepartmentAndIgnoresOtherInputs() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));
        // Callbacks recorded so far come from login and config loading; only those after this
        // index belong to the three position reports.
        int loaded = recorder.calls.size();

        api.customInputPosition("input-1", 60.16935, 24.9328, 2.0); // an iBeacon
        // Per the assertion below, neither the beacon input nor input-99 adds a floor, department,
        // geofence or position call; only input-4 does.
        api.customInputPosition("input-99", 60.16935, 24.9328, 2.0);
        api.customInputPosition("input-4", 61.49785, 23.76105, 1.5);
        Host.idle();
        List<String> calls = new ArrayList<>(recorder.calls.subList(loaded, recorder.calls.size()));
        // Keeps only changed*, geofence* and position calls, dropping other callbacks that the
        // reports may also cause.
        calls.removeIf(call -> !call.startsWith("changed") && !call.startsWith("geofence") && !call.startsWith("position"));
        Collections.sort(calls);
        assertEquals(Arrays.asList("changedDepartment dept-3", "changedFloor floor-3", "geofenceEnter geofence-4", "position 61.49785 23.76105 1.5"), calls);
    }
}
