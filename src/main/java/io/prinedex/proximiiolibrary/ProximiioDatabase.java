/*
 * Keeps a SQLite copy of the server data for one auth key and hands it to the service through the
 * same add and loaded callbacks a network load uses. On construction, rows that no completed load
 * vouches for are wiped. Storage flags record the key, whether a load finished and, in remote
 * mode, the circle it covered. A network load calls beginTransaction, then the add and update
 * methods, which write each row and pass the object on to the service, then one endTransaction
 * form to commit and mark the data usable. Firebase change events either fetch the object through
 * the network or delete it from table and service. After destroy, getDatabase yields null and no
 * method reads or writes rows.
 */
package io.prinedex.proximiiolibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local copy of the data for one auth key: applications and network objects, so the SDK can start
 * offline, plus the position, event and telemetry batches and the offline operation queue. Every
 * call comes from the main thread. A network load runs inside one SQLite transaction, opened by
 * beginTransaction and committed by endTransaction.
 */
class ProximiioDatabase {
    private static final String TAG = "ProximiioDatabase";
    private static final String DATABASE_NAME = "proximiio.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves existing tables untouched.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_APPLICATIONS = "applications";
    private static final String TABLE_PLACES = "places";
    private static final String TABLE_FLOORS = "floors";
    private static final String TABLE_DEPARTMENTS = "departments";
    private static final String TABLE_INPUTS = "inputs";
    private static final String TABLE_GEOFENCES = "geofences";
    private static final String TABLE_BATCHES = "batches";
    private static final String TABLE_OPERATIONS = "operations";

    // Server data, cleared whenever it does not belong to a completed load for this key
    private static final String[] DATA_TABLES = { TABLE_APPLICATIONS, TABLE_PLACES, TABLE_FLOORS, TABLE_DEPARTMENTS, TABLE_INPUTS, TABLE_GEOFENCES };
    /**
     * Adds the batch and operation tables to the server data; all are emptied together when the
     * auth key changes or on logout.
     */
    private static final String[] ALL_TABLES = { TABLE_APPLICATIONS, TABLE_PLACES, TABLE_FLOORS, TABLE_DEPARTMENTS, TABLE_INPUTS, TABLE_GEOFENCES, TABLE_BATCHES, TABLE_OPERATIONS };

