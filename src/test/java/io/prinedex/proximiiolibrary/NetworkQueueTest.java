/*
 * Checks the SDK's request queue against the replacement server by counting the request lines the
 * server prints. An edit made with connectivity off waits until it returns, a queued event
 * outlives a destroyed API and service, the visitor is posted once across restarts, and app-2
 * sends positions and events only on its batch interval. Each test gets a started SDK with
 * connectivity on from setUp and destroys the service in tearDown; the restarting tests destroy
 * the API and service before starting a new SDK.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests wait for the network, stored ones across a restart; the visitor is created
 * once; positions and events go out in batches.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkQueueTest {
    private final Recorder recorder = new Recorder();
    private ProximiioAPI api;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        Host.connectivity(true);
        // Login is left to each test, so the visitor test can read the id before logging in.
        api = Host.startSdk(recorder);
    }

    @After
    public void tearDown() {
        Host.destroyService();
    }

    @Test
    public void aRequestMadeOfflineIsSentWhenTheNetworkReturns() throws Exception {
        logIn();
        Host.connectivity(false);
        // The server runs once per JVM and keeps every line, so earlier tests may already have put
        // place-2; the test compares against this baseline rather than zero.
        int puts = ReplacementServer.lines("STORED PUT /core/places/place-2 ").size();
        // Writes place-2 as seeded
        assertTrue(api.editPlace("Drarilix Tampere", 61.4978, 23.761, "Hameenkatu 10, 33100 Tampere", null, new String[]{"store", "tampere"}, "place-2"));
        Host.run(1000);
        // A second of running offline leaves the count unchanged, so the edit was held rather than
        // sent.
        assertEquals(puts, ReplacementServer.lines("STORED PUT /core/places/place-2 ").size());

        Host.connectivity(true);
        // Waits up to 20 s of real time for the held PUT to reach the server once connectivity is
        // back.
        assertTrue(Host.runUntil(() -> ReplacementServer.lines("STORED PUT /core/places/place-2 ").size() == puts + 1, 20000));
        assertTrue(recorder.await("updatedPlace place-2", 20000));
    }

    @Test
    public void aStoredRequestSurvivesARestartOfflineAndIsSentWhenTheNetworkReturns() throws Exception {
        logIn();
        // Kept so the server lines of this visitor can be told apart from those of other tests.
        String visitor = api.getVisitorID();
        Host.connectivity(false);
        // Entering geofence-4 posts an event at once with app-1, which has no network interval
        api.customInputPosition("input-4", 61.49781, 23.76102, 3.5);
        assertTrue(recorder.await("geofenceEnter geofence-4", 20000));

        // Both the API and the service go, so the new start can only get the event from what the
        // SDK stored.
        api.destroy();
        Host.destroyService();
        Recorder restarted = new Recorder();
        assertTrue(Host.logIn(Host.startSdk(restarted), restarted));
        Host.run(1000);
        // Still offline after the restart, so no single event post may have arrived yet.
        assertEquals(0, events(visitor).size());

        Host.connectivity(true);
        assertTrue(Host.runUntil(() -> events(visitor).stream().anyMatch(line -> line.contains("\"event\":\"enter\"")), 20000));
        assertTrue(events(visitor).get(0).contains("\"geofence_id\":\"geofence-4\""));
    }

    @Test
    public void theVisitorIsCreatedOnceAndKeepsItsId() throws Exception {
        String visitor = api.getVisitorID();
        assertEquals(visitor, api.getVisitorID());
        logIn();
        // Counts the server's visitor posts for this id; login triggers exactly one.
        assertTrue(Host.runUntil(() -> visitors(visitor) == 1, 20000));

        api.destroy();
        Host.destroyService();
        ProximiioAPI restarted = Host.startSdk(recorder);
        assertEquals(visitor, restarted.getVisitorID());
        // Logs in with the token alone instead of Host.logIn, then checks no second visitor post
        // follows.
        restarted.setAuth(Host.TOKEN);
        assertTrue(recorder.await("loggedIn true", 20000));
        Host.run(1000);
        assertEquals(1, visitors(visitor));
    }

    @Test
    public void positionsAndEventsGoOutInBatchesOnTheApplicationsInterval() throws Exception {
        logIn();
        String visitor = api.getVisitorID();
        // app-2 syncs every position (no geofence positioning) and batches events every 30 s
        api.setApplication("app-2");
        assertTrue(recorder.await("activatedApplication app-2", 20000));
        api.customInputPosition("input-4", 61.49781, 23.76102, 3.5);
        assertTrue(recorder.await("geofenceEnter geofence-4", 20000));
        Host.run(1000);
        // Nothing goes out in the first second, as app-2 waits 30 s before a batch.
        assertEquals(0, batches("positions", visitor).size());
        assertEquals(0, batches("events", visitor).size());

        // 31 s of skipped host time passes app-2's 30 s interval once.
        Host.skip(Duration.ofSeconds(31));
        assertTrue(Host.runUntil(() -> batches("positions", visitor).size() == 1 && batches("events", visitor).size() == 1, 20000));
        assertTrue(batches("positions", visitor).get(0).contains("\"type\":\"custom\""));
        assertTrue(batches("events", visitor).get(0).contains("\"geofence_id\":\"geofence-4\""));
        // The enter event went only in the batch, never as a single event post.
        assertEquals(0, events(visitor).size());
    }

    /**
     * Also waits for the realtime channel, which the queue tests rely on being up.
     */
    private void logIn() throws Exception {
        assertTrue(Host.logIn(api, recorder));
        assertTrue(Host.awaitRealtime());
    }

    private static List<String> events(String visitor) {
        // The " {" after the path matches single event posts with a body and not
        // "/core/events/batch" lines.
        return withVisitor(ReplacementServer.lines("STORED POST /core/events {"), visitor);
    }

    private static List<String> batches(String kind, String visitor) {
        // The trailing space ends the path, so "positions/batch" matches only that exact path.
        return withVisitor(ReplacementServer.lines("STORED POST /core/" + kind + "/batch "), visitor);
    }

    private static long visitors(String visitor) {
        // Matches only bodies whose first key is this id, e.g. {"id":"<visitor>" ...
        return ReplacementServer.lines("STORED POST /core/visitors {\"id\":\"" + visitor + "\"").size();
    }

    private static List<String> withVisitor(List<String> lines, String visitor) {
        return lines.stream().filter(line -> line.contains(visitor)).collect(Collectors.toList());
    }
}
