/*
 * Converts between the positioning SDK's model objects and the JSON exchanged with its backend, in
 * both directions. The get...JSON builders serialize places, floors, departments, inputs,
 * geofences, applications, the visitor's device profile, geofence events, beacon telemetry and
 * position updates. The get... parsers rebuild model objects from server JSON. The parsers sit on
 * the private tryGet helpers, which turn absent, JSON null or wrongly typed values into null
 * instead of throwing, and every entity parser except getApplication accepts a record only when
 * parseGeneric finds both an id and a name. The writers share putBaseJSON and putDeviceFilter,
 * whose type strings and beacon key names are the ones getInput and jsonToDeviceFilter read back;
 * all members are static and hold no mutable state, so calls need no particular order.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProximiioJSONHelper {
    /**
     * Log tag used by the error logs in the event, telemetry, position, device-list and concat
     * paths.
     */
    private static final String TAG = "ProximiioJSONHelper";
    private static final boolean logAll = false;

    /**
     * Reads the two fields every entity parser needs: index 0 holds "id" and index 1 holds "name",
     * both trimmed by tryGetString. Returns null if either is absent, JSON null, the text "null"
     * or blank, so callers can reject the record with a single check; for {"id":"a1","name":"  "}
     * the result is null.
     */
    @Nullable
    private static String[] parseGeneric(JSONObject json) {
        String[] parsed = new String[2];

        parsed[0] = tryGetString(json, "id");
        parsed[1] = tryGetString(json, "name");

        for (int i = 0; i < 2; ++i) {
            if (parsed[i] == null) {
                return null;
            }
        }

        return parsed;
    }

    /**
     * Returns the trimmed value, or null when the key is missing or JSON null, when the value is
     * the literal text "null", or when it trims to empty; for "  Lobby " it returns "Lobby".
     * Numbers and booleans are coerced to text by org.json getString, so {"id": 42} yields "42".
     * Because the result is never empty, callers can treat any non-null value as a usable string.
     */
    @Nullable
    private static String tryGetString(JSONObject json, String key) {
        if (!json.isNull(key)) {
            try {
                String value = json.getString(key);
                if (!value.equals("null")) {
                    String valueTrimmed = value.trim();
                    if (!valueTrimmed.isEmpty()) {
                        return valueTrimmed;
                    }
                }
            } catch (JSONException e) {
            }
        }

        return null;
    }

    /**
     * Picks the nested coordinate object by entity kind: "location" for places, "marker" for
     * inputs and "area" for geofences; any other kind yields null. The result is {lat, lng}. A
     * missing or non-numeric lat or lng, or a key holding something other than an object, raises
     * JSONException and yields null, so a partial location never reaches a constructor.
     */
    @Nullable
    private static double[] tryGetLocation(JSONObject json, ProximiioNetworkObject.ObjectType objectType) {
        try {
            String locationKey;

            switch (objectType) {
                case PLACES:
                    locationKey = "location";
                    break;
                case INPUTS:
                    locationKey = "marker";
                    break;
                case GEOFENCES:
                    locationKey = "area";
                    break;
                default:
                    return null;
            }

            if (!json.isNull(locationKey)) {
                JSONObject locationJSON = json.getJSONObject(locationKey);
                double[] parsedLocation = new double[2];
                parsedLocation[0] = locationJSON.getDouble("lat");
                parsedLocation[1] = locationJSON.getDouble("lng");
                return parsedLocation;
            }
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * Unlike the other tryGet helpers, this never returns null: a missing "tags", a value that is
     * not an array, or an element getString cannot read all give an empty array, so constructors
     * always receive a usable tag list.
     */
    private static String[] tryGetTags(JSONObject json) {
        if (!json.isNull("tags")) {
            try {
                JSONArray jsonTags = json.getJSONArray("tags");
                return jsonToStringArray(jsonTags);
            } catch (JSONException e) {
            }
        }

        return new String[0];
    }

    /**
     * The boxed result lets callers tell "absent" (null) from 0. It returns null for a missing
     * key, for JSON null, or for a value getLong cannot coerce to a number, such as "abc".
     */
    @Nullable
    private static Long tryGetLong(JSONObject json, String key) {
        if (!json.isNull(key)) {
            try {
                return json.getLong(key);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same contract as tryGetLong, for doubles; getGeofence relies on the null to reject a
     * geofence without "radius".
     */
    @Nullable
    private static Double tryGetDouble(JSONObject json, String key) {
        if (!json.isNull(key)) {
            try {
                return json.getDouble(key);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The boxed result lets getDepartment and getApplication pass "not specified" through as null
     * instead of false; values getBoolean cannot coerce also give null.
     */
    @Nullable
    private static Boolean tryGetBoolean(JSONObject json, String key) {
        if (!json.isNull(key)) {
            try {
                return json.getBoolean(key);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Primitive variant of tryGetBoolean: missing, null or unreadable values fall back to
     * defaultValue, which getApplication passes as false for the source toggles.
     */
    private static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        if (!json.isNull(key)) {
            try {
                return json.getBoolean(key);
            } catch (JSONException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Floor anchors are stored as {"lat","lng"} objects, hence arrayCoordinates is false. A
     * missing key or any malformed anchor drops the whole list to null rather than returning a
     * partial one.
     */
    @Nullable
    private static double[][] tryGetAnchors(JSONObject floorJSON) {
        if (!floorJSON.isNull("anchors")) {
            try {
                return jsonToCoordinates(floorJSON.getJSONArray("anchors"), false);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Builds the visitor registration body. The top level holds the id, the default locale and the
     * platform; the "data" object describes the device build and the current resource
     * configuration, plus the app package and the SDK version. Any JSONException discards the
     * whole object and returns null.
     */
    @Nullable
    static JSONObject getUserJSON(String visitorID, Context context) {
        JSONObject userJSON = new JSONObject();

        try {
            userJSON.put("id", visitorID);
            userJSON.put("locale", Locale.getDefault().toString());
            userJSON.put("platform", "android");

            Configuration conf = context.getResources().getConfiguration();

            JSONObject dataJSON = new JSONObject();
            dataJSON.put("version", android.os.Build.VERSION.RELEASE);
            dataJSON.put("board", Build.BOARD);
            dataJSON.put("bootloader", Build.BOOTLOADER);
            dataJSON.put("brand", Build.BRAND);
            // densityDpi exists on Configuration only from API 17, so older devices omit the
            // "densityDPI" key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                dataJSON.put("densityDPI", conf.densityDpi);
            }
            dataJSON.put("device", Build.DEVICE);
            dataJSON.put("display", Build.DISPLAY);
            dataJSON.put("fingerprint", Build.FINGERPRINT);
            dataJSON.put("fontScale", conf.fontScale);
            dataJSON.put("hardKeyboardHidden", conf.hardKeyboardHidden);
            dataJSON.put("hardware", Build.HARDWARE);
            dataJSON.put("host", Build.HOST);
            dataJSON.put("id", Build.ID);
            dataJSON.put("keyboard", conf.keyboard);
            dataJSON.put("keyboardHidden", conf.keyboardHidden);
            // Configuration.locale is superseded by getLocales from API 24; on newer devices the
            // first, highest-priority locale is reported.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                dataJSON.put("localeData", conf.locale.toString());
            } else {
                dataJSON.put("localeData", conf.getLocales().get(0).toString());
            }
            dataJSON.put("manufacturer", Build.MANUFACTURER);
            dataJSON.put("mcc", conf.mcc);
            dataJSON.put("mnc", conf.mnc);
            dataJSON.put("model", Build.MODEL);
            dataJSON.put("navigation", conf.navigation);
            dataJSON.put("navigationHidden", conf.navigationHidden);
            dataJSON.put("orientation", conf.orientation);
            dataJSON.put("product", Build.PRODUCT);
            dataJSON.put("radio", Build.getRadioVersion());
            dataJSON.put("screenHeightDP", conf.screenHeightDp);
            dataJSON.put("screenWidthDP", conf.screenWidthDp);
            dataJSON.put("smallestScreenWidthDP", conf.smallestScreenWidthDp);
            dataJSON.put("screenLayout", conf.screenLayout);
            JSONArray supportedABIs = new JSONArray();
            // SUPPORTED_ABIS exists only from API 21; earlier devices report their single CPU_ABI,
            // so "supportedABIs" is an array either way.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                supportedABIs.put(Build.CPU_ABI);
            } else {
                for (String abi : Build.SUPPORTED_ABIS) {
                    supportedABIs.put(abi);
                }
            }
            dataJSON.put("supportedABIs", supportedABIs);
            dataJSON.put("tags", Build.TAGS);
            dataJSON.put("time", Build.TIME);
            dataJSON.put("touchscreen", conf.touchscreen);
            dataJSON.put("type", Build.TYPE);
            dataJSON.put("uiMode", conf.uiMode);
            dataJSON.put("user", Build.USER);
            dataJSON.put("app", context.getPackageName());

            dataJSON.put("SDK", ProximiioService.VERSION);

            userJSON.put("data", dataJSON);
        } catch (JSONException e) {
            userJSON = null;
        }

        return userJSON;
    }

    /**
     * Writes the fields common to all entities. "id" is written as explicit JSON null for an
     * object without an ID, so the key is present either way.
     */
    private static void putBaseJSON(JSONObject outputJSON, ProximiioNetworkObject object) throws JSONException {
        if (object.getID() != null) {
            outputJSON.put("id", object.getID());
        } else {
            outputJSON.put("id", JSONObject.NULL);
        }

        outputJSON.put("name", object.getName());
    }

    /**
     * Serializes a place in the shape getPlace reads back: coordinates nested under "location" as
     * lat/lng, an empty or null address or venue ID written as JSON null, and tags as a string
     * array. Returns null if any put fails, for example on a NaN coordinate, which org.json
     * rejects.
     */
    @Nullable
    static JSONObject getPlaceJSON(ProximiioPlace place) {
        JSONObject placeJSON = new JSONObject();

        try {
            putBaseJSON(placeJSON, place);

            placeJSON.put("address", (place.getAddress() == null || place.getAddress().isEmpty() ? JSONObject.NULL : place.getAddress()));

            JSONObject location = new JSONObject();
            location.put("lat", place.getLat());
            location.put("lng", place.getLon());
            placeJSON.put("location", location);

            placeJSON.put("indooratlasvenueid", (place.getIndoorAtlasVenueID() == null || place.getIndoorAtlasVenueID().isEmpty() ? JSONObject.NULL : place.getIndoorAtlasVenueID()));

            placeJSON.put("tags", stringArrayToJSON(place.getTags()));
        } catch (JSONException e) {
            placeJSON = null;
        }

        return placeJSON;
    }

    /**
     * Serializes a floor. "place_id" is the floor's parent ID, and the optional plan ID, image URL
     * and level become JSON null when unset.
     */
    @Nullable
    static JSONObject getFloorJSON(ProximiioFloor floor) {
        JSONObject floorJSON = new JSONObject();

        try {
            putBaseJSON(floorJSON, floor);

            floorJSON.put("place_id", floor.getParentID());

            floorJSON.put("indooratlas_floorplan_id", (floor.getIndoorAtlasFloorPlanID() != null ? floor.getIndoorAtlasFloorPlanID() : JSONObject.NULL));
            floorJSON.put("floorplan_image_url", (floor.getFloorPlanURL() != null ? floor.getFloorPlanURL() : JSONObject.NULL));
            floorJSON.put("level", (floor.getFloorNumber() != null ? floor.getFloorNumber() : JSONObject.NULL));
        } catch (JSONException e) {
            floorJSON = null;
        }

        return floorJSON;
    }

    /**
     * Serializes a department with its positioning toggles. The department's own parent ID is
     * written as floor_id, and its parent's parent ID is written as place_id.
     */
    @Nullable
    static JSONObject getDepartmentJSON(ProximiioDepartment department) {
        JSONObject departmentJSON = new JSONObject();

        try {
            putBaseJSON(departmentJSON, department);

            departmentJSON.put("name", department.getName());

            departmentJSON.put("exclusiveTrilateration", department.isExclusiveTrilateration());
            departmentJSON.put("modifyPositioning", department.isModifyPositioning());
            departmentJSON.put("eddystones", department.isEddystones());
            departmentJSON.put("iBeacons", department.isIBeacons());
            departmentJSON.put("indoorAtlas", department.isIndoorAtlas());
            departmentJSON.put("nativePositioning", department.isNativePositioning());

            departmentJSON.put("place_id", department.getParent().getParentID());
            departmentJSON.put("floor_id", department.getParentID());

            departmentJSON.put("tags", stringArrayToJSON(department.getTags()));
        } catch (JSONException e) {
            departmentJSON = null;
        }

        return departmentJSON;
    }

    /**
     * Serializes an input. The position and height go into the nested "data" object, and
     * putDeviceFilter then adds the type string and the beacon identifiers and attaches "data" to
     * the top-level object. The department link becomes JSON null when the input has no parent ID.
     */
    @Nullable
    static JSONObject getInputJSON(ProximiioInput input) {
        JSONObject inputJSON = new JSONObject();

        try {
            putBaseJSON(inputJSON, input);

            inputJSON.put("department_id", (input.getParentID() != null ? input.getParentID() : JSONObject.NULL));

            JSONObject inputData = new JSONObject();

            JSONObject marker = new JSONObject();
            marker.put("lat", input.getLat());
            marker.put("lng", input.getLon());
            inputData.put("marker", marker);

            inputData.put("height", input.getHeight());

            putDeviceFilter(inputJSON, inputData, input);
        } catch (JSONException e) {
            inputJSON = null;
        }

        return inputJSON;
    }

    /**
     * Builds the compact beacon description embedded in event and device payloads. "type" is the
     * lower-cased enum name, so GENERIC_BLE becomes "generic_ble", and it is followed by that
     * type's identifiers. An input without a device filter gives null, and the caller then leaves
     * the "beacon" key out; a filter type outside the three cases gets only "type".
     */
    @Nullable
    private static JSONObject getShortInputJSON(ProximiioInput input) {
        try {
            ProximiioBLEDeviceFilter deviceFilter = input.getDeviceFilter();

            if (deviceFilter != null) {
                JSONObject inputJSON = new JSONObject();

                inputJSON.put("type", deviceFilter.getInputType().toString().toLowerCase(Locale.ENGLISH));

                switch (deviceFilter.getInputType()) {
                    case IBEACON:
                        inputJSON.put("uuid", deviceFilter.getUUID());
                        inputJSON.put("major", deviceFilter.getMajor());
                        inputJSON.put("minor", deviceFilter.getMinor());
                        break;
                    case EDDYSTONE:
                        inputJSON.put("namespace", deviceFilter.getNamespace());
                        inputJSON.put("instance_id", deviceFilter.getInstanceID());
                        break;
                    case GENERIC_BLE:
                        inputJSON.put("mac", deviceFilter.getMAC());
                        inputJSON.put("txPower", deviceFilter.getTxPower());
                        break;
                }

                return inputJSON;
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException!", e);
        }

        return null;
    }

    /**
     * Serializes a geofence. The centre and radius go under "area" and "radius", and the polygon,
     * if any, is written as an array of [lat, lng] pairs, the form getGeofence parses.
     */
    @Nullable
    static JSONObject getGeofenceJSON(ProximiioGeofence geofence) {
        JSONObject geofenceJSON = new JSONObject();

        try {
            putBaseJSON(geofenceJSON, geofence);

            // The circular area is left out only for a polygon geofence without centre and radius
            if (geofence.getPolygon() == null || geofence.getLat() != 0 || geofence.getLon() != 0 || geofence.getRadius() != 0) {
                JSONObject area = new JSONObject();
                area.put("lat", geofence.getLat());
                area.put("lng", geofence.getLon());
                geofenceJSON.put("area", area);
                geofenceJSON.put("radius", geofence.getRadius());
            }

            // When the geofence has no polygon, "polygon" is written as JSON null, so the key is
            // still present.
            geofenceJSON.put("polygon", geofence.getPolygon() != null ? ProximiioJSONHelper.getCoordinateArrayJSON(geofence.getPolygon()) : JSONObject.NULL);
            geofenceJSON.put("address", (geofence.getAddress() == null || geofence.getAddress().isEmpty() ? JSONObject.NULL : geofence.getAddress()));

            // Index 0 is the department, index 2 the place
            ProximiioNetworkObject[] parentNetworkObjects = geofence.getParents(ProximiioNetworkObject.MAX_PARENTS);
            geofenceJSON.put("place_id", parentNetworkObjects[2] != null ? parentNetworkObjects[2].getID() : JSONObject.NULL);
            geofenceJSON.put("department_id", parentNetworkObjects[0] != null ? parentNetworkObjects[0].getID() : JSONObject.NULL);

            // Metadata is written as an object or as JSON null under "metadata", the key
            // getGeofence checks before "offlineOutput".
            geofenceJSON.put("metadata", geofence.getMetadata() != null ? geofence.getMetadata() : JSONObject.NULL);
        } catch (JSONException e) {
            geofenceJSON = null;
        }

        return geofenceJSON;
    }

    /**
     * Serializes the application settings under "settings", using the same keys getApplication
     * parses; the enum settings are written through toInt so that fromInt can restore them. "id"
     * becomes JSON null for an application without an ID.
     */
    @Nullable
    static JSONObject getApplicationJSON(ProximiioApplication application) {
        JSONObject applicationJSON = new JSONObject();

        try {
            applicationJSON.put("name", application.getName());
            applicationJSON.put("type", "mobile"); // this is always just "mobile"

            JSONObject settingsJSON = new JSONObject();

            settingsJSON.put("gpsgeofences", application.isNativePositioning());
            settingsJSON.put("nativeAccuracy", application.getNativeAccuracy().toInt());
            settingsJSON.put("eddystone", application.isEddystones());
            settingsJSON.put("ibeacons", application.isIBeacons());
            settingsJSON.put("indooratlas", application.isIndoorAtlas());
            settingsJSON.put("indooratlasapikey", (application.getIndoorAtlasApiKey() != null ? application.getIndoorAtlasApiKey() : JSONObject.NULL));
            settingsJSON.put("indooratlasapikeysecret", (application.getIndoorAtlasApiKeySecret() != null ? application.getIndoorAtlasApiKeySecret() : JSONObject.NULL));
            settingsJSON.put("bleTrilateration", application.isBluetoothTrilateration());
            settingsJSON.put("remoteMode", application.isRemoteMode());
            settingsJSON.put("isNetworkInterval", application.isNetworkInterval());
            settingsJSON.put("networkInterval", application.getNetworkInterval());
            settingsJSON.put("geofencePositioning", application.isGeofencePositioning());
            settingsJSON.put("nativeActivation", application.getNativeActivationTime());
            settingsJSON.put("accelerometer", application.getAccelerometer().toInt());

            applicationJSON.put("settings", settingsJSON);

            applicationJSON.put("id", application.getID() != null ? application.getID() : JSONObject.NULL);
        } catch (JSONException e) {
            applicationJSON = null;
        }

        return applicationJSON;
    }

    /**
     * Builds a geofence enter or exit event. The top level holds the timestamp, the event name and
     * the event IDs that pair an enter with its exit. The "data" object holds the position,
     * geofence, event type, visitor, parent IDs and triggering beacons. Returns null when the IDs
     * the event needs are missing or any put fails.
     */
    @Nullable
    static JSONObject getEventJSON(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence, @Nullable ProximiioInput input, @Nullable Set<ProximiioBLEDevice> devices, ProximiioGeofence.Event event, ProximiioGeofence.EventType type, String visitorID) {
        JSONObject eventJSON = new JSONObject();

        try {
            // One timestamp feeds both createdAt and the dwell time, so the two agree.
            long time = System.currentTimeMillis();

            eventJSON.put("createdAt", time);

            // The event name is the lower-cased enum constant, so ENTER becomes "enter"; "type" in
            // data is built the same way.
            eventJSON.put("event", event.toString().toLowerCase(Locale.ENGLISH));

            // A break inside an else leaves the switch with eventJSON set to null, and the check
            // after the switch turns that into a null return before any data is built.
            switch (event) {
                case ENTER:
                    if (geofence.getEnterID() != null) {
                        eventJSON.put("id", geofence.getEnterID());
                    } else {
                        Log.e(TAG, "Null enterID in geofence enter! WTF!");
                        eventJSON = null;
                        break;
                    }
                    if (geofence.getExitID() != null) eventJSON.put("exit_event_id", geofence.getExitID());
                    break;
                case EXIT:
                    if (geofence.getEnterID() != null && geofence.getEnterTime() != null) {
                        eventJSON.put("enter_event_id", geofence.getEnterID());
                        // Dwell time is in whole seconds, truncated: an enter time of 1,000,000 ms
                        // and a current time of 1,090,700 ms give 90,700 / 1000 = 90.
                        eventJSON.put("dwellTime", (time - geofence.getEnterTime()) / 1000L);
                    } else {
                        Log.e(TAG, "Null enterID or enterTime in geofence exit! WTF!");
                        eventJSON = null;
                        break;
                    }
                    if (geofence.getExitID() != null) eventJSON.put("id", geofence.getExitID());
                    break;
            }

            if (eventJSON == null) {
                return null;
            }

            JSONObject dataJSON = new JSONObject();

            JSONObject location = new JSONObject();
            location.put("lat", lat);
            location.put("lng", lon);
            if (accuracy != null) {
                location.put("accuracy", (double) accuracy);
            }
            dataJSON.put("location", location);

            dataJSON.put("geofence_id", geofence.getID());
            if (geofence.getMetadata() != null) {
                dataJSON.put("geofence_metadata", geofence.getMetadata());
            }
            dataJSON.put("type", type.toString().toLowerCase(Locale.ENGLISH));
            dataJSON.put("visitor_id", visitorID);

            // Index 0 is the department, 1 the floor, 2 the place
            String[] ids = ProximiioNetwork.getParentIDs(geofence, input);

            // A floor ID is written only under a department, and a place ID only under a floor.
            // The three checks below then fill JSON null for each missing ID; for ids {d, f,
            // null}, the result is department d, floor f and place_id null.
            if (ids[0] != null) {
                dataJSON.put("department_id", ids[0]);

                if (ids[1] != null) {
                    dataJSON.put("floor_id", ids[1]);

                    if (ids[2] != null) {
                        dataJSON.put("place_id", ids[2]);
                    }
                }
            }

            if (ids[0] == null) {
                dataJSON.put("department_id", JSONObject.NULL);
            }

            if (ids[1] == null) {
                dataJSON.put("floor_id", JSONObject.NULL);
            }

            if (ids[2] == null) {
                dataJSON.put("place_id", JSONObject.NULL);
            }

            // input_id comes from the input that triggered the event; its compact beacon form is
            // added when the input has a device filter.
            if (input != null) {
                dataJSON.put("input_id", input.getID());

                JSONObject inputJSON = getShortInputJSON(input);
                if (inputJSON != null) {
                    dataJSON.put("beacon", inputJSON);
                }
            }

            // Every nearby device linked to an input is listed; when there is none, the "inputs"
            // key is omitted rather than written empty.
            JSONArray inputsJSON = getDevicesJSON(devices);
            if (inputsJSON != null) {
                dataJSON.put("inputs", inputsJSON);
            }

            eventJSON.put("data", dataJSON);
        } catch (JSONException e) {
            Log.e(TAG, "Error in event JSON! WTF!", e);
            eventJSON = null;
        }

        return eventJSON;
    }

    /**
     * Lists, for each device with a matched input, that input's ID and its compact beacon form;
     * devices without an input are skipped. Returns null for a null set or when nothing was
     * listed, which callers treat as "omit the key".
     */
    @Nullable
    private static JSONArray getDevicesJSON(@Nullable Set<ProximiioBLEDevice> devices) {
        if (devices != null) {
            try {
                JSONArray inputsJSON = new JSONArray();

                for (ProximiioBLEDevice device : devices) {
                    ProximiioInput input = device.getInput();
                    if (input != null) {
                        JSONObject deviceJSON = new JSONObject();
                        deviceJSON.put("input_id", input.getID());

                        JSONObject inputJSON = getShortInputJSON(input);
                        if (inputJSON != null) {
                            deviceJSON.put("beacon", inputJSON);
                        }

                        inputsJSON.put(deviceJSON);
                    }
                }

                if (inputsJSON.length() != 0) {
                    return inputsJSON;
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException!", e);
            }
        }

        return null;
    }

    /**
     * Builds a telemetry report for an Eddystone beacon matched to an input. The top level holds
     * the input and the visitor. The "data" object holds the beacon identifiers, its battery
     * voltage, temperature, uptime, its advertisement count (sent as "pdu") and a send timestamp.
     */
    @Nullable
    static JSONObject getTelemetryJSON(ProximiioEddystone eddystone, ProximiioInput input, String visitorID) {
        JSONObject telemetryJSON = new JSONObject();

        try {
            telemetryJSON.put("input_id", input.getID());

            telemetryJSON.put("visitor_id", visitorID);

            JSONObject dataJSON = new JSONObject();

            dataJSON.put("namespace", eddystone.getNamespace());
            dataJSON.put("instance_id", eddystone.getInstanceID());
            dataJSON.put("batteryvoltage", eddystone.getBatteryVoltage());
            dataJSON.put("temperature", eddystone.getTemperature());
            dataJSON.put("uptime", eddystone.getUptime());
            dataJSON.put("pdu", eddystone.getAdCount());

            dataJSON.put("createdAt", System.currentTimeMillis());

            telemetryJSON.put("data", dataJSON);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid input in telemetry JSON! WTF!", e);
            telemetryJSON = null;
        }

        return telemetryJSON;
    }

    /**
     * Builds a position update. Accuracy is always included here, unlike in events. The floor,
     * department, devices, trace ID and movement are optional, and their keys are written only
     * when they are present.
     */
    @Nullable
    static JSONObject getPositionJSON(double lat, double lon, double accuracy, ProximiioGeofence.EventType type, @Nullable ProximiioFloor floor, @Nullable ProximiioDepartment department, @Nullable Set<ProximiioBLEDevice> devices, @Nullable String traceID, @Nullable Float movementDistance, @Nullable Float movementTotalDistance, @Nullable Long movementFrom, @Nullable Long movementTill, String visitorID) {
        JSONObject positionJSON = new JSONObject();

        try {
            JSONObject location = new JSONObject();
            location.put("lat", lat);
            location.put("lng", lon);
            location.put("accuracy", accuracy);
            positionJSON.put("location", location);

            positionJSON.put("type", type.toString().toLowerCase(Locale.ENGLISH));

            // A floor supplies both floor_id and place_id, since the floor's parent ID is written
            // as the place.
            if (floor != null) {
                positionJSON.put("floor_id", floor.getID());
                positionJSON.put("place_id", floor.getParentID());
            }

            if (department != null) {
                positionJSON.put("department_id", department.getID());
            }

            positionJSON.put("visitor_id", visitorID);
            positionJSON.put("createdAt", System.currentTimeMillis());

            JSONArray inputsJSON = getDevicesJSON(devices);
            if (inputsJSON != null) {
                positionJSON.put("inputs", inputsJSON);
            }

            if (traceID != null) {
                positionJSON.put("external_id", traceID);
            }
            // The movement block is all-or-nothing: it is written under "distance" only when
            // distance, total, from and till are all non-null, so no partial interval is sent.
            if (movementDistance != null && movementTotalDistance != null && movementFrom != null && movementTill != null) {
                JSONObject movementJSON = new JSONObject();

                movementJSON.put("distance", movementDistance);
                movementJSON.put("distance_total", movementTotalDistance);
                movementJSON.put("from", movementFrom);
                movementJSON.put("till", movementTill);

                positionJSON.put("distance", movementJSON);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON in position update! WTF!", e);
            positionJSON = null;
        }

        return positionJSON;
    }

    /**
     * Builds a place only when the id, the name and a complete "location" are present. The address
     * and venue ID stay null when absent or blank, and tags default to an empty array.
     */
    @Nullable
    static ProximiioPlace getPlace(JSONObject json) {
        String[] generics = parseGeneric(json);
        double[] location = tryGetLocation(json, ProximiioNetworkObject.ObjectType.PLACES);
        ProximiioPlace place = null;

        if (generics != null && location != null) {
            String address = tryGetString(json, "address");
            String indoorAtlasVenueID = tryGetString(json, "indooratlasvenueid");
            // The constructor takes name, lat, lon, then id, so generics[1] comes before
            // generics[0].
            place = new ProximiioPlace(generics[1], location[0], location[1], generics[0], address, indoorAtlasVenueID, tryGetTags(json));
        }

        return place;
    }

    /**
     * Requires an id, a name and a non-blank "place_id". Anchors and level are optional and stay
     * null when absent.
     */
    @Nullable
    static ProximiioFloor getFloor(JSONObject floorJSON)  {
        ProximiioFloor floor = null;

        String[] generics = parseGeneric(floorJSON);
        String placeID = tryGetString(floorJSON, "place_id");

        if (placeID != null && generics != null) {
            Integer level = null;

            double[][] anchors = tryGetAnchors(floorJSON);

            try {
                // A missing, null or non-numeric "level" throws here, and the exception is
                // swallowed, leaving level null.
                level = floorJSON.getInt("level");
            } catch (JSONException e) {
            }
            floor = new ProximiioFloor(generics[1],
                    tryGetString(floorJSON, "indooratlas_floorplan_id"),
                    tryGetString(floorJSON, "floorplan_image_url"),
                    placeID, generics[0],
                    anchors, level, true);
        }

        return floor;
    }

    /**
     * Requires an id, a name and "floor_id". Each positioning flag is passed as null when absent,
     * so the department can tell "unset" from false.
     */
    @Nullable
    static ProximiioDepartment getDepartment(JSONObject departmentJSON) {
        ProximiioDepartment department = null;

        String[] generics = parseGeneric(departmentJSON);
        String floorID = tryGetString(departmentJSON, "floor_id");
        if (floorID != null && generics != null) {
            department = new ProximiioDepartment(
                    generics[1], generics[0], floorID,
                    tryGetTags(departmentJSON),
                    tryGetBoolean(departmentJSON, "exclusiveTrilateration"),
                    tryGetBoolean(departmentJSON, "modifyPositioning"),
                    tryGetBoolean(departmentJSON, "eddystones"),
                    tryGetBoolean(departmentJSON, "iBeacons"),
                    tryGetBoolean(departmentJSON, "indoorAtlas"),
                    tryGetBoolean(departmentJSON, "nativePositioning"));
        }

        return department;
    }

    /**
     * Parses an input. The type string, the nested "data" object and data.marker are required, and
     * a missing "data" throws and yields null. "Eddystone Beacon" maps to EDDYSTONE, and any other
     * string is upper-cased onto the enum, so "iBeacon" gives IBEACON and "Generic_BLE" gives
     * GENERIC_BLE. A string that matches no constant fails valueOf and returns null.
     */
    @Nullable
    static ProximiioInput getInput(JSONObject inputJSON) {
        ProximiioBLEDeviceFilter deviceFilter = null;

        JSONObject dataJSON;
        String inputType;
        String departmentID;
        double[] location;
        ProximiioInput input = null;

        try {
            String[] generics = parseGeneric(inputJSON);
            inputType = tryGetString(inputJSON, "type");
            dataJSON = inputJSON.getJSONObject("data");
            location = tryGetLocation(dataJSON, ProximiioNetworkObject.ObjectType.INPUTS);
            if (inputType == null || generics == null || location == null) {
                return null;
            }
            departmentID = tryGetString(inputJSON, "department_id");
            ProximiioInput.InputType type;
            try {
                type = (inputType.equals("Eddystone Beacon") ? ProximiioInput.InputType.EDDYSTONE : ProximiioInput.InputType.valueOf(inputType.toUpperCase(Locale.ENGLISH)));
            } catch (IllegalArgumentException e) {
                return null;
            }

            // The beacon identifiers are read from the same "data" object as the marker, using the
            // keys putDeviceFilter writes.
            deviceFilter = jsonToDeviceFilter(dataJSON, type);
            Double height = tryGetDouble(dataJSON, "height");

            // Only CUSTOM inputs may lack a device filter; a beacon input with incomplete
            // identifiers is dropped, and the method returns null.
            if (deviceFilter != null || type == ProximiioInput.InputType.CUSTOM) {
                input = new ProximiioInput(generics[1], departmentID, generics[0], type, location[0], location[1], deviceFilter, height);
            }
        } catch (JSONException e) {
            return null;
        }

        return input;
    }

    /**
     * Parses a geofence. It needs an id, a name, a positive "radius" and a complete "area"; a
     * radius of 0 or a missing "area" yields null. The address prefers location.name and falls
     * back to "address".
     */
    @Nullable
    static ProximiioGeofence getGeofence(JSONObject geofenceJSON) {
        ProximiioGeofence geofence = null;

        String[] generics = parseGeneric(geofenceJSON);
        Double radius = tryGetDouble(geofenceJSON, "radius");
        double[] area = tryGetLocation(geofenceJSON, ProximiioNetworkObject.ObjectType.GEOFENCES);
        double[][] polygon = null;

        if (generics != null && radius != null && radius > 0 && area != null) {
            String address;
            try {
                // A missing "location", or a location without "name", throws and falls through to
                // the top-level address.
                address = geofenceJSON.getJSONObject("location").getString("name");
            } catch (JSONException e) {
                address = tryGetString(geofenceJSON, "address");
            }
            String departmentID = tryGetString(geofenceJSON, "department_id");

            // "metadata" takes precedence over "offlineOutput"
            JSONObject metadata = null;
            boolean hasMetadata = !geofenceJSON.isNull("metadata");
            boolean hasOfflineOutput = !geofenceJSON.isNull("offlineOutput");
            if (hasMetadata || hasOfflineOutput) {
                try {
                    // If the chosen key holds something other than an object, metadata stays null;
                    // there is no fallback to offlineOutput in that case.
                    metadata = geofenceJSON.getJSONObject(hasMetadata ? "metadata" : "offlineOutput");
                } catch (JSONException e) {
                }
            }

            if (!geofenceJSON.isNull("polygon")) {
                try {
                    JSONArray polygonArray = geofenceJSON.getJSONArray("polygon");
                    if (polygonArray != null) {
                        // Polygon points arrive as [lat, lng] arrays, matching what
                        // getGeofenceJSON writes. A malformed polygon is dropped, and the geofence
                        // is built with a null polygon.
                        polygon = jsonToCoordinates(polygonArray, true);
                    }
                } catch (JSONException e) {
                }
            }

            geofence = new ProximiioGeofence(
                    generics[1], generics[0], departmentID,
                    area[0], area[1], radius, polygon, address, null, null, metadata, null);
        }

        return geofence;
    }

    /**
     * Accepts only an application whose "type" is exactly "mobile", the value getApplicationJSON
     * writes. A missing "settings" object returns null, and a missing id or name also leaves the
     * result null.
     */
    @Nullable
    static ProximiioApplication getApplication(JSONObject applicationJSON)  {
        ProximiioApplication application = null;

        String applicationType = tryGetString(applicationJSON, "type");
        String applicationName = tryGetString(applicationJSON, "name");

        if (applicationType != null && applicationType.equals("mobile")) {
            String applicationID = tryGetString(applicationJSON, "id");

            JSONObject applicationSettings;
            try {
                applicationSettings = applicationJSON.getJSONObject("settings");
            } catch (JSONException e) {
                return null;
            }

            if (applicationName != null && applicationID != null && applicationSettings != null) {
                // The source toggles default to false. The settings below instead stay null when
                // absent, except the two enums, which fall back to their defaults.
                boolean eddystones = getBoolean(applicationSettings, "eddystone", false);
                boolean ibeacons = getBoolean(applicationSettings, "ibeacons", false);
                boolean nativeGeofences = getBoolean(applicationSettings, "gpsgeofences", false);

                Long nativeAccuracyValue = tryGetLong(applicationSettings, "nativeAccuracy");
                // A missing nativeAccuracy uses the integer code of DEFAULT_NATIVE_ACCURACY; the
                // long is narrowed to int before fromInt.
                ProximiioApplication.NativeAccuracy nativeAccuracy = ProximiioApplication.NativeAccuracy.fromInt((int) (nativeAccuracyValue != null ? nativeAccuracyValue : ProximiioApplication.DEFAULT_NATIVE_ACCURACY.toInt()));

                boolean indoorAtlas = getBoolean(applicationSettings, "indooratlas", false);
                String indoorAtlasKey = tryGetString(applicationSettings, "indooratlasapikey");
                String indoorAtlasSecret = tryGetString(applicationSettings, "indooratlasapikeysecret");
                if (indoorAtlasKey != null && indoorAtlasKey.isEmpty()) indoorAtlasKey = null;
                if (indoorAtlasSecret != null && indoorAtlasSecret.isEmpty()) indoorAtlasSecret = null;
                Boolean bluetoothTrilateration = tryGetBoolean(applicationSettings, "bleTrilateration");

                Boolean remoteMode = tryGetBoolean(applicationSettings, "remoteMode");

                Boolean isNetworkInterval = tryGetBoolean(applicationSettings, "isNetworkInterval");
                Long networkIntervalValue = tryGetLong(applicationSettings, "networkInterval");
                // Long values are narrowed to int with intValue, so an out-of-range value wraps
                // instead of failing.
                Integer networkInterval = networkIntervalValue != null ? networkIntervalValue.intValue() : null;

                Boolean geofencePositioning = tryGetBoolean(applicationSettings, "geofencePositioning");
                Long nativeActivationValue = tryGetLong(applicationSettings, "nativeActivation");
                Integer nativeActivationTime = nativeActivationValue != null ? nativeActivationValue.intValue() : null;

                Long accelerometerIntValue = tryGetLong(applicationSettings, "accelerometer");
                // Uses the same default rule as nativeAccuracy, falling back to
                // DEFAULT_ACCELEROMETER.
                ProximiioApplication.AccelerometerMode accelerometerMode = ProximiioApplication.AccelerometerMode.fromInt((int) (accelerometerIntValue != null ? accelerometerIntValue : ProximiioApplication.DEFAULT_ACCELEROMETER.toInt()));

                application = new ProximiioApplication(applicationID, applicationName, eddystones, ibeacons, indoorAtlas, indoorAtlasKey, indoorAtlasSecret, nativeGeofences, nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime, accelerometerMode);
            }
        }

        return application;
    }

    /**
     * Writes one JSON string per element, keeping the order.
     */
    static JSONArray stringArrayToJSON(String[] stringArray) {
        JSONArray jsonArray = new JSONArray();
        for (String item : stringArray) {
            jsonArray.put(item);
        }
        return jsonArray;
    }

    /**
     * Element order is kept. getString coerces non-string elements, so [1, "a"] gives {"1", "a"};
     * an element that cannot be read throws to the caller.
     */
    static String[] jsonToStringArray(JSONArray jsonArray) throws JSONException {
        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); ++i) {
            stringArray[i] = jsonArray.getString(i);
        }
        return stringArray;
    }

    /**
     * Each point becomes a nested numeric array, so {{59.1, 18.2}} gives [[59.1,18.2]]. org.json
     * rejects NaN and infinite numbers with JSONException, and in that case the whole result is
     * null.
     */
    @Nullable
    static JSONArray getCoordinateArrayJSON(double[][] coordinates) {
        try {
            JSONArray outputArray = new JSONArray();

            for (double[] point : coordinates) {
                JSONArray pointJSON = new JSONArray();

                for (double coordinate : point) {
                    pointJSON.put(coordinate);
                }

                outputArray.put(pointJSON);
            }
            return outputArray;
        } catch (JSONException e) {
            return null;
        }
    }

    // arrayCoordinates: points are [lat, lng] arrays instead of {"lat", "lng"} objects
    static double[][] jsonToCoordinates(JSONArray coordinateObjects, boolean arrayCoordinates) throws JSONException {
        // Only the first two values of each point are read. A point with fewer values, or an
        // element of the wrong shape, throws, and callers catch this to discard the list.
        double[][] coordinates = new double[coordinateObjects.length()][];
        for (int j = 0; j < coordinates.length; ++j) {
            coordinates[j] = new double[2];
            if (arrayCoordinates) {
                JSONArray latlon = coordinateObjects.getJSONArray(j);
                coordinates[j][0] = latlon.getDouble(0);
                coordinates[j][1] = latlon.getDouble(1);
            } else {
                JSONObject latlon = coordinateObjects.getJSONObject(j);
                coordinates[j][0] = latlon.getDouble("lat");
                coordinates[j][1] = latlon.getDouble("lng");
            }
        }
        return coordinates;
    }

    /**
     * Returns only the nested beacon data of an input, such as uuid, major and minor. The
     * top-level object that receives "type" and "data" is a scratch object and is discarded.
     */
    @Nullable
    static JSONObject getDeviceFilterJSON(ProximiioInput input) {
        JSONObject inputJSON = new JSONObject();
        JSONObject inputData = new JSONObject();

        try {
            putDeviceFilter(inputJSON, inputData, input);
            return inputData;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads the identifiers for one input type from an input's "data" object, using the keys
     * putDeviceFilter writes. Each beacon type needs all of its fields, or the result is null, and
     * CUSTOM or any other type also yields null. major, minor and txPower are narrowed from long
     * to int.
     */
    @Nullable
    static ProximiioBLEDeviceFilter jsonToDeviceFilter(JSONObject inputJSON, ProximiioInput.InputType type) {
        ProximiioBLEDeviceFilter inputFilter = null;

        switch (type) {
            case IBEACON:
                String uuid = tryGetString(inputJSON, "uuid");
                Long major = tryGetLong(inputJSON, "major");
                Long minor = tryGetLong(inputJSON, "minor");
                if (uuid != null && major != null && minor != null) {
                    inputFilter = new ProximiioBLEDeviceFilter(uuid, major.intValue(), minor.intValue());
                }
                break;
            case EDDYSTONE:
                String namespaceID = tryGetString(inputJSON, "namespaceid");
                String instanceID = tryGetString(inputJSON, "instanceid");
                if (namespaceID != null && instanceID != null) {
                    inputFilter = new ProximiioBLEDeviceFilter(namespaceID, instanceID);
                }
                break;
            case GENERIC_BLE:
                String mac = tryGetString(inputJSON, "mac");
                Long txPower = tryGetLong(inputJSON, "txPower");
                if (mac != null && txPower != null) {
                    inputFilter = new ProximiioBLEDeviceFilter(mac, txPower.intValue());
                }
                break;
        }

        return inputFilter;
    }

    /**
     * Writes the type string that getInput parses back and the matching identifiers into
     * inputData, then attaches inputData as "data". Without a device filter, only the type is
     * written.
     */
    private static void putDeviceFilter(JSONObject inputJSON, JSONObject inputData, ProximiioInput input) throws JSONException {
        switch (input.getInputType()) {
            case IBEACON:
                // Upper-cased, "iBeacon" becomes IBEACON, which getInput resolves with valueOf.
                // "Generic_BLE" and "Custom" round-trip the same way, while "Eddystone Beacon" has
                // its own check there.
                inputJSON.put("type", "iBeacon");
                ProximiioBLEDeviceFilter iBeaconDeviceFilter = input.getDeviceFilter();
                if (iBeaconDeviceFilter != null) {
                    inputData.put("uuid", iBeaconDeviceFilter.getUUID());
                    inputData.put("major", iBeaconDeviceFilter.getMajor());
                    inputData.put("minor", iBeaconDeviceFilter.getMinor());
                }
                break;
            case EDDYSTONE:
                inputJSON.put("type", "Eddystone Beacon");
                ProximiioBLEDeviceFilter eddystoneFilter = input.getDeviceFilter();
                if (eddystoneFilter != null) {
                    inputData.put("namespaceid", eddystoneFilter.getNamespace());
                    inputData.put("instanceid", eddystoneFilter.getInstanceID());
                }
                break;
            case GENERIC_BLE:
                inputJSON.put("type", "Generic_BLE");
                ProximiioBLEDeviceFilter genericFilter = input.getDeviceFilter();
                if (genericFilter != null) {
                    inputData.put("mac", genericFilter.getMAC());
                    inputData.put("txPower", genericFilter.getTxPower());
                }
                break;
            case CUSTOM:
                inputJSON.put("type", "Custom");
                break;
        }
        inputJSON.put("data", inputData);
    }

    /**
     * Appends every element of jsonArray to the end of concatArray, which is the one modified. On
     * a failure partway, the elements already copied remain.
     */
    static void concatJSONArrays(JSONArray jsonArray, JSONArray concatArray) {
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                concatArray.put(jsonArray.get(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException at concatJSONArrays!", e);
        }
    }

    /**
     * Copies every key of jsonObject into concatObject, overwriting any key both share. A failure
     * is logged and leaves the keys already copied in place.
     */
    static void concatJSONObjects(JSONObject jsonObject, JSONObject concatObject) {
        try {
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                concatObject.put(key, jsonObject.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException at concatJSONObjects! (" + jsonObject.toString() + ")", e);
        }
    }
}
