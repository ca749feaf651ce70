/*
 * Checks each way into the SDK against the replacement server: token login, email and password
 * login, login with a saved token, an offline start served from the local database, and account
 * registration with its failures. Each test turns the network on and starts a fresh service
 * through Host. Tests that play a restart destroy the API and the service, then start again; the
 * saved token and database stay on disk, while Host.createService clears the storage class's
 * statics. The Snapshots recorder lets the offline start be compared object by object with the
 * online one.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * setAuth, setLogin, trySavedLogin, the offline start from the local database, and
 * register.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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
    @Config(qualifiers = "tr") // a phone in Turkish, where "i" upper-cases to "İ"
    public void setAuthLogsInAndLoadsTheSeededData() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        // With no application chosen, login activates app-1, while app-3 is still added to the
        // list.
        assertTrue(Host.logIn(api, recorder));
        assertTrue(recorder.has("loggedIn true"));
        assertTrue(recorder.has("addedApplication app-3"));
        assertTrue(recorder.has("activatedApplication app-1"));
        assertTrue(recorder.has("addedInput input-1"));
        assertTrue(recorder.has("addedGeofence geofence-4"));
        // Login also leads to listening on the realtime channel.
        assertTrue(Host.awaitRealtime());
    }

    @Test
    public void setAuthReportsAWrongTokenAndAMissingNetwork() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        // A wrong token with the network up fails as LOGIN_FAILED; the right token with the
        // network down then fails as NETWORK_ERROR, and no login is reported at any point.
        api.setAuth("WRONG_TOKEN");
        assertTrue(recorder.await("loginFailed LOGIN_FAILED", 20000));
        Host.connectivity(false);
        api.setAuth(Host.TOKEN);
        assertTrue(recorder.await("loginFailed NETWORK_ERROR", 20000));
        assertFalse(recorder.has("loggedIn"));
    }

    @Test
    public void setLoginLogsInWithTheSeededLogin() throws Exception {
        Host.connectivity(true);
        // Logs in with the email and password the server was seeded with, instead of a token.
        Host.startSdk(recorder).setLogin("demo@drarilix.test", "demo-password-1");
        assertTrue(recorder.await("itemsLoaded", 20000));
        assertTrue(recorder.has("loggedIn true"));
        assertTrue(recorder.has("activatedApplication app-1"));
        assertTrue(recorder.has("addedInput input-4"));
    }

    @Test
    public void trySavedLoginLogsInOnlyWithASavedToken() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        // On a first start nothing is saved, so trySavedLogin returns false and does nothing.
        assertFalse(api.trySavedLogin());
        assertTrue(Host.logIn(api, recorder));

        api.destroy();
        Host.destroyService();
        Recorder restarted = new Recorder();
        // After the restart the saved token is found and used for an online login.
        assertTrue(Host.startSdk(restarted).trySavedLogin());
        assertTrue(restarted.await("loggedIn true", 20000));
        assertTrue(restarted.has("itemsLoaded"));
    }

    @Test
    public void aStartWithoutNetworkLoadsTheSavedDataFromTheLocalDatabase() throws Exception {
        // The online run records the JSON of each loaded object, to be compared with the offline
        // run.
        Snapshots online = new Snapshots();
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(online);
        assertTrue(Host.logIn(api, online));

        api.destroy();
        Host.destroyService();
        Host.connectivity(false);
        Snapshots offline = new Snapshots();
        assertTrue(Host.logIn(Host.startSdk(offline), offline));
        // loggedIn false marks the login made offline from the local database.
        assertTrue(offline.has("loggedIn false"));
        assertFalse(offline.has("loggedIn true"));
        assertTrue(offline.has("activatedApplication app-1"));
        // Every application and object comes back as loaded, with its fields and parents
        assertTrue(offline.json.containsKey("geofence-2"));
        // The two maps hold the same ids with the same JSON.
        assertEquals(online.json, offline.json);
    }

    @Test
    public void registerRegistersANewAccount() throws Exception {
        // The random part keeps the email and organization unique on every run, so registration
        // can succeed.
        String unique = UUID.randomUUID().toString();
        Host.connectivity(true);
        Host.startSdk(recorder).register("new-" + unique + "@drarilix.test", "password-1", "New", "Visitor", "Shop " + unique, "FI", "test");
        assertTrue(recorder.await("registered", 20000));
        // The server's log has exactly one stored registration request containing this run's
        // unique text.
        assertEquals(1, ReplacementServer.lines("STORED POST /core_auth/registration").stream().filter(line -> line.contains(unique)).count());
    }

    @Test
    public void registerReportsEachErrorKind() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        // Each request is built to hit one error: an email already registered, an email without an
        // at sign, and a new email with an organization name already taken.
        api.register("demo@drarilix.test", "password-1", "Demo", "User", "Another Shop Oy", "FI", "test");
        assertTrue(recorder.await("registrationFailed EMAIL_ALREADY_REGISTERED", 20000));
        api.register("demo-at-drarilix.test", "password-1", "Demo", "User", "Another Shop Oy", "FI", "test");
        assertTrue(recorder.await("registrationFailed INVALID_EMAIL", 20000));
        api.register("other-" + UUID.randomUUID() + "@drarilix.test", "password-1", "Other", "User", "Drarilix Demo Oy", "FI", "test");
        assertTrue(recorder.await("registrationFailed ORGANIZATION_ALREADY_REGISTERED", 20000));
        assertFalse(recorder.has("registered"));
    }

    /**
     * Keeps the JSON of every added application and object by id, as it was when the listener got
     * it.
     */
    private static class Snapshots extends Recorder {
        /**
         * Keyed by id; map equality ignores the order objects arrive in, and the TreeMap lists
         * them sorted in a failure message.
         */
        final Map<String, String> json = new TreeMap<>();

        private void keep(ProximiioNetworkObject object) {
            json.put(object.getID(), object.getJSON());
        }

        /**
         * Each override calls super after keeping the JSON, so Recorder still records the call
         * that has and await look for.
         */
        @Override public void addedApplication(ProximiioApplication application) { json.put(application.getID(), ProximiioJSONHelper.getApplicationJSON(application).toString()); super.addedApplication(application); }
        @Override public void addedPlace(ProximiioPlace place) { keep(place); super.addedPlace(place); }
        @Override public void addedFloor(ProximiioFloor floor) { keep(floor); super.addedFloor(floor); }
        @Override public void addedDepartment(ProximiioDepartment department) { keep(department); super.addedDepartment(department); }
        @Override public void addedInput(ProximiioInput input) { keep(input); super.addedInput(input); }
        @Override public void addedGeofence(ProximiioGeofence geofence) { keep(geofence); super.addedGeofence(geofence); }
    }
}
