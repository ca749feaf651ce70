/*
 * Talks to a REST backend: it signs in with a token or with email and password, registers
 * accounts, and downloads places, floors, departments, inputs, geofences and applications into the
 * local database. It also pushes edits, deletes, visitor records, events, telemetry and positions.
 * Every request goes through the network manager, whose callbacks decode UTF-8 JSON and report to
 * the owning service. A full load opens a database transaction, requests each object type in turn
 * from the previous success callback, and closes the transaction after the last. Single-object
 * fetches run after a per-instance random delay unless the ID matches this instance's last edit.
 * destroy clears the service, after which callbacks stop reporting and storing.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances share mutable state across callbacks: loggedIn mirrors what was last pushed to the
 * manager, expectedID holds one ID at a time, and service is nulled by destroy.
 */
class ProximiioNetwork {
    static final String CONTENT_JSON = "application/json; charset=utf-8";
    private static final String TAG = "ProximiioNetwork";
    private static final int LIMIT_INT = 10000;
    /**
     * Appended to list URLs as "?limit=10000"; parseArrayResponse treats a response of exactly
     * LIMIT_INT items as a full page.
     */
    private static final String LIMIT = "?limit=" + Integer.toString(LIMIT_INT);
    private static final int REMOTE_MODE_LIMIT_INT = 2000;
    /**
     * Limit for the location-based package request, and the count from which a plain list load
     * logs a warning suggesting remote mode.
     */
    private static final String REMOTE_MODE_LIMIT = "?limit=" + Integer.toString(REMOTE_MODE_LIMIT_INT);
    private static final String SEARCH_LAT = "&search_latitude=";
    private static final String SEARCH_LON = "&search_longitude=";
    private static final double RADIUS = 1.0e6;
    /**
     * Double.toString(1.0e6) gives "1000000.0", so the suffix reads "&search_radius=1000000.0";
     * RADIUS is also the fallback extent passed to endTransaction when no parsed object yields a
     * distance.
     */
    private static final String SEARCH_RADIUS = "&search_radius=" + Double.toString(RADIUS);

    // The system properties prinedex.url and prinedex.authUrl point the SDK at another server.
    static final String URL = System.getProperty("prinedex.url", "https://api.prinedex.fi/core/");
    private static final String AUTH_URL = System.getProperty("prinedex.authUrl", "https://api.prinedex.fi/core_auth/");
    /**
     * Exclusive bound for Random.nextInt, so the delay in milliseconds falls in 0 to 29999.
     */
    private static final int MAX_RANDOM_DELAY = 30000;
    static final int RETRY_TIME = 30000;
    /**
     * Chosen once in the constructor, so every delayed single-object fetch from this instance
     * waits the same time.
     */
    private final int randomDelay;
    private final Context context;
    private final Handler handler;
    private final ProximiioNetworkManager networkManager;
    /**
     * Kept in step with the network manager's flag by setLoggedIn; read through isLoggedIn.
     */
    private boolean loggedIn;
    @Nullable
    private ProximiioApplication application;
    /**
     * Nulled by destroy; the callbacks that report or store check it first, so late responses
     * after destroy change nothing.
     */
    @Nullable ProximiioService service;
    private ProximiioDatabase proximiioDatabase;
    /**
     * ID of the object most recently sent by editItem. Only one is held, so a newer edit replaces
     * an older one; a null value matches no ID.
     */
    private String expectedID;

