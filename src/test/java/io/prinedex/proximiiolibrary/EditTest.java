/*
 * Drives the SDK's add, edit and delete calls for places, floors, departments, inputs, geofences
 * and applications against the replacement server. Results are checked through listener callbacks
 * and through the requests the server logs as STORED. The recorder subclass fills a map from
 * server id to SDK object as added events arrive. The added helper polls the server until an
 * object with the given name exists, waits for the matching callback and returns that object from
 * the map. Edits are then asserted on the very instances returned, and the validation test
 * compares STORED counts before and after to show that rejected calls send nothing.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Objects and applications written through ProximiioAPI reach the server, come back as
 * config-change events and reach the listener with the server's ids. The server is shared by all
 * test classes of a run, so every object made here is deleted again and ids are looked up by name.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
    /**
     * Server id to the SDK object last handed to an added callback; concurrent because the
     * callbacks may run off the test thread.
     */
    private final Map<String, Object> objects = new ConcurrentHashMap<>();
    private final Recorder recorder = new Recorder() {
        // Each override stores the object and then calls super, so Recorder still records the call
        // string that awaitFetched and await look for.
        @Override public void addedApplication(ProximiioApplication application) { objects.put(application.getID(), application); super.addedApplication(application); }
        @Override public void addedPlace(ProximiioPlace place) { objects.put(place.getID(), place); super.addedPlace(place); }
        @Override public void addedFloor(ProximiioFloor floor) { objects.put(floor.getID(), floor); super.addedFloor(floor); }
        @Override public void addedDepartment(ProximiioDepartment department) { objects.put(department.getID(), department); super.addedDepartment(department); }
        @Override public void addedInput(ProximiioInput input) { objects.put(input.getID(), input); super.addedInput(input); }
        @Override public void addedGeofence(ProximiioGeofence geofence) { objects.put(geofence.getID(), geofence); super.addedGeofence(geofence); }
    };
    private ProximiioAPI api;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        Host.connectivity(true);
        api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));
        // Every test relies on change events coming back from the server, so setup fails early
        // unless login succeeds and Host.awaitRealtime returns true.
        assertTrue(Host.awaitRealtime());
    }

    @After
    public void tearDown() {
        Host.destroyService();
    }

    @Test
    @Config(qualifiers = "tr") // a phone in Turkish, where "i" upper-cases to "İ"
    public void placeFloorDepartmentInputAndGeofencesGoThroughTheServer() throws Exception {
        // The return value is not checked here; the added helper proves the place reached the
        // server by finding its name there.
        api.addPlace("Edit place", 60.1801, 24.9501, "Mannerheimintie 5", null, null);
        ProximiioPlace place = added("places", "Edit place", "addedPlace ");
        assertTrue(api.editPlace("Edit place 2", 60.1801, 24.9501, "Mannerheimintie 5", null, null, place.getID()));
        assertTrue(recorder.awaitFetched("updatedPlace " + place.getID()));
        // The edit is read from the instance returned before the edit, so it passes only if the
        // SDK updates that object rather than handing out a new one.
        assertEquals("Edit place 2", place.getName());

        api.addFloor("Edit floor", null, null, place, 0);
        ProximiioFloor floor = added("floors", "Edit floor", "addedFloor ");
        // assertSame, not equals: the floor's parent must be the same place instance the listener
        // received.
        assertSame(place, floor.getParent());
        assertTrue(api.editFloor("Edit floor", null, null, place, 1, floor.getID()));
        assertTrue(recorder.awaitFetched("updatedFloor " + floor.getID()));
        // getFloorNumber is compared with a boxed Integer, so the floor number 1 from the edit
        // must match as an object.
        assertEquals(Integer.valueOf(1), floor.getFloorNumber());

        api.addDepartment("Edit department", floor, null, null, null, null, null, null, null);
        ProximiioDepartment department = added("departments", "Edit department", "addedDepartment ");
        assertSame(floor, department.getParent());
        assertTrue(api.editDepartment("Edit department", floor, new String[]{"shoes"}, null, null, null, null, null, null, department.getID()));
        assertTrue(recorder.awaitFetched("updatedDepartment " + department.getID()));
        assertEquals("shoes", department.getTags()[0]);

        api.addInput("Edit beacon", department, ProximiioInput.InputType.IBEACON, 60.18012, 24.95013,
                new ProximiioBLEDeviceFilter("b9407f30-f5f8-466e-aff9-25556b57fe6d", 7, 42), 2.5);
        ProximiioInput input = added("inputs", "Edit beacon", "addedInput ");
        assertSame(department, input.getParent());
        assertTrue(api.editInput("Edit beacon", department, ProximiioInput.InputType.IBEACON, 60.18012, 24.95013,
                new ProximiioBLEDeviceFilter("b9407f30-f5f8-466e-aff9-25556b57fe6d", 7, 43), 2.5, input.getID()));
        assertTrue(recorder.awaitFetched("updatedInput " + input.getID()));
        // The edit changes only the filter's last argument from 42 to 43, and getMinor reports the
        // new value.
        assertEquals(43, input.getDeviceFilter().getMinor());

        api.addGeofence("Edit circle", department, 60.1801, 24.9501, 25.0, null, null);
        ProximiioGeofence circle = added("geofences", "Edit circle", "addedGeofence ");
        assertSame(department, circle.getParent());
        assertTrue(api.editGeofence("Edit circle", department, 60.1801, 24.9501, 30.0, null, null, circle.getID()));
        assertTrue(recorder.awaitFetched("updatedGeofence " + circle.getID()));
        assertEquals(30.0, circle.getRadius(), 0.0);

        api.addGeofence("Edit polygon", department, new double[][]{{60.1803, 24.9499}, {60.1803, 24.9504}, {60.1799, 24.9504}, {60.1799, 24.9499}}, null, null);
        ProximiioGeofence polygon = added("geofences", "Edit polygon", "addedGeofence ");
        assertEquals(4, polygon.getPolygon().length);
        // The polygon shrinks from four corners to three, the smallest count the validation test
        // accepts.
        assertTrue(api.editGeofence("Edit polygon", department, new double[][]{{60.1803, 24.9499}, {60.1803, 24.9504}, {60.1799, 24.9504}}, null, null, polygon.getID()));
        assertTrue(recorder.awaitFetched("updatedGeofence " + polygon.getID()));
        assertEquals(3, polygon.getPolygon().length);

        // Deletes children before parents, in reverse order of creation, and waits up to 20000 ms
        // for each removal event before the next delete.
        api.deleteGeofence(polygon.getID());
        assertTrue(recorder.await("removedGeofence " + polygon.getID(), 20000));
        api.deleteGeofence(circle.getID());
        assertTrue(recorder.await("removedGeofence " + circle.getID(), 20000));
        api.deleteInput(input.getID());
        assertTrue(recorder.await("removedInput " + input.getID(), 20000));
        api.deleteDepartment(department.getID());
        assertTrue(recorder.await("removedDepartment " + department.getID(), 20000));
        api.deleteFloor(floor.getID());
        assertTrue(recorder.await("removedFloor " + floor.getID(), 20000));
        api.deletePlace(place.getID());
        assertTrue(recorder.await("removedPlace " + place.getID(), 20000));
    }

    @Test
    public void validationRulesStopBadObjectsBeforeTheServer() throws Exception {
        // Seeded objects are in the map because the added overrides ran during login in setup.
        ProximiioPlace place = (ProximiioPlace) objects.get("place-1");
        ProximiioFloor floor = (ProximiioFloor) objects.get("floor-1");
        ProximiioDepartment department = (ProximiioDepartment) objects.get("dept-1");
        ProximiioBLEDeviceFilter iBeacon = new ProximiioBLEDeviceFilter("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1);
        ProximiioBLEDeviceFilter generic = new ProximiioBLEDeviceFilter("AA:BB:CC:DD:EE:01", -59);
        double[][] triangle = {{60.16950, 24.93250}, {60.16950, 24.93290}, {60.16920, 24.93270}};
        // Baseline count of stored requests; every call below up to the count check must leave it
        // unchanged.
        int stored = ReplacementServer.lines("STORED").size();

        // Blank names
        assertFalse(api.addPlace(" ", 60.1693, 24.9327, null, null, null));
        assertFalse(api.addFloor("", null, null, place, 0));
        assertFalse(api.addDepartment(null, floor, null, null, null, null, null, null, null));
        assertFalse(api.addInput("  ", department, ProximiioInput.InputType.CUSTOM, 60.1693, 24.9327, null, null));
        assertFalse(api.addGeofence(" ", department, 60.1693, 24.9327, 10.0, null, null));
        assertFalse(api.addGeofence(" ", department, triangle, null, null));
        // With a null id the helper takes the add path, so this checks a blank application name on
        // add.
        assertFalse(application(" ", null));
        // Blank ids on edit: a null id would create a new object instead
        assertFalse(api.editPlace("Drarilix Kamppi", 60.1693, 24.9327, null, null, null, " "));
        assertFalse(api.editFloor("Kamppi ground floor", null, null, place, 0, null));
        assertFalse(api.editDepartment("Kamppi entrance", floor, null, null, null, null, null, null, null, ""));
        assertFalse(api.editInput("Tampere custom input", department, ProximiioInput.InputType.CUSTOM, 60.1693, 24.9327, null, null, " "));
        assertFalse(api.editGeofence("Kamppi store", department, 60.1693, 24.9327, 50.0, null, null, null));
        assertFalse(api.editGeofence("Kamppi electronics corner", department, triangle, null, null, null));
        assertFalse(api.editGeofence("Kamppi electronics corner", department, triangle, null, null, " "));
        assertFalse(application("Drarilix Android", " "));
        // Missing parents
        assertFalse(api.addFloor("Floor", null, null, null, 0));
        assertFalse(api.addDepartment("Department", null, null, null, null, null, null, null, null));
        // The filter must fit the input type; a CUSTOM input has none
        assertFalse(api.addInput("Beacon", department, ProximiioInput.InputType.IBEACON, 60.1693, 24.9327, generic, null));
        // An Eddystone filter whose second part is blank is rejected, as well as filters of the
        // wrong kind.
        assertFalse(api.addInput("Beacon", department, ProximiioInput.InputType.EDDYSTONE, 60.1693, 24.9327, new ProximiioBLEDeviceFilter("edd1ebeac04e5defa017", " "), null));
        assertFalse(api.addInput("Tag", department, ProximiioInput.InputType.GENERIC_BLE, 60.1693, 24.9327, iBeacon, null));
        // A GENERIC_BLE input needs a filter, so null is rejected just as an iBeacon filter is.
        assertFalse(api.addInput("Tag", department, ProximiioInput.InputType.GENERIC_BLE, 60.1693, 24.9327, null, null));
        assertFalse(api.addInput("Custom", department, ProximiioInput.InputType.CUSTOM, 60.1693, 24.9327, generic, null));
        // Circles need a positive radius, polygons three points of two coordinates each
        assertFalse(api.addGeofence("Circle", department, 60.1693, 24.9327, 0.0, null, null));
        assertFalse(api.addGeofence("Circle", department, 60.1693, 24.9327, -5.0, null, null));
        assertFalse(api.addGeofence("Polygon", department, new double[][]{triangle[0], triangle[1]}, null, null));
        // The middle point carries three coordinates, so the polygon fails the two-per-point rule.
        assertFalse(api.addGeofence("Polygon", department, new double[][]{triangle[0], {60.1693, 24.9327, 2.0}, triangle[2]}, null, null));
        // The cast types the null as a polygon for the polygon overload.
        assertFalse(api.addGeofence("Polygon", department, (double[][]) null, null, null));
        // Gives any request that slipped through 500 ms to reach the server before the count is
        // compared.
        Host.run(500);
        assertEquals(stored, ReplacementServer.lines("STORED").size());

        // Tags are trimmed and blank ones dropped, a blank reference is sent as null (this writes
        // place-1 back as seeded)
        String put = "STORED PUT /core/places/place-1 ";
        int puts = ReplacementServer.lines(put).size();
        // Of the four tags, " store " is trimmed to "store", "" and "  " are dropped and
        // "helsinki" is kept, giving the two-element array asserted below.
        assertTrue(api.editPlace("Drarilix Kamppi", 60.1693, 24.9327, "Urho Kekkosen katu 1, 00100 Helsinki", " ",
                new String[]{" store ", "", "  ", "helsinki"}, "place-1"));
        // Waits up to 20000 ms for one PUT beyond the baseline; get(puts) is then the first PUT
        // this edit caused.
        assertTrue(Host.runUntil(() -> ReplacementServer.lines(put).size() > puts, 20000));
        JSONObject body = new JSONObject(ReplacementServer.lines(put).get(puts).substring(put.length()));
        assertEquals("[\"store\",\"helsinki\"]", body.getJSONArray("tags").toString());
        // The blank " " argument reaches the server as a JSON null under this key.
        assertTrue(body.isNull("indooratlasvenueid"));
    }

    @Test
    public void applicationsAreAddedEditedAndDeletedThroughTheServer() throws Exception {
        assertTrue(application("Edit app", null));
        ProximiioApplication application = added("applications", "Edit app", "addedApplication ");
        // 45000 is the network interval the application helper always sends.
        assertEquals(45000, application.getNetworkInterval());
        assertTrue(application("Edit app 2", application.getID()));
        assertTrue(recorder.awaitFetched("updatedApplication " + application.getID()));
        assertEquals("Edit app 2", application.getName());
        api.deleteApplication(application.getID());
        assertTrue(recorder.await("removedApplication " + application.getID(), 20000));
        // Setup activated one application at login; adding, editing and deleting Edit app must not
        // add a second activation.
        assertEquals(1, recorder.count("activatedApplication "));
    }

    @Test
    public void setApplicationActivatesTheApplicationAndKeepsTheChoice() throws Exception {
        api.setApplication("app-3");
        assertTrue(recorder.await("activatedApplication app-3", 20000));

        // A new start of the app activates the saved choice, not the token's app-1
        api.destroy();
        Host.destroyService();
        // A fresh Recorder, so its counts see only callbacks from the restarted SDK.
        Recorder restarted = new Recorder();
        assertTrue(Host.logIn(Host.startSdk(restarted), restarted));
        // Exactly one activation after restart, and it is app-3, showing the saved choice replaces
        // the token's default.
        assertEquals(1, restarted.count("activatedApplication "));
        assertTrue(restarted.has("activatedApplication app-3"));
    }

    /**
     * Adds (id null) or edits an application with network interval 45 s and BLE off.
     */
    private boolean application(String name, String id) {
        // A null id selects addApplication; any other id, blank ones included, goes to
        // editApplication with the same settings.
        if (id == null)
            return api.addApplication(name, false, false, false, null, null, true, ProximiioApplication.NativeAccuracy.WIFI_BALANCED_POWER,
                    false, false, true, 45000, false, 30000, ProximiioApplication.AccelerometerMode.DISABLED);
        return api.editApplication(name, false, false, false, null, null, true, ProximiioApplication.NativeAccuracy.WIFI_BALANCED_POWER,
                false, false, true, 45000, false, 30000, ProximiioApplication.AccelerometerMode.DISABLED, id);
    }

    /**
     * Waits until the server holds an object of that kind and name, then until the listener got
     * it under the server's id, and returns the SDK's object.
     */
    @SuppressWarnings("unchecked")
    private <T> T added(String kind, String name, String callback) throws Exception {
        // A one-element array lets the lambda hand the found id back out.
        String[] id = new String[1];
        // Polls the server's list of that kind for up to 20000 ms; serverId returns null until the
        // name appears, which keeps runUntil polling.
        assertTrue(Host.runUntil(() -> (id[0] = serverId(kind, name)) != null, 20000));
        // The server may hold the object before the SDK hears of it, so the callback with that id
        // is awaited separately.
        assertTrue(recorder.awaitFetched(callback + id[0]));
        // Unchecked: a caller that asks for the wrong type gets a ClassCastException at its own
        // assignment, not here.
        T object = (T) objects.get(id[0]);
        assertNotNull(object);
        return object;
    }

    private static String serverId(String kind, String name) {
        try {
            // Fetches the whole list of the given kind from the server's REST side.
            JSONArray list = new JSONArray(ReplacementServer.rest("GET", kind, null));
            // Returns the id of the first entry whose name matches exactly; names are assumed
            // unique within a run.
            for (int i = 0; i < list.length(); i++)
                if (name.equals(list.getJSONObject(i).getString("name")))
                    return list.getJSONObject(i).getString("id");
            return null;
        } catch (Exception e) {
            // Any parse or request failure fails the test instead of looking like "not found yet".
            throw new AssertionError(e);
        }
    }
}