    // Applications and inputs round-trip through ProximiioJSONHelper, so they are kept as JSON
    // text. The other objects keep every field in its own column; arrays and metadata are JSON
    // text.
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE " + TABLE_APPLICATIONS + " (id TEXT PRIMARY KEY, json TEXT NOT NULL)",
            "CREATE TABLE " + TABLE_PLACES + " (id TEXT PRIMARY KEY, name TEXT, lat REAL, lon REAL, address TEXT, indooratlas_venue_id TEXT, tags TEXT)",
            "CREATE TABLE " + TABLE_FLOORS + " (id TEXT PRIMARY KEY, name TEXT, place_id TEXT, indooratlas_floorplan_id TEXT, floorplan_url TEXT, anchors TEXT, floor_number INTEGER,"
                    + " flipped INTEGER, width REAL, height REAL, heading REAL, side_width REAL, side_height REAL, pivot TEXT)",
            "CREATE TABLE " + TABLE_DEPARTMENTS + " (id TEXT PRIMARY KEY, name TEXT, floor_id TEXT, tags TEXT, exclusive_trilateration INTEGER, modify_positioning INTEGER,"
                    + " eddystones INTEGER, ibeacons INTEGER, indoor_atlas INTEGER, native_positioning INTEGER)",
            "CREATE TABLE " + TABLE_INPUTS + " (id TEXT PRIMARY KEY, json TEXT NOT NULL)",
            "CREATE TABLE " + TABLE_GEOFENCES + " (id TEXT PRIMARY KEY, name TEXT, department_id TEXT, lat REAL, lon REAL, radius REAL, polygon TEXT, address TEXT, metadata TEXT,"
                    + " enter_id TEXT, exit_id TEXT, enter_time INTEGER)",
            "CREATE TABLE " + TABLE_BATCHES + " (name TEXT PRIMARY KEY, data TEXT NOT NULL)",
            "CREATE TABLE " + TABLE_OPERATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, operation INTEGER NOT NULL, url TEXT NOT NULL, data TEXT, content_type TEXT, description TEXT)"
    };

    private final Context context;
    private final String authKey;
    private final ProximiioService service;
    private final ProximiioNetwork network;
    private final DatabaseHelper helper;
    /**
     * True from beginTransaction until either endTransaction or destroy. While it is set,
     * checkUpdate starts no new load and a later beginTransaction joins the open transaction.
     */
    private boolean loading;
    /**
     * Once set, getDatabase returns null, so row reads and writes stop, and repeat destroy calls
     * return at once.
     */
    private boolean destroyed;

    ProximiioDatabase(Context context, String authKey, ProximiioService service, ProximiioNetwork network) {
        this.context = context;
        this.authKey = authKey;
        this.service = service;
        this.network = network;
        this.helper = new DatabaseHelper(context);

        // Server data from an unfinished load is dropped. Batches and queued operations are kept
        // for the same key and dropped only when they belong to another key.
        if (isFirstInit()) {
            // Compared before the token is overwritten below. Example: stored token 'A' with this
            // key 'B' gives otherKey true, and all eight tables are emptied; with the same key
            // only the six data tables are cleared.
            boolean otherKey = !authKey.equals(ProximiioStorage.getDatabaseToken(context));
            clearTables(otherKey ? ALL_TABLES : DATA_TABLES);
            ProximiioStorage.clearDatabase(context);
            // Written after clearDatabase, so the new key survives whatever that call resets.
            ProximiioStorage.setDatabaseToken(authKey, context);
        }
    }

    String getAuthKey() {
        return authKey;
    }

    /**
     * True while the stored data cannot be used for this key: no load has completed for it.
     */
    boolean isFirstInit() {
        // Example: init flag set and stored token equal to this key gives false, so load() may be
        // used; a missing init flag or another key's token gives true.
        return !ProximiioStorage.getDatabaseInit(context) || !authKey.equals(ProximiioStorage.getDatabaseToken(context));
    }

    boolean isLoading() {
        return loading;
    }

    /**
     * Hands the stored data to the service in the same order as a network load.
     */
    void load() {
        // Rows come in rowid order, which store keeps across updates, so objects reach the service
        // in the order they were first stored.
        readRows(TABLE_APPLICATIONS, cursor -> {
            // JSON that does not parse throws JSONException, which readRows catches so only that
            // row is skipped; a parse that returns null is logged here instead.
            ProximiioApplication application = ProximiioJSONHelper.getApplication(new JSONObject(getString(cursor, "json")));
            if (application != null)
                service.addApplication(application);
            else
                Log.e(TAG, "Invalid stored application!");
        });
        // Each loaded callback runs even when its table was empty or could not be read.
        service.applicationsLoaded();

        // Places without stored tags get an empty array, while departments below get null.
        readRows(TABLE_PLACES, cursor -> service.addNetworkObject(new ProximiioPlace(
                getString(cursor, "name"),
                getDouble(cursor, "lat"),
                getDouble(cursor, "lon"),
                getString(cursor, "id"),
                getString(cursor, "address"),
                getString(cursor, "indooratlas_venue_id"),
                textToTags(getString(cursor, "tags"), new String[0]))));
        service.placesLoaded();

        readRows(TABLE_FLOORS, cursor -> {
            // NULL columns are handled here: a missing floor number becomes null and a missing
            // flipped flag becomes false.
            Long floorNumber = getLong(cursor, "floor_number");
            Boolean flipped = getBoolean(cursor, "flipped");
            // The derived values are restored as stored, so the anchors are not resolved again.
            service.addNetworkObject(new ProximiioFloor(
                    getString(cursor, "id"),
                    getString(cursor, "name"),
                    getString(cursor, "place_id"),
                    getString(cursor, "indooratlas_floorplan_id"),
                    getString(cursor, "floorplan_url"),
                    textToCoordinates(getString(cursor, "anchors")),
                    floorNumber != null ? floorNumber.intValue() : null,
                    flipped != null && flipped,
                    (float) getDouble(cursor, "width"),
                    (float) getDouble(cursor, "height"),
                    (float) getDouble(cursor, "heading"),
                    (float) getDouble(cursor, "side_width"),
                    (float) getDouble(cursor, "side_height"),
                    textToPoint(getString(cursor, "pivot"))));
        });
        service.floorsLoaded();

        // The six flags pass through as Boolean, so a NULL column reaches the department as null
        // rather than false.
        readRows(TABLE_DEPARTMENTS, cursor -> service.addNetworkObject(new ProximiioDepartment(
                getString(cursor, "name"),
                getString(cursor, "id"),
                getString(cursor, "floor_id"),
                textToTags(getString(cursor, "tags"), null),
                getBoolean(cursor, "exclusive_trilateration"),
                getBoolean(cursor, "modify_positioning"),
                getBoolean(cursor, "eddystones"),
                getBoolean(cursor, "ibeacons"),
                getBoolean(cursor, "indoor_atlas"),
                getBoolean(cursor, "native_positioning"))));
        service.departmentsLoaded();

        readRows(TABLE_INPUTS, cursor -> {
            ProximiioInput input = ProximiioJSONHelper.getInput(new JSONObject(getString(cursor, "json")));
            if (input != null)
                service.addNetworkObject(input);
            else
                Log.e(TAG, "Invalid stored input!");
        });
        service.inputsLoaded();

        // Stored metadata text is parsed back into a JSONObject; bad text throws JSONException and
        // the whole geofence is skipped. The entry time is read as a nullable Long, so an unset
        // time is not confused with 0.
        readRows(TABLE_GEOFENCES, cursor -> {
            String metadata = getString(cursor, "metadata");
            service.addNetworkObject(new ProximiioGeofence(
                    getString(cursor, "name"),
                    getString(cursor, "id"),
                    getString(cursor, "department_id"),
                    getDouble(cursor, "lat"),
                    getDouble(cursor, "lon"),
                    getDouble(cursor, "radius"),
                    textToCoordinates(getString(cursor, "polygon")),
                    getString(cursor, "address"),
                    getString(cursor, "enter_id"),
                    getLong(cursor, "enter_time"),
                    metadata != null ? new JSONObject(metadata) : null,
                    getString(cursor, "exit_id")));
        });
        service.geofencesLoaded();

        // Final signal once all six tables have been handed over.
        service.itemsLoaded();
    }

    /**
     * Starts a network load. A load already running keeps its transaction, and the rows of the
     * later one join it.
     */
    void beginTransaction() {
        // When no database or transaction could be opened, loading is still set; rows are then
        // written without a transaction, and commit reports success.
        if (!loading) {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                try {
                    db.beginTransaction();
                } catch (SQLException e) {
                    Log.e(TAG, "Failed to begin transaction!", e);
                }
            }
        }
        loading = true;
    }

    /**
     * Ends the full load. `less` means a list may have been cut off at the limit, so the data is
     * not marked complete.
     */
    void endTransaction(Context context, boolean less) {
        // Both flags are written only after a successful commit; with less true the data is marked
        // usable but not complete.
        if (commit()) {
            ProximiioStorage.setDatabaseInit(context);
            if (!less)
                ProximiioStorage.setDatabaseComplete(context);
        }
        loading = false;
        // The service is told that loading finished even when the commit failed.
        service.itemsLoaded();
    }

    /**
     * Ends a remote-mode load around a point; the area it covers is stored for contains().
     */
    void endTransaction(double lat, double lon, double radius, Context context) {
        // Remote mode stores the covered circle and marks the data usable, but it never marks it
        // complete.
        if (commit()) {
            ProximiioStorage.setDatabaseLocation(lat, lon, radius, context);
            ProximiioStorage.setDatabaseInit(context);
        }
        loading = false;
        service.itemsLoaded();
    }

    /**
     * Whether the point lies within the area of the last remote-mode load; false without one.
     */
    boolean contains(double lat, double lng) {
        // Holds latitude, longitude and radius in metres, as stored by the remote-mode
        // endTransaction.
        double[] location = ProximiioStorage.getDatabaseLocation(context);
        if (location == null)
            return false;

        float[] distance = new float[1];
        Location.distanceBetween(location[0], location[1], lat, lng, distance);
        // distanceBetween gives metres on the WGS84 ellipsoid. Example: a stored radius of 500 and
        // a point 320 m from the centre gives true, and 650 m gives false.
        return distance[0] <= location[2];
    }

    /**
     * Remote mode: loads the area around a point outside the stored one.
     */
    void checkUpdate(double lat, double lon) {
        // No load starts while one is open, so a point just outside the area does not start a
        // second, overlapping load.
        if (!loading && !contains(lat, lon))
            network.load(lat, lon);
    }

    /**
     * Each add and update below writes the row first and then hands the object to the service; a
     * failed write is only logged, so the service still gets the object.
     */
    void addApplication(ProximiioApplication application) {
        storeApplication(application);
        service.addApplication(application);
    }

    void updateApplication(ProximiioApplication application) {
        storeApplication(application);
        service.updateApplication(application);
    }

    void addPlace(ProximiioPlace place) {
        storePlace(place);
        service.addNetworkObject(place);
    }

    void updatePlace(ProximiioPlace place) {
        storePlace(place);
        service.updateNetworkObject(place);
    }

    void addFloor(ProximiioFloor floor) {
        storeFloor(floor);
        service.addNetworkObject(floor);
    }

    void updateFloor(ProximiioFloor floor) {
        storeFloor(floor);
        service.updateNetworkObject(floor);
    }

    void addDepartment(ProximiioDepartment department) {
        storeDepartment(department);
        service.addNetworkObject(department);
    }

    void updateDepartment(ProximiioDepartment department) {
        storeDepartment(department);
        service.updateNetworkObject(department);
    }

    void addInput(ProximiioInput input) {
        storeInput(input);
        service.addNetworkObject(input);
    }

    void updateInput(ProximiioInput input) {
        storeInput(input);
        service.updateNetworkObject(input);
    }

    void addGeofence(ProximiioGeofence geofence) {
        ContentValues values = getGeofenceValues(geofence);
        // A new row records the geofence's current entered state along with its shape.
        putEntered(values, geofence);
        store(TABLE_GEOFENCES, geofence.getID(), values);
        service.addNetworkObject(geofence);
    }

    /**
     * Like the service's copy, an existing row keeps its entered state.
     */
    void updateGeofence(ProximiioGeofence geofence) {
        // The values leave out the three entered columns, so an existing row keeps them; with no
        // row yet, the insert leaves them NULL.
        store(TABLE_GEOFENCES, geofence.getID(), getGeofenceValues(geofence));
        service.updateNetworkObject(geofence);
    }

    void updateGeofenceEntered(ProximiioGeofence geofence) {
        SQLiteDatabase db = getDatabase();
        if (db == null || geofence.getID() == null)
            return;

        ContentValues values = new ContentValues();
        putEntered(values, geofence);
        try {
            // Only updates: a geofence that is not yet stored gets no row here, just a warning.
            if (db.update(TABLE_GEOFENCES, values, "id = ?", new String[]{ geofence.getID() }) == 0)
                Log.w(TAG, "Geofence " + geofence.getID() + " is not stored!");
        } catch (SQLException e) {
            Log.e(TAG, "Failed to store geofence state!", e);
        }
    }

    /**
     * CREATE and UPDATE fetch the application; DELETE removes it here.
     */
    void applicationChanged(String target, ProximiioFirebase.Request request, Map<String, Object> event, ProximiioFirebase firebase) {
        // Without a target nothing can be fetched or deleted, but the event date is still
        // advanced.
        if (target == null) {
            Log.e(TAG, "Application change without target!");
            firebase.updateLastEventDate(event);
            return;
        }

        switch (request) {
            case CREATE:
            case UPDATE:
                // The event date is advanced once the fetch returns
                network.getApplication(target, request, event, firebase);
                break;
            case DELETE:
                // The row goes first, then the service's copy, then the event date, all before
                // returning.
                delete(TABLE_APPLICATIONS, target);
                service.deleteApplication(target);
                firebase.updateLastEventDate(event);
                break;
        }
    }

    /**
     * CREATE and UPDATE fetch the object; DELETE removes it here.
     */
    void networkObjectChanged(String target, ProximiioFirebase.RequestType type, ProximiioFirebase.Request request, Map<String, Object> event, ProximiioFirebase firebase) {
        if (target == null) {
            Log.e(TAG, "Object change without target!");
            firebase.updateLastEventDate(event);
            return;
        }

        switch (request) {
            case CREATE:
            case UPDATE:
                network.getSingle(target, type.getObjectType(), request, event, firebase);
                break;
            case DELETE:
                // getTable maps any type other than places, floors, departments and inputs to the
                // geofence table.
                delete(getTable(type.getObjectType()), target);
                ProximiioNetworkObject object = service.deleteNetworkObject(target, type.getObjectType());
                // deleteNetworkObject yields null when the service held no such object; then no
                // change is reported, though the event date still advances.
                if (object != null)
                    service.dataChanged(type.getObjectType(), request, object);
                firebase.updateLastEventDate(event);
                break;
        }
    }

    void saveBatch(String name, JSONArray batch) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("data", batch.toString());
        try {
            // name is the primary key, so a save replaces the earlier batch of that name rather
            // than adding another.
            db.insertWithOnConflict(TABLE_BATCHES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to save batch " + name + "!", e);
        }
    }

    /**
     * Null when no batch of that name is stored.
     */
    @Nullable
    JSONArray loadBatch(String name) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return null;

        // Unparseable stored data is logged and treated like a missing batch.
        try (Cursor cursor = db.query(TABLE_BATCHES, new String[]{ "data" }, "name = ?", new String[]{ name }, null, null, null)) {
            if (cursor.moveToFirst())
                return new JSONArray(cursor.getString(0));
        } catch (SQLException | JSONException e) {
            Log.e(TAG, "Failed to load batch " + name + "!", e);
        }
        return null;
    }

    /**
     * Returns the row id, or -1 when the operation could not be stored.
     */
    long saveOperation(ProximiioNetworkOperation operation) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return -1;

        ContentValues values = new ContentValues();
        values.put("operation", operation.getOperation().toInt());
        values.put("url", operation.getURL());
        values.put("data", operation.getSaveData());
        values.put("content_type", operation.getContentType());
        values.put("description", operation.getDescription());
        try {
            // The AUTOINCREMENT key never reuses an id, so ids rise in save order; insertOrThrow
            // reports a failure as SQLException, which becomes -1.
            return db.insertOrThrow(TABLE_OPERATIONS, null, values);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to save operation " + operation.getDescription() + "!", e);
            return -1;
        }
    }

    void deleteOperation(long id) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;

        try {
            // Deleting an id that is not stored changes nothing and raises no error.
            db.delete(TABLE_OPERATIONS, "id = ?", new String[]{ Long.toString(id) });
        } catch (SQLException e) {
            Log.e(TAG, "Failed to delete operation " + id + "!", e);
        }
    }

    /**
     * Rebuilds the stored operations in the order they were saved. They keep their ids, so they are
     * not stored again.
     */
    ArrayList<ProximiioNetworkOperation> loadOperations(ProximiioNetworkManager manager, AsyncHttpClient client, Context context) {
        ArrayList<ProximiioNetworkOperation> operations = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return operations;

        // Sorted by id, which follows save order.
        try (Cursor cursor = db.query(TABLE_OPERATIONS, null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                String saveData = getString(cursor, "data");
                ProximiioNetworkManager.Operation operation;
                try {
                    // A stored number outside Operation's range throws inside fromInt and is
                    // treated as invalid.
                    operation = ProximiioNetworkManager.Operation.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow("operation")));
                } catch (ArrayIndexOutOfBoundsException e) {
                    operation = null;
                }
                // Invalid rows are skipped but stay in the table.
                if (saveData == null || operation == null) {
                    Log.e(TAG, "Invalid stored operation " + id + "!");
                    continue;
                }

                operations.add(new ProximiioNetworkOperation(manager, client, context,
                        getString(cursor, "url"),
                        getString(cursor, "description"),
                        null,
                        operation,
                        ProximiioNetwork.getStringEntityFromJSON(saveData),
                        getString(cursor, "content_type"),
                        false,
                        saveData,
                        id));
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to load operations!", e);
        }
        return operations;
    }

    /**
     * Closes the database; later calls do nothing. A load cut short keeps what it stored, which is
     * not used until a load completes. Logout also deletes all stored data.
     */
    void destroy(boolean logout) {
        // Repeat calls return here, so the database is closed only once.
        if (destroyed)
            return;

        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // An open load transaction is committed rather than rolled back.
            if (db.inTransaction()) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            if (logout) {
                // On logout every table is emptied after the commit, so the rows just committed go
                // too.
                for (String table : ALL_TABLES)
                    db.delete(table, null, null);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to close the database!", e);
        }
        // Reached even after an SQLException above, so the helper is closed in that case too.
        helper.close();
        destroyed = true;
        // Cleared so that no later check sees a load still open.
        loading = false;

        if (logout)
            ProximiioStorage.clearDatabase(context);
    }

    private void storeApplication(ProximiioApplication application) {
        // A null JSON result is logged by storeJSON and nothing is written.
        storeJSON(TABLE_APPLICATIONS, application.getID(), ProximiioJSONHelper.getApplicationJSON(application));
    }

    private void storePlace(ProximiioPlace place) {
        ContentValues values = new ContentValues();
        values.put("name", place.getName());
        values.put("lat", place.getLat());
        values.put("lon", place.getLon());
        values.put("address", place.getAddress());
        values.put("indooratlas_venue_id", place.getIndoorAtlasVenueID());
        // No tags writes NULL, which load turns back into an empty array.
        values.put("tags", tagsToText(place.getTags()));
        store(TABLE_PLACES, place.getID(), values);
    }

    private void storeFloor(ProximiioFloor floor) {
        ContentValues values = new ContentValues();
        values.put("name", floor.getName());
        values.put("place_id", floor.getParentID());
        values.put("indooratlas_floorplan_id", floor.getIndoorAtlasFloorPlanID());
        values.put("floorplan_url", floor.getFloorPlanURL());
        values.put("anchors", coordinatesToText(floor.getAnchors()));
        values.put("floor_number", floor.getFloorNumber());
        // putBoolean keeps an unknown flipped flag as NULL, which load reads as false.
        putBoolean(values, "flipped", floor.getFloorPlanFlipped());
        values.put("width", floor.getFloorPlanWidth());
        values.put("height", floor.getFloorPlanHeight());
        values.put("heading", floor.getFloorPlanHeading());
        values.put("side_width", floor.getFloorPlanSideWidth());
        values.put("side_height", floor.getFloorPlanSideHeight());
        // The pivot is stored as a one-point coordinate array, or NULL.
        values.put("pivot", pointToText(floor.getFloorPlanPivot()));
        store(TABLE_FLOORS, floor.getID(), values);
    }

    private void storeDepartment(ProximiioDepartment department) {
        ContentValues values = new ContentValues();
        values.put("name", department.getName());
        values.put("floor_id", department.getParentID());
        values.put("tags", tagsToText(department.getTags()));
        putBoolean(values, "exclusive_trilateration", department.isExclusiveTrilateration());
        putBoolean(values, "modify_positioning", department.isModifyPositioning());
        putBoolean(values, "eddystones", department.isEddystones());
        putBoolean(values, "ibeacons", department.isIBeacons());
        putBoolean(values, "indoor_atlas", department.isIndoorAtlas());
        putBoolean(values, "native_positioning", department.isNativePositioning());
        store(TABLE_DEPARTMENTS, department.getID(), values);
    }

    private void storeInput(ProximiioInput input) {
        storeJSON(TABLE_INPUTS, input.getID(), ProximiioJSONHelper.getInputJSON(input));
    }

    /**
     * Stores an object kept as its JSON; without JSON nothing is stored.
     */
    private void storeJSON(String table, @Nullable String id, @Nullable JSONObject json) {
        if (json == null) {
            Log.e(TAG, "Failed to store " + id + " in " + table + "!");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("json", json.toString());
        store(table, id, values);
    }

    /**
     * Everything but the entered state, which putEntered adds.
     */
    private ContentValues getGeofenceValues(ProximiioGeofence geofence) {
        JSONObject metadata = geofence.getMetadata();
        ContentValues values = new ContentValues();
        values.put("name", geofence.getName());
        values.put("department_id", geofence.getParentID());
        values.put("lat", geofence.getLat());
        values.put("lon", geofence.getLon());
        values.put("radius", geofence.getRadius());
        values.put("polygon", coordinatesToText(geofence.getPolygon()));
        values.put("address", geofence.getAddress());
        // Metadata is kept as JSON text, NULL when absent.
        values.put("metadata", metadata != null ? metadata.toString() : null);
        return values;
    }

    private static void putEntered(ContentValues values, ProximiioGeofence geofence) {
        values.put("enter_id", geofence.getEnterID());
        values.put("exit_id", geofence.getExitID());
        values.put("enter_time", geofence.getEnterTime());
    }

    /**
     * Updates the row in place, keeping its load order, or inserts it.
     */
    private void store(String table, @Nullable String id, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        if (id == null) {
            Log.e(TAG, "Cannot store an object without id in " + table + "!");
            return;
        }

        // The id goes into the same values, so update and insert write identical rows; this also
        // changes the caller's ContentValues.
        values.put("id", id);
        try {
            // Update first, and insert only when no row matched: an existing row keeps its rowid
            // and so its place in load order, which a delete-and-replace would lose.
            if (db.update(table, values, "id = ?", new String[]{ id }) == 0)
                db.insertOrThrow(table, null, values);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to store " + id + " in " + table + "!", e);
        }
    }

    private void delete(String table, String id) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;

        try {
            db.delete(table, "id = ?", new String[]{ id });
        } catch (SQLException e) {
            Log.e(TAG, "Failed to delete " + id + " from " + table + "!", e);
        }
    }

    private void clearTables(String[] tables) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;

        // One failing delete stops the loop and leaves the later tables as they were.
        try {
            for (String table : tables)
                db.delete(table, null, null);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to clear the database!", e);
        }
    }

    /**
     * Commits an open transaction. False when the database could not be used.
     */
    private boolean commit() {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return false;

        try {
            // With no transaction open, for example when beginTransaction could not start one,
            // this still returns true.
            if (db.inTransaction()) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Failed to commit transaction!", e);
            return false;
        }
    }

    @Nullable
    private SQLiteDatabase getDatabase() {
        // Every row access goes through here, so after destroy they all get null and return early.
        if (destroyed) {
            Log.w(TAG, "Database used after destroy!");
            return null;
        }

        try {
            // SQLiteOpenHelper opens the file once and returns the same database afterwards,
            // creating the tables through onCreate on first use.
            return helper.getWritableDatabase();
        } catch (SQLException e) {
            Log.e(TAG, "Failed to open the database!", e);
            return null;
        }
    }

    private interface RowReader {
        /**
         * Lets row lambdas throw JSONException, which readRows handles one row at a time.
         */
        void read(Cursor cursor) throws JSONException;
    }

    /**
     * Reads a table in insertion order. A row that fails to parse is skipped.
     */
    private void readRows(String table, RowReader reader) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;

        try (Cursor cursor = db.query(table, null, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                try {
                    // Only JSONException is caught per row, so a bad row does not end the loop.
                    reader.read(cursor);
                } catch (JSONException e) {
                    Log.e(TAG, "Invalid row in " + table + "!", e);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to read " + table + "!", e);
        }
    }

    private static String getTable(ProximiioNetworkObject.ObjectType type) {
        switch (type) {
            case PLACES:
                return TABLE_PLACES;
            case FLOORS:
                return TABLE_FLOORS;
            case DEPARTMENTS:
                return TABLE_DEPARTMENTS;
            case INPUTS:
                return TABLE_INPUTS;
            default:
                // Geofences and any other type fall through to this table.
                return TABLE_GEOFENCES;
        }
    }

    @Nullable
    private static String getString(Cursor cursor, String column) {
        // A column name not in the query throws IllegalArgumentException.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    @Nullable
    private static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // isNull is checked first, so a NULL column comes back as null rather than 0.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    @Nullable
    private static Boolean getBoolean(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Example: 0 gives false, 1 or any other number gives true, and NULL gives null.
        return cursor.isNull(index) ? null : cursor.getInt(index) != 0;
    }

    // Null stays NULL, so unset flags come back unset
    private static void putBoolean(ContentValues values, String column, @Nullable Boolean value) {
        if (value != null)
            values.put(column, value ? 1 : 0);
        else
            values.putNull(column);
    }

    @Nullable
    private static String tagsToText(@Nullable String[] tags) {
        // Tags are stored as JSON array text; null tags stay NULL.
        return tags != null ? ProximiioJSONHelper.stringArrayToJSON(tags).toString() : null;
    }

    @Nullable
    private static String[] textToTags(@Nullable String text, @Nullable String[] fallback) throws JSONException {
        // The fallback applies only to a NULL column; stored text is always parsed and may throw
        // JSONException.
        return text != null ? ProximiioJSONHelper.jsonToStringArray(new JSONArray(text)) : fallback;
    }

    // Points are [lat, lng] arrays
    @Nullable
    private static String coordinatesToText(@Nullable double[][] coordinates) {
        if (coordinates == null)
            return null;

        JSONArray json = ProximiioJSONHelper.getCoordinateArrayJSON(coordinates);
        // When the helper returns null, the column is written as NULL.
        if (json == null) {
            Log.w(TAG, "Coordinates not stored, not finite!");
            return null;
        }
        return json.toString();
    }

    @Nullable
    private static double[][] textToCoordinates(@Nullable String text) throws JSONException {
        return text != null ? ProximiioJSONHelper.jsonToCoordinates(new JSONArray(text), true) : null;
    }

    // A single point is stored as a one-point coordinate array
    @Nullable
    private static String pointToText(@Nullable double[] point) {
        // Example: the point {lat, lng} is written as the text of [[lat, lng]].
        return point != null ? coordinatesToText(new double[][]{ point }) : null;
    }

    @Nullable
    private static double[] textToPoint(@Nullable String text) throws JSONException {
        double[][] coordinates = textToCoordinates(text);
        // Anything but exactly one stored point, NULL included, gives null.
        return coordinates != null && coordinates.length == 1 ? coordinates[0] : null;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Opens proximiio.db at version 1 with the default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is created, making all eight tables at once.
            for (String sql : CREATE_TABLES)
                db.execSQL(sql);
        }

        // Only version 1 exists
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
