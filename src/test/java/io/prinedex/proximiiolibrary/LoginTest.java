package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void setAuthLogsInAndLoadsTheSeededData() throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        api.setAuth("YOUR_PROXIMIIO_AUTH_TOKEN");
        assertTrue(recorder.await("itemsLoaded", 20000));
        System.out.println(recorder.calls);
        assertTrue(recorder.has("loggedIn true"));
        assertTrue(recorder.has("activatedApplication app-1"));
        assertTrue(recorder.has("addedGeofence geofence-4"));
        assertTrue(Host.awaitRealtime());
        api.addPlace("New place", 60.17, 24.94, "Street 1", null, new String[]{" a "});
        assertTrue(recorder.await("addedPlace place-3", 20000));
    }
}
