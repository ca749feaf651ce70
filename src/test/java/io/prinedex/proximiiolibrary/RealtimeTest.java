/*
 * Checks that changes made by another client reach the SDK through the realtime channel. Tests
 * write places and outputs with ReplacementServer.rest, or write straight to the channel with the
 * Firebase client, and then wait for the matching Recorder lines. The Places recorder keeps every
 * ProximiioPlace the listener is given in a shared map, so a later update can be checked on that
 * same object. bus signs in with the organisation's channel token from current_user before any
 * read or write, and busValue reads one path once.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What others write on the server reaches the SDK through the realtime channel. The server is
 * shared by all test classes of a run, so only objects made here are changed.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    /**
     * Filled by Places.addedPlace and keyed by place id; it holds the delivered objects
     * themselves, so a later name check sees updates applied to them.
     */
    private final Map<String, ProximiioPlace> places = new ConcurrentHashMap<>();
    /**
     * Places rather than a plain Recorder, so addedPlace also fills the map.
     */
    private final Recorder recorder = new Places();
    private ProximiioAPI api;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        Host.connectivity(true);
        api = Host.startSdk(recorder);
        // Every test writes only after the SDK is logged in and the realtime channel is up.
        assertTrue(Host.logIn(api, recorder));
        assertTrue(Host.awaitRealtime());
    }

    @After
    public void tearDown() {
        Host.destroyService();
    }

    @Test
    public void changesWrittenBySomeoneElseReachTheSdk() throws Exception {
        String id = postPlace("Realtime place");
        // awaitFetched because a change from another client is fetched only after the SDK's random
        // delay.
        assertTrue(recorder.awaitFetched("addedPlace " + id));
        ProximiioPlace place = places.get(id);
        assertEquals("Realtime place", place.getName());

        putPlace(id, "Realtime place 2");
        assertTrue(recorder.awaitFetched("updatedPlace " + id));
        // The same object given on add now has the new name, so the update was applied to it.
        assertEquals("Realtime place 2", place.getName());

        ReplacementServer.rest("DELETE", "places/" + id, null);
        assertTrue(recorder.await("removedPlace " + id, 20000));
    }

    @Test
    public void outputEntriesReachTheListenerAndTheBroadcastOnceAndLeaveTheChannel() throws Exception {
        String visitor = api.getVisitorID();
        String entry = "{\"campaign\":\"spring\",\"message\":\"Welcome to Kamppi\"}";
        ReplacementServer.rest("POST", "outputs/" + visitor, entry);
        // The trailing space in the prefix matches any output call, whatever its JSON.
        assertTrue(recorder.await("output ", 20000));
        // Takes the first output line, cuts off the prefix and parses the JSON the Recorder
        // appended.
        assertEquals("Welcome to Kamppi", new JSONObject(recorder.calls.stream().filter(c -> c.startsWith("output ")).findFirst().get()
                .substring("output ".length())).getString("message"));
        assertEquals("Welcome to Kamppi", new JSONObject(outputBroadcasts().get(0).getStringExtra(ProximiioAPI.EXTRA_JSON)).getString("message"));
        // Once delivered, the entry is gone from the visitor's output path on the channel.
        assertNull(busValue("output/" + visitor));

        ReplacementServer.rest("POST", "outputs/" + visitor, entry);
        // A second identical entry must give a second call; the extra second of running then shows
        // neither entry is repeated.
        assertTrue(Host.runUntil(() -> recorder.count("output ") == 2, 20000));
        Host.run(1000);
        assertEquals(2, recorder.count("output "));
        assertEquals(2, outputBroadcasts().size());
    }

    @Test
    public void changesMadeWhileTheSdkWasAwayAreAppliedOnceOnItsNextStart() throws Exception {
        String kept = postPlace("Away place");
        String deleted = postPlace("Away place to delete");
        // Both places must be seen before shutdown, so the next start has only the changes made
        // while away.
        assertTrue(recorder.awaitFetched("addedPlace " + kept));
        assertTrue(recorder.awaitFetched("addedPlace " + deleted));
        api.destroy();
        Host.destroyService();

        putPlace(kept, "Away place 2");
        putPlace(kept, "Away place 3");
        ReplacementServer.rest("DELETE", "places/" + deleted, null);
        // Someone else's event that carries no data.
        boolean[] written = new boolean[1];
        // The pattern gives a UTC time with milliseconds and a literal Z; written is set by the
        // completion listener once the push is stored.
        bus("global").push().setValue(Map.of("id", "no-data", "event", "note", "createdAt",
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())), (error, ref) -> written[0] = true);
        assertTrue(Host.runUntil(() -> written[0], 20000));
        // Cleared so the name check reads the object the restarted SDK delivered, not one from
        // before.
        places.clear();
        Recorder restarted = new Places();
        Host.startSdk(restarted).setAuth(Host.TOKEN);
        assertTrue(restarted.await("removedPlace " + deleted, 20000));
        // Of the two updates only the newer one is fetched; the changes seen before are not again
        assertTrue(restarted.awaitFetched("updatedPlace " + kept));
        Host.run(1000);
        // Exactly one update call, although the place was changed twice while away.
        assertEquals(1, restarted.count("updatedPlace "));
        assertEquals("Away place 3", places.get(kept).getName());
        // The server is shared with other test classes, so the place made here is removed again.
        ReplacementServer.rest("DELETE", "places/" + kept, null);
    }

    private static String postPlace(String name) throws Exception {
        // Returns the id the server assigned in its response body.
        return new JSONObject(ReplacementServer.rest("POST", "places", placeJSON(name))).getString("id");
    }

    private static void putPlace(String id, String name) throws Exception {
        ReplacementServer.rest("PUT", "places/" + id, placeJSON(name));
    }

    private static String placeJSON(String name) {
        // The name is pasted in unescaped, so callers pass names without quotes or backslashes.
        return "{\"name\":\"" + name + "\",\"address\":\"Aleksanterinkatu 52, 00100 Helsinki\",\"location\":{\"lat\":60.1687,\"lng\":24.9402},"
                + "\"indooratlasvenueid\":null,\"tags\":[\"realtime\"]}";
    }

    private static List<Intent> outputBroadcasts() {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric keeps every broadcast the application sent; only those with the output
        // action are kept.
        return shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> ProximiioAPI.ACTION_OUTPUT.equals(intent.getAction())).collect(Collectors.toList());
    }

    /**
     * Reads a path of this organisation's realtime channel with the Firebase client the SDK uses.
     */
    private static Object busValue(String path) throws Exception {
        // One-element arrays let the anonymous listener hand the value and the done flag back to
        // this method.
        Object[] value = new Object[1];
        boolean[] done = new boolean[1];
        bus(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(FirebaseError error) {
                // On a cancelled read done stays false, so the wait below times out and the
                // assertion fails.
                throw error.toException();
            }
        });
        assertTrue(Host.runUntil(() -> done[0], 20000));
        return value[0];
    }

    /**
     * A path of this organisation's realtime channel, signed in with the token the server hands out.
     */
    private static Firebase bus(String path) throws Exception {
        // The current_user answer carries the organisation's channel address and its sign-in
        // token.
        JSONObject organization = new JSONObject(ReplacementServer.rest("GET", "current_user", null)).getJSONObject("organization");
        Firebase ref = new Firebase(organization.getString("proximiioBusRef") + "/" + path);
        boolean[] done = new boolean[1];
        ref.authWithCustomToken(organization.getString("proximiioBusToken"), new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                done[0] = true;
            }

            @Override
            public void onAuthenticationError(FirebaseError error) {
                throw error.toException();
            }
        });
        // Returns only after sign-in succeeded, so callers can read or write the path at once.
        assertTrue(Host.runUntil(() -> done[0], 20000));
        return ref;
    }

    /**
     * Keeps the places the listener is given, to check their fields.
     */
    private class Places extends Recorder {
        @Override
        public void addedPlace(ProximiioPlace place) {
            places.put(place.getID(), place);
            super.addedPlace(place);
        }
    }
}