    /**
     * load and the parse methods use proximiioDatabase without a null check, so this must run
     * before them; the manager gets the same database.
     */
    void setDatabase(ProximiioDatabase database) {
        proximiioDatabase = database;
        networkManager.setDatabase(database);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so construction needs a thread with a
     * Looper, and delayed fetches later run on that thread.
     */
    ProximiioNetwork(@NonNull ProximiioService service, Context context) {
        this.service = service;
        this.context = context;
        this.handler = new Handler();
        this.networkManager = new ProximiioNetworkManager(context, this);
        this.randomDelay = new Random().nextInt(MAX_RANDOM_DELAY);
    }

    /**
     * Checks an existing token by requesting current_user with it. Without network it fails at
     * once with code 0, unless withSavedCopy allows working from saved data. A valid response
     * stores the token's default application if none is stored yet, then reports the organization
     * reference and bus token.
     */
    void auth(final String token, final boolean withSavedCopy) {
        if (!networkManager.isNetworkAvailable() && !withSavedCopy) {
            if (service != null) {
                service.loginFailed(0);
            }
            return;
        }

        // The header is set before queuing so the current_user request carries the token; any
        // failure removes it again.
        networkManager.setHeaders(token);

        networkManager.add(ProximiioNetworkManager.Operation.GET, URL + "current_user", null, null, "auth", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(byte[] data) {
                if (service != null) {
                    // Only the first successful auth stores an application ID; later ones leave
                    // the stored value. tokenApplicationSet is reported only when working from a
                    // saved copy.
                    if (ProximiioStorage.getTokenApplication(context) == null) {
                        try {
                            String response = new String(data, "UTF-8");
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject app = jsonObject.getJSONObject("application");
                                final String id = app.getString("id");
                                if (id != null) {
                                    ProximiioStorage.setTokenApplication(id, context);
                                    if (withSavedCopy) {
                                        service.tokenApplicationSet(id);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to get the default application for this token!", e);
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "Failed to get the default application for this token!", e);
                        }
                    }

                    // A null token array leaves the header set above untouched. The result is
                    // {organizationID, busToken}, or null when the organization object or either
                    // field is missing, which becomes loginFailed(-1).
                    String[] tokenArray = parseTokens(data, null);
                    if (tokenArray != null) {
                        // setLoggedIn(true) runs before loginSucceeded, so getID, and with it a
                        // possible visitor POST, is queued first.
                        setLoggedIn(true);
                        service.loginSucceeded(token, tokenArray[0], tokenArray[1]);
                    } else {
                        networkManager.removeHeaders();
                        setLoggedIn(false);
                        service.loginFailed(-1);
                    }
                }
            }

            @Override
            boolean onFailure(int statusCode, byte[] error) {
                networkManager.removeHeaders();
                setLoggedIn(false);
                // Status 0 with a saved copy returns without loginFailed, so the caller can keep
                // using saved data; the headers are cleared in either case.
                if (statusCode == 0 && withSavedCopy) {
                    return true;
                }
                if (service != null) {
                    service.loginFailed(statusCode);
                }
                return false;
            }
        }, true);
    }

    /**
     * Posts email and password to the login endpoint. Unlike auth, the header is set only on
     * success, inside parseTokens from the response's token field, and a failure does not remove
     * headers.
     */
    void login(final String user, final String password, final boolean withSavedCopy) {
        if (!networkManager.isNetworkAvailable() && !withSavedCopy) {
            if (service != null) {
                service.loginFailed(0);
            }
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", user);
            jsonObject.put("password", password);

            networkManager.add(ProximiioNetworkManager.Operation.POST, AUTH_URL + "login", getStringEntityFromJSON(jsonObject.toString()), CONTENT_JSON, "login", new ProximiioNetworkManager.Callback() {
                @Override
                void onSuccess(byte[] data) {
                    if (service != null) {
                        // One-element out array: parseTokens writes the session token into
                        // token[0] and installs it as the header before loginSucceeded receives
                        // it.
                        String[] token = new String[1];
                        String[] tokenArray = parseTokens(data, token);
                        if (tokenArray != null) {
                            setLoggedIn(true);
                            service.loginSucceeded(token[0], user, password, tokenArray[0], tokenArray[1]);
                        } else {
                            setLoggedIn(false);
                            service.loginFailed(-1);
                        }
                    }
                }

                @Override
                boolean onFailure(int statusCode, byte[] error) {
                    setLoggedIn(false);
                    if (statusCode == 0 && withSavedCopy) {
                        return true;
                    }
                    if (service != null) {
                        service.loginFailed(statusCode);
                    }
                    return false;
                }
            }, true);
        } catch (JSONException e) {
            // Only JSONObject.put can throw here; it is reported as loginFailed(0), the same code
            // used for no network.
            Log.e(TAG, "JSONException!", e);
            if (service != null) {
                service.loginFailed(0);
            }
        }
    }

    /**
     * Every change is also pushed to the network manager. Logging in calls getID, which POSTs a
     * visitor record whenever storage has just made a new ID.
     */
    private void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        networkManager.setLoggedIn(loggedIn);
        if (loggedIn) {
            getID();
        }
    }

