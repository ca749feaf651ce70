/*
 * Robolectric tests that feed a shadow accelerometer readings with hand-set timing. They check the
 * SDK's still and moving callbacks, the walk it reports, and when it registers its sensor
 * listener. Readings are sent only after start() has logged in and a custom-input fix has placed
 * the device inside geofence-4. reading() advances a private nanosecond clock by the given
 * milliseconds, and walked() scans the server's logged position batches for this visitor's
 * distance block.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The phone's accelerometer tells still from moving and counts the steps walked, which reach
 * the server with the next position. Positions come from the custom input input-4 inside
 * geofence-4, since the seeded applications position only inside geofences.
 */
@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest {
    /**
     * Collects the SDK's callbacks as strings, checked with has() and by their order in calls.
     */
    private final Recorder recorder = new Recorder();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    /**
     * Event time in nanoseconds. reading() only moves it forward, so timestamps always increase.
     */
    private long timestamp = 1_000_000_000L;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        Host.destroyService();
    }

    @Test
    public void readingsTellStillAndMovingAndTheWalkIsSentWithPositions() throws Exception {
        ProximiioAPI api = start();
        api.customInputPosition("input-4", 61.4978, 23.761, 5.0);
        // The first fix must enter geofence-4 before the accelerometer is used at all.
        assertTrue(recorder.has("geofenceEnter geofence-4"));

        reading(9.81f, 0);          // at rest
        reading(9.81f, 4500);       // 4.5 s without movement
        // The second reading comes 4.5 s after the first at the same magnitude, and it must
        // produce the still callback.
        assertTrue(recorder.has("deviceStill"));
        for (int step = 0; step < 3; step++) {
            // Each step is a reading above gravity's 9.81, followed 300 ms later by one back at
            // rest, repeated three times.
            reading(11.8f, 500);    // heel strike
            reading(9.81f, 300);
        }
        // After the steps, the moving callback must be the most recent one.
        assertEquals("deviceMoving", recorder.calls.get(recorder.calls.size() - 1));

        api.customInputPosition("input-4", 61.49785, 23.76105, 5.0);
        // Advances the clock 300 s, then polls until a sent position carries a distance block.
        Host.skip(Duration.ofSeconds(300));
        assertTrue(Host.runUntil(() -> walked() != null, 10000));
        JSONObject walk = walked();
        // After the three steps, both the walk and the running total must equal 2.1 within 0.001.
        assertEquals(2.1, walk.getDouble("distance"), 0.001);
        assertEquals(2.1, walk.getDouble("distance_total"), 0.001);
        assertTrue(walk.getLong("from") <= walk.getLong("till"));
    }

    @Test
    public void theAccelerometerRunsPerTheApplicationsModeInsideGeofences() throws Exception {
        ProximiioAPI api = start();
        // app-1: FOREGROUND, and geofence positioning: nothing is read outside geofences.
        assertTrue(sensors.getListeners().isEmpty());
        api.customInputPosition("input-4", 61.4978, 23.761, 5.0);
        assertEquals(1, sensors.getListeners().size());
        // In FOREGROUND mode onStop unregisters the listener and onStart registers it again.
        api.onStop();
        assertTrue(sensors.getListeners().isEmpty());
        api.onStart();
        assertEquals(1, sensors.getListeners().size());
        // app-3: ALWAYS, also in the background.
        api.setApplication("app-3");
        assertTrue(recorder.has("activatedApplication app-3"));
        api.onStop();
        // After the switch to app-3, the listener survives onStop.
        assertEquals(1, sensors.getListeners().size());
    }

    private ProximiioAPI start() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));
        return api;
    }

    /**
     * One reading of the given magnitude straight down, afterMillis after the previous one.
     */
    private void reading(float magnitude, long afterMillis) {
        // Converts milliseconds to nanoseconds: 4500 ms adds 4,500,000,000 ns.
        timestamp += afterMillis * 1_000_000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 0f, magnitude}).setTimestamp(timestamp).build());
    }

    /**
     * The distance block of a position this test's visitor sent, or null.
     */
    private JSONObject walked() {
        // The id of the visitor this SDK runs as; positions from any other visitor in the log are
        // skipped.
        String visitor = ProximiioStorage.getID(RuntimeEnvironment.getApplication(), new boolean[1]);
        List<String> lines = ReplacementServer.lines("STORED POST /core/positions/batch ");
        try {
            for (String line : lines) {
                // Each matching log line holds its JSON array from the first '[' onward.
                JSONArray positions = new JSONArray(line.substring(line.indexOf('[')));
                for (int i = 0; i < positions.length(); i++) {
                    JSONObject position = positions.getJSONObject(i);
                    if (visitor.equals(position.optString("visitor_id")) && position.has("distance"))
                        return position.getJSONObject("distance");
                }
            }
        } catch (Exception e) {
            // A malformed line fails the test rather than reading as no walk.
            throw new AssertionError(e);
        }
        return null;
    }
}