    /**
     * Posts the sign-up fields as JSON when network is available; otherwise it reports
     * NETWORK_ERROR without sending a request. The error body is read as JSON, and its numeric
     * code is mapped to a RegistrationError.
     */
    void register(String email, String password, String firstName, String lastName, String company, String country, String background) {
        if (networkManager.isNetworkAvailable()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email", email);
                jsonObject.put("password", password);
                jsonObject.put("first_name", firstName);
                jsonObject.put("last_name", lastName);
                jsonObject.put("company", company);
                jsonObject.put("country", country);
                jsonObject.put("background", background);

                networkManager.add(ProximiioNetworkManager.Operation.POST, AUTH_URL + "registration", getStringEntityFromJSON(jsonObject.toString()), CONTENT_JSON, "register", new ProximiioNetworkManager.Callback() {
                    @Override
                    void onSuccess(byte[] data) {
                        if (service != null) {
                            service.registrationSucceeded();
                        }
                    }

                    @Override
                    boolean onFailure(int statusCode, byte[] error) {
                        // A null error body makes new String throw NullPointerException, and a
                        // body without code throws JSONException; both end as UNKNOWN_ERROR. For
                        // example, {"code":1012} becomes EMAIL_ALREADY_REGISTERED, and any
                        // unlisted code becomes UNKNOWN_ERROR.
                        if (service != null) {
                            try {
                                String errorString = new String(error, "UTF-8");
                                JSONObject jsonObject = new JSONObject(errorString);
                                int code = jsonObject.getInt("code");
                                switch (code) {
                                    case 0:
                                        service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
                                        break;
                                    case 1000:
                                        service.registrationFailed(ProximiioListener.RegistrationError.ORGANIZATION_ALREADY_REGISTERED);
                                        break;
                                    case 1011:
                                        service.registrationFailed(ProximiioListener.RegistrationError.INVALID_EMAIL);
                                        break;
                                    case 1012:
                                        service.registrationFailed(ProximiioListener.RegistrationError.EMAIL_ALREADY_REGISTERED);
                                        break;
                                    default:
                                        service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                        break;
                                }
                            } catch (JSONException | NullPointerException e) {
                                service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                Log.e(TAG, "UnsupportedEncodingException in register fail!", e);
                            }
                        }
                        return false;
                    }
                }, true);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException!", e);
                if (service != null) {
                    service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                }
            }
            return;
        }
        if (service != null) {
            service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
        }
    }

    @Nullable
    private String[] parseTokens(byte[] data, @Nullable String[] token) {
        if (service != null) {
            try {
                String response = new String(data, "UTF-8");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject org = jsonObject.getJSONObject("organization");
                    final String busToken = org.getString("proximiioBusToken");
                    final String organizationID = org.getString("proximiioBusRef");

                    if (token != null) {
                        token[0] = jsonObject.getString("token");
                        networkManager.setHeaders(token[0]);
                    }

                    return new String[]{organizationID, busToken};
                } catch (JSONException e) {
                    // The response may carry tokens, so it is not logged
                    Log.e(TAG, "JSONException while parsing tokens!", e);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException!", e);
            }
        }
        return null;
    }

    void load() {
        // The transaction stays open across the whole chain of list requests and is closed only by
        // the GEOFENCES step of getAll; the chain starts at PLACES with hadData false.
        proximiioDatabase.beginTransaction();
        getAll(ProximiioNetworkObject.ObjectType.PLACES, false);
    }

    void load(double latitude, double longitude) {
        // The transaction is closed by the single package response, which passes the position and
        // the covered distance to endTransaction.
        proximiioDatabase.beginTransaction();
        getAll(latitude, longitude);
    }

    /**
     * Fetches up to LIMIT_INT applications and stores each as CREATE; a body that is not a JSON
     * array is logged and nothing is reported.
     */
    void getApplications() {
        networkManager.add(ProximiioNetworkManager.Operation.GET, URL + "applications" + LIMIT, "get applications", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(byte[] data) {
                if (service != null) {
                    try {
                        String response = new String(data, "UTF-8");
                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            parseApplicationsArray(jsonArray);
                            // applicationsLoaded comes only after every entry has been tried,
                            // including ones skipped as invalid.
                            service.applicationsLoaded();
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + response + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                }
            }

            @Override
            boolean onFailure(int statusCode, byte[] error) {
                if (service != null) {
                    // A 401 or 403 marks the session lost: loggedIn goes false here and in the
                    // manager, and the service is told through unAuthorized.
                    if (statusCode == 403 || statusCode == 401) {
                        setLoggedIn(false);
                        service.unAuthorized();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Fetches one application and stores it with the given request kind. It then calls
     * firebase.updateLastEventDate even when parsing failed, but only while the service exists.
     */
    void getApplication(final String id, final ProximiioFirebase.Request request, final Map<String, Object> timestamp, final ProximiioFirebase firebase) {
        final Runnable runnable = () -> networkManager.add(ProximiioNetworkManager.Operation.GET, URL + "applications/" + id, "get application", new ProximiioNetworkManager.Callback() {
            @Override
            public void onSuccess(byte[] data) {
                if (service != null) {
                    try {
                        String response = new String(data, "UTF-8");
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response);
                            parseApplication(jsonObject, request);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + response + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                    firebase.updateLastEventDate(timestamp);
                }
            }

            @Override
            public boolean onFailure(int statusCode, byte[] error) {
                return true;
            }
        });

        // An ID equal to this instance's last edit is fetched at once, and the match is consumed.
        // Any other ID waits randomDelay ms on the handler, and destroy drops such pending
        // runnables.
        if (id.equals(expectedID)) {
            expectedID = null;
            runnable.run();
        } else {
            handler.postDelayed(runnable, randomDelay);
        }
    }

    /**
     * Location-based load: one package request returns every type keyed by its name. Each array is
     * parsed with distances from the given point, and the largest distance over all types becomes
     * the extent handed to endTransaction.
     */
    private void getAll(final double latitude, final double longitude) {
        // Example: latitude 60.17 and longitude 24.94 give URL +
        // "package?limit=2000&search_latitude=60.17&search_longitude=24.94&search_radius=1000000.0".
        networkManager.add(ProximiioNetworkManager.Operation.GET, URL + "package" + REMOTE_MODE_LIMIT + SEARCH_LAT + latitude + SEARCH_LON + longitude + SEARCH_RADIUS, "get all (geo, " + latitude + ", " + longitude + ")", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(byte[] data) {
                if (service != null) {
                    try {
                        String response = new String(data, "UTF-8");
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            double maxDistance = -1;

                            for (ProximiioNetworkObject.ObjectType type : ProximiioNetworkObject.ObjectType.values()) {
                                try {
                                    // Keys are the enum names lowercased, so PLACES reads
                                    // "places". A missing key logs a warning and skips only that
                                    // type; floors and departments give -1 because they carry no
                                    // distance.
                                    final double distance = parseArrayResponse(jsonObject.getJSONArray(type.toString().toLowerCase(Locale.ENGLISH)), type, latitude, longitude, true);
                                    if (distance > maxDistance) {
                                        maxDistance = distance;
                                    }
                                } catch (JSONException e) {
                                    Log.w(TAG, "JSONException! (" + response + ")", e);
                                }
                            }

                            // Example: places at 120 m and a geofence at 850 m give 850. If no
                            // type yields a distance, for instance when all arrays are empty,
                            // maxDistance stays -1 and RADIUS is used.
                            proximiioDatabase.endTransaction(latitude, longitude, maxDistance == -1 ? RADIUS : maxDistance, context);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + response + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                }
            }

            @Override
            boolean onFailure(int statusCode, byte[] error) {
                if (service != null) {
                    if (statusCode == 403 || statusCode == 401) {
                        setLoggedIn(false);
                        service.unAuthorized();
                    }
                }
                return true;
            }
        });
    }

    /**
     * One step of the full load: fetches every object of one type, then requests the next type
     * from its success callback, giving the fixed order PLACES, FLOORS, DEPARTMENTS, INPUTS,
     * GEOFENCES. hadData carries forward whether any earlier step came back full.
     */
    private void getAll(final ProximiioNetworkObject.ObjectType type, final boolean hadData) {
        networkManager.add(ProximiioNetworkManager.Operation.GET, URL + type.toString().toLowerCase(Locale.ENGLISH) + LIMIT, "get all (" + type.toString().toLowerCase(Locale.ENGLISH) + ")", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(byte[] data) {
                if (service != null) {
                    try {
                        String response = new String(data, "UTF-8");
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // Without coordinates, parseArrayResponse returns 1 only for exactly
                            // LIMIT_INT items and -1 otherwise, so less marks a full page.
                            // Example: 10000 places make less true, and every later step and
                            // endTransaction receive true.
                            boolean less = parseArrayResponse(jsonArray, type, 0, 0, false) > 0;

                            switch (type) {
                                case PLACES:
                                    // Each step reports its type as loaded before queuing the next
                                    // request.
                                    service.placesLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.FLOORS, less || hadData);
                                    break;
                                case FLOORS:
                                    service.floorsLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.DEPARTMENTS, less || hadData);
                                    break;
                                case DEPARTMENTS:
                                    service.departmentsLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.INPUTS, less || hadData);
                                    break;
                                case INPUTS:
                                    service.inputsLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.GEOFENCES, less || hadData);
                                    break;
                                case GEOFENCES:
                                    service.geofencesLoaded();
                                    // The last step closes the transaction opened by load, passing
                                    // whether any step returned a full page.
                                    proximiioDatabase.endTransaction(context, less || hadData);
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + response + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                }
            }

            @Override
            boolean onFailure(int statusCode, byte[] error) {
                if (service != null) {
                    if (statusCode == 403 || statusCode == 401) {
                        setLoggedIn(false);
                        service.unAuthorized();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Uses the same immediate-or-delayed scheme as getApplication for one object at URL + type +
     * "/" + id. The object is parsed without coordinates, so no distance is used.
     */
    void getSingle(final String id, final ProximiioNetworkObject.ObjectType type, final ProximiioFirebase.Request request, final Map<String, Object> timestamp, final ProximiioFirebase firebase) {
        final Runnable runnable = () -> networkManager.add(ProximiioNetworkManager.Operation.GET, URL + type.toString().toLowerCase(Locale.ENGLISH) + "/" + id, "get single (" + type.toString().toLowerCase(Locale.ENGLISH) + ")", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(byte[] data) {
                if (service != null) {
                    try {
                        String response = new String(data, "UTF-8");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            parseObjectResponse(jsonObject, type, request, 0, 0, false);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + response + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                    firebase.updateLastEventDate(timestamp);
                }
            }

            @Override
            boolean onFailure(int statusCode, byte[] error) {
                return true;
            }
        });

        if (id.equals(expectedID)) {
            expectedID = null;
            runnable.run();
        } else {
            handler.postDelayed(runnable, randomDelay);
        }
    }

    /**
     * Shuts down the manager and removes every pending handler runnable (a null token matches
     * all). It then drops service so that responses still in flight report and store nothing.
     */
    void destroy(boolean aborted) {
        networkManager.destroy(aborted);
        handler.removeCallbacksAndMessages(null);
        service = null;
    }

    /**
     * True when the manager reports no network.
     */
    boolean getNeedsNetwork() {
        return !networkManager.isNetworkAvailable();
    }

    boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Dispatches by type to the parser that stores the object. Only places, inputs and geofences
     * can return a distance in metres, and only when withCoordinates is set; every other path
     * returns -1.
     */
    final double parseObjectResponse(JSONObject jsonObject, ProximiioNetworkObject.ObjectType type, ProximiioFirebase.Request request, double latitude, double longitude, boolean withCoordinates) {
        switch (type) {
            case PLACES:
                return parsePlace(jsonObject, request, latitude, longitude, withCoordinates);
            case FLOORS:
                parseFloor(jsonObject, request);
                break;
            case DEPARTMENTS:
                parseDepartment(jsonObject, request);
                break;
            case INPUTS:
                return parseInput(jsonObject, request, latitude, longitude, withCoordinates);
            case GEOFENCES:
                return parseGeofence(jsonObject, request, latitude, longitude, withCoordinates);
        }
        return -1;
    }

    /**
     * Each entry is stored as CREATE; a bad entry is logged and skipped, so the remaining entries
     * are still stored.
     */
    private void parseApplicationsArray(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    parseApplication(jsonObject, ProximiioFirebase.Request.CREATE);
                } else {
                    Log.e(TAG, "Null reference in application array!");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException in application array! (" + jsonArray.toString() + ")");
            }
        }
    }

    /**
     * Stores every object in the array as CREATE. With coordinates it returns the largest distance
     * from the point, or -1 if none. Without coordinates it returns 1 when the length equals
     * LIMIT_INT and -1 otherwise.
     */
    private double parseArrayResponse(JSONArray jsonArray, ProximiioNetworkObject.ObjectType type, double latitude, double longitude, boolean withCoordinates) {
        double maxDistance = -1;

        if (!withCoordinates) {
            if (jsonArray.length() == LIMIT_INT) {
                maxDistance = 1;
            } else if (jsonArray.length() >= REMOTE_MODE_LIMIT_INT) {
                // Example: 2500 floors log this warning, while exactly 10000 do not, since that
                // case sets the full-page marker instead.
                Log.w(TAG, jsonArray.length() + " " + String.valueOf(type).toLowerCase() + " (over " + REMOTE_MODE_LIMIT_INT + "), highly recommended to use remote mode!");
            }
        }

        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    final double distance = parseObjectResponse(jsonObject, type, ProximiioFirebase.Request.CREATE, latitude, longitude, withCoordinates);
                    if (withCoordinates && distance > maxDistance) {
                        maxDistance = distance;
                    }
                } else {
                    Log.e(TAG, "Null reference in database!");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException with " + type.toString() + " (" + jsonArray.toString() + ")");
            }
        }

        return maxDistance;
    }

    /**
     * Creates and updates reach the database only while the service exists, and an object the
     * helper cannot build is logged. Request kinds other than CREATE and UPDATE store nothing.
     */
    final void parseApplication(JSONObject jsonObject, ProximiioFirebase.Request request) {
        final ProximiioApplication application = ProximiioJSONHelper.getApplication(jsonObject);
        if (application != null) {
            if (service != null) {
                switch (request) {
                    case CREATE:
                        proximiioDatabase.addApplication(application);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateApplication(application);
                        break;
                }
            }
        } else {
            Log.e(TAG, "Invalid application! (" + jsonObject.toString() + ")");
        }
    }

    /**
     * Stores the place by request kind, then, if asked, returns the distance from the search point
     * to the place's coordinates. The distance is computed even after destroy, since only the
     * storing step checks service.
     */
    private double parsePlace(JSONObject jsonObject, ProximiioFirebase.Request request, double latitude, double longitude, boolean withCoordinates) {
        final ProximiioPlace place = ProximiioJSONHelper.getPlace(jsonObject);
        if (place != null) {
            if (service != null) {
                switch (request) {
                    case CREATE:
                        proximiioDatabase.addPlace(place);
                        break;
                    case UPDATE:
                        proximiioDatabase.updatePlace(place);
                        break;
                }
            }
            if (withCoordinates) {
                return getDistance(latitude, longitude, place.getLat(), place.getLon());
            }
        } else {
            Log.e(TAG, "Not a valid place! (" + jsonObject.toString() + ")");
        }
        return -1;
    }

    /**
     * Floors carry no coordinates in this flow, so nothing is returned and the caller sees -1.
     */
    private void parseFloor(JSONObject jsonObject, ProximiioFirebase.Request request) {
        final ProximiioFloor floor = ProximiioJSONHelper.getFloor(jsonObject);
        if (floor != null) {
            if (service != null) {
                switch (request) {
                    case CREATE:
                        proximiioDatabase.addFloor(floor);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateFloor(floor);
                        break;
                }
            }
        } else {
            Log.e(TAG, "Not a valid floor! (" + jsonObject.toString() + ")");
        }
    }

    private void parseDepartment(JSONObject jsonObject, ProximiioFirebase.Request request) {
        final ProximiioDepartment department = ProximiioJSONHelper.getDepartment(jsonObject);
        if (department != null) {
            if (service != null) {
                switch (request) {
                    case CREATE:
                        proximiioDatabase.addDepartment(department);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateDepartment(department);
                        break;
                }
            }
        } else {
            Log.e(TAG, "Not a valid department! (" + jsonObject.toString() + ")");
        }
    }

    /**
     * Same pattern as parsePlace for inputs; calculateDistance plays the part of withCoordinates.
     */
    private double parseInput(JSONObject jsonObject, ProximiioFirebase.Request request, double latitude, double longitude, boolean calculateDistance) {
        final ProximiioInput input = ProximiioJSONHelper.getInput(jsonObject);
        if (input != null) {
            if (service != null) {
                switch (request) {
                    case CREATE:
                        proximiioDatabase.addInput(input);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateInput(input);
                        break;
                }
            }
            if (calculateDistance) {
                return getDistance(latitude, longitude, input.getLat(), input.getLon());
            }
        } else {
            Log.e(TAG, "Not a valid input! (" + jsonObject.toString() + ")");
        }
        return -1;
    }

    /**
     * Same pattern again, using the geofence's own latitude and longitude for the distance.
     */
    private double parseGeofence(JSONObject jsonObject, ProximiioFirebase.Request request, double latitude, double longitude, boolean calculateDistance) {
        final ProximiioGeofence geofence = ProximiioJSONHelper.getGeofence(jsonObject);
        if (geofence != null) {
            if (service != null) {
                switch (request) {
                    case CREATE:
                        proximiioDatabase.addGeofence(geofence);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateGeofence(geofence);
                        break;
                }
            }
            if (calculateDistance) {
                return getDistance(latitude, longitude, geofence.getLat(), geofence.getLon());
            }
        } else {
            Log.e(TAG, "Not a valid geofence! (" + jsonObject.toString() + ")");
        }
        return -1;
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0]; the float is widened
     * to double.
     */
    private double getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    /**
     * Builds the parent ID chain for an event, one level per entry of the geofence's parent array.
     * The geofence's own parents are used while known. Where one is missing, the input's chain can
     * take over; otherwise the last known parent ID is written and the rest of the array stays
     * null.
     */
    static String[] getParentIDs(ProximiioGeofence geofence, @Nullable ProximiioInput input) {
        ProximiioNetworkObject[] parents = geofence.getParents(ProximiioNetworkObject.MAX_PARENTS);
        ProximiioNetworkObject[] inputParents = input != null ? input.getParents(ProximiioNetworkObject.MAX_PARENTS) : null;
        // Entries after an early return stay null, so callers get a partly filled array.
        String[] ids = new String[parents.length];

        boolean isInput = false;
        // Chain used to resolve the last known parent; switches to the input's chain once it takes over
        ProximiioNetworkObject lastObject = geofence;
        ProximiioNetworkObject[] lastParents = parents;

        for (int i = 0; i < parents.length; ++i) {
            String inputId = inputParents != null ? tryGetID(inputParents[i]) : null;
            String geofenceId = tryGetID(parents[i]);

            if (geofenceId == null) {
                if (inputId != null) {
                    // The input chain is adopted outright at level 0, or at a later level only if
                    // its ID equals the parent ID held by the previous geofence parent; a later
                    // switch is logged. Example: geofence parents [D, null] and input parents [D2,
                    // F]; at level 1, F is used only if D.getParentID() equals F.
                    if (i == 0 || (!isInput && inputId.equals(getLastKnownParentID(i, parents, geofence)))) {
                        if (i != 0) {
                            Log.w(TAG, "Event detected inconsistent missing references!");
                        }
                        isInput = true;
                        lastObject = input;
                        lastParents = inputParents;
                    }
                    // Once switched, every further missing geofence level is filled from the input
                    // chain.
                    if (isInput) {
                        ids[i] = inputId;
                        continue;
                    }
                }
                // With no usable input ID, this writes the ID that the previous level references,
                // even though that object is not loaded, and then stops. In the example above, a
                // mismatch gives [D, D.getParentID()].
                ids[i] = getLastKnownParentID(i, lastParents, lastObject);
                return ids;
            }
            ids[i] = geofenceId;
        }
        return ids;
    }

    @Nullable
    private static String tryGetID(ProximiioNetworkObject networkObject) {
        if (networkObject != null) {
            return networkObject.getID();
        }
        return null;
    }

    /**
     * The missing parent at level i is named by the object one level below it, parents[i - 1]; at
     * level 0 it is named by the object itself.
     */
    @Nullable
    private static String getLastKnownParentID(int i, ProximiioNetworkObject[] parents, ProximiioNetworkObject object) {
        if (i > 0) {
            return parents[i - 1].getParentID();
        }
        return object.getParentID();
    }

    /**
     * Posts a visitor record built from the ID and context; nothing is sent when the helper
     * returns null.
     */
    void createUser(String id) {
        JSONObject user = ProximiioJSONHelper.getUserJSON(id, context);

        if (user != null) {
            networkManager.add(ProximiioNetworkManager.Operation.POST, URL + "visitors", getStringEntityFromJSON(user.toString()), CONTENT_JSON, "create user", user.toString());
        }
    }

    /**
     * Types map to endpoints by lowercased enum name, so GEOFENCES deletes URL + "geofences/" +
     * id.
     */
    void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        deleteItem(id, type.toString().toLowerCase(Locale.ENGLISH));
    }

    void deleteApplication(String id) {
        deleteItem(id, "applications");
    }

    /**
     * No callback is given, so the outcome is not reported to the service.
     */
    private void deleteItem(String id, String type) {
        networkManager.add(ProximiioNetworkManager.Operation.DELETE, URL + type + "/" + id, "delete to " + type, null);
    }

    /**
     * Serializes the object according to its type and hands it to editItem under the lowercased
     * type name; a type not listed here sends nothing.
     */
    void editNetworkObject(ProximiioNetworkObject networkObject) {
        final String type = networkObject.getType().toString().toLowerCase(Locale.ENGLISH);
        JSONObject object;

        switch (networkObject.getType()) {
            case PLACES:
                object = ProximiioJSONHelper.getPlaceJSON((ProximiioPlace) networkObject);
                break;
            case FLOORS:
                object = ProximiioJSONHelper.getFloorJSON((ProximiioFloor) networkObject);
                break;
            case DEPARTMENTS:
                object = ProximiioJSONHelper.getDepartmentJSON((ProximiioDepartment) networkObject);
                break;
            case INPUTS:
                object = ProximiioJSONHelper.getInputJSON((ProximiioInput) networkObject);
                break;
            case GEOFENCES:
                object = ProximiioJSONHelper.getGeofenceJSON((ProximiioGeofence) networkObject);
                break;
            default:
                return;
        }

        editItem(object, type, networkObject.getID());
    }

    void editApplication(ProximiioApplication application) {
        editItem(ProximiioJSONHelper.getApplicationJSON(application), "applications", application.getID());
    }

    /**
     * With an ID, the object is PUT and the ID is recorded in expectedID before the request is
     * queued. Without one, it is POSTed, and expectedID comes from the response's id once that
     * arrives. The next single fetch for that ID then skips the random delay. A null item sends
     * nothing.
     */
    private void editItem(@Nullable JSONObject item, String type, @Nullable String id) {
        if (item != null) {
            if (id != null) {
                expectedID = id;
                networkManager.add(ProximiioNetworkManager.Operation.PUT, URL + type + "/" + id, getStringEntityFromJSON(item.toString()), CONTENT_JSON, "put to " + type);
            } else {
                networkManager.add(ProximiioNetworkManager.Operation.POST, URL + type, getStringEntityFromJSON(item.toString()), CONTENT_JSON, "post to " + type, new ProximiioNetworkManager.Callback() {
                    @Override
                    void onSuccess(byte[] data) {
                        try {
                            String response = new String(data, "UTF-8");
                            JSONObject jsonObject = new JSONObject(response);
                            // isNull is also true for a missing key, so a response without an id
                            // leaves expectedID unchanged.
                            if (!jsonObject.isNull("id")) {
                                expectedID = jsonObject.getString("id");
                            }
                        } catch (UnsupportedEncodingException | JSONException e) {
                            // Without a readable ID there is nothing to remember
                        }
                    }

                    @Override
                    boolean onFailure(int statusCode, byte[] error) {
                        return true;
                    }
                });
            }
        }
    }

    /**
     * When an application is set and isNetworkInterval is true, the event goes to the manager's
     * addEvent; otherwise it is POSTed to events straight away.
     */
    void geofenceEvent(JSONObject event) {
        if (application != null && application.isNetworkInterval()) {
            networkManager.addEvent(event);
        } else {
            networkManager.add(ProximiioNetworkManager.Operation.POST, URL + "events", getStringEntityFromJSON(event.toString()), CONTENT_JSON, "post event", event.toString());
        }
    }

    /**
     * getID runs for each telemetry record and may POST a visitor first if storage creates a new
     * ID. An Eddystone without a linked input sends nothing.
     */
    void telemetry(ProximiioEddystone eddystone) {
        final ProximiioInput input = eddystone.getInput();
        if (input != null) {
            JSONObject telemetry = ProximiioJSONHelper.getTelemetryJSON(eddystone, input, getID());
            if (telemetry != null) {
                networkManager.addTelemetry(telemetry);
            }
        } else {
            Log.e(TAG, "Registered Eddystone got deleted before telemetry???");
        }
    }

    /**
     * Builds one position record carrying the visitor ID and passes it to addPosition; a null
     * record from the helper is dropped.
     */
    void setPosition(double latitude, double longitude, double accuracy, ProximiioGeofence.EventType eventType, @Nullable ProximiioFloor floor, @Nullable ProximiioDepartment department, @Nullable Set<ProximiioBLEDevice> devices, @Nullable String traceID, @Nullable Float movementDistance, @Nullable Float movementTotalDistance, @Nullable Long movementFrom, @Nullable Long movementTill) {
        JSONObject position = ProximiioJSONHelper.getPositionJSON(latitude, longitude, accuracy, eventType, floor, department, devices, traceID, movementDistance, movementTotalDistance, movementFrom, movementTill, getID());

        if (position != null) {
            networkManager.addPosition(position);
        }
    }

    /**
     * Kept here for geofenceEvent and also passed to the manager; a null application makes events
     * post immediately.
     */
    void setApplication(@Nullable ProximiioApplication application) {
        this.application = application;
        networkManager.setApplication(application);
    }

    /**
     * Encodes the JSON text as UTF-8; the content type is passed separately as CONTENT_JSON on
     * each request.
     */
    static StringEntity getStringEntityFromJSON(String json) {
        return new StringEntity(json, "UTF-8");
    }

    /**
     * ProximiioStorage.getID reports through the one-element array whether it just made a new ID.
     * When it has, the visitor is created on the server before the ID is returned, so every caller
     * of getID can trigger that POST.
     */
    String getID() {
        boolean[] newID = {false};
        String id = ProximiioStorage.getID(context, newID);
        if (newID[0]) {
            createUser(id);
        }
        return id;
    }
}
