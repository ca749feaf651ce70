/*
 * Runs as an Android service that holds the login state, the chosen application and a linked place
 * → floor → department → input/geofence hierarchy. It merges positions from beacon scans, native
 * location, an indoor positioning component and custom input into one reported position. Data
 * objects arrive through addNetworkObject, updateNetworkObject and deleteNetworkObject, which link
 * each object to its parent by type and keep floor-plan lookups current. Position sources call
 * positionUpdate, directly or through evaluateDevices for beacon scans; it filters the position,
 * checks geofences, syncs it to the network and broadcasts it through api.api. Login runs through
 * loginWithExisting or loginSucceeded and then initDatabase, and initStatus advances through the
 * loading callbacks until itemsLoaded replays any position held back while loading. Deferred work
 * runs on one Handler, and destroy cancels it before tearing the components down.
 */
package io.prinedex.proximiiolibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximiioService extends Service {
    static final String VERSION = "2.7.6";
    private static final int SDK_NOTIFICATION_ID = 111;
    private static final String SDK_CHANNEL_ID = "ProximiioService";
    private static final int SDK_INTENT_ID = 112;
    private static final String TAG = "ProximiioService";
    /**
     * A newly scanned device replaces currentDevice only if its distance times this factor is
     * still shorter than the current device's distance; for example, a 2 m challenger on the same
     * floor scores 2.8, which beats a current device at 3 m.
     */
    private static final float NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER = 1.4f;
    /**
     * Stronger handicap for a challenger whose input is on another floor, so that a floor switch
     * needs clearer evidence: the same 2 m challenger scores 4.0 and does not beat a current
     * device at 3 m.
     */
    private static final float FLOOR_CHANGE_CHALLENGER_ACCURACY_MULTIPLIER = 2.0f;
    /**
     * A position is synced to the network only after it moves at least max(accuracy × 0.5, 1 m)
     * from the last synced point; at 10 m accuracy that is 5 m.
     */
    private static final float ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER = 0.5f;
    private static final float MIN_CLOUD_UPDATE_TRIGGER = 1.0f;
    /**
     * Movement in metres that always triggers a sync for INDOORATLAS positions, whatever their
     * accuracy.
     */
    private static final float INDOORATLAS_CLOUD_UPDATE_TRIGGER = 1.0f;
    /**
     * The reported accuracy of a trilaterated position is the current device's distance times this
     * factor, so 3 m becomes 3.3 m.
     */
    private static final float TRILATERATION_ACCURACY_MULTIPLIER = 1.1f;
    private static final float DEFAULT_INDOORATLAS_ACCURACY = 2.0f;
    /**
     * Minimum number of seconds between network syncs of NATIVE positions; other position types
     * are not throttled by time.
     */
    private static final int NATIVE_POSITION_UPDATE_TIME = 30;
    /**
     * Minimum search radius in metres, used both for the nearest place and for deciding whether a
     * beacon input is close enough to need scanning; the radius is max(2 × accuracy, this value).
     */
    private static final float POWER_SAVE_TRIGGER_DISTANCE = 250.0f;
    /**
     * NATIVE fixes whose accuracy is at or above this many metres are dropped once a native fix
     * has been accepted, unless NATIVE_BAD_ACCURACY_IGNORE_TIME seconds have passed since the last
     * accepted one.
     */
    private static final float NATIVE_BAD_ACCURACY = 50.0f;
    private static final int NATIVE_BAD_ACCURACY_IGNORE_TIME = 90;
    /**
     * For this many seconds after a CUSTOM position, positionUpdate drops every other position
     * type.
     */
    private static final int CUSTOM_POSITION_DURATION = 10;
    /**
     * Speed caps in metres per second for beacon positions: MIN applies while the device is still
     * and MAX while it moves. A jump faster than the cap is shortened to the distance the cap
     * allows.
     */
    private static final double BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED = 0.1d;
    private static final double BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED = 1.5d;
    /**
     * Seconds over which the speed cap moves linearly from one cap to the other after the
     * accelerometer reports a still/moving change.
     */
    private static final double BLUETOOTH_POSITION_FILTER_RAMP_TIME = 5.0d;
    private final Binder binder = new Binder();
    /**
     * Set when a position arrives before initStatus reaches DONE; itemsLoaded then replays the
     * stored lastLat/lastLon/lastAccuracy/lastType once.
     */
    private boolean updatePositionWhenLoaded;
    /**
     * tempLocationing is true while a remote-mode application waits for its first native fix,
     * which is used only to ask the network to load data around it. firstApplication stops that
     * first-load step from running again.
     */
    private boolean registering, loggingIn, loggedIn, loggedInOffline, tempLocationing, firstApplication;
    /**
     * Metres reported by the accelerometer since the last network sync; it is sent once with the
     * next sync and then reset to 0.
     */
    private float distance;
    private boolean foreground;
    @Nullable
    private ProximiioDepartment positioningDepartment;
    /**
     * Last beacon position after speed filtering; 0/0 means there is none, which turns the speed
     * filter off for the next beacon position.
     */
    private double lastDeviceLat, lastDeviceLon;
    private boolean deviceStill;
    private ProximiioLocationPermissions.LocationCallback tempNativePermissions;
    /**
     * All timers hold System.nanoTime values. distanceFrom and distanceTill hold the start and end
     * stamps of the accumulated accelerometer distance.
     */
    private long deviceStillChangeTimer, bluetoothPositionTimer, distanceTill, distanceFrom, nativePositionUpdateTimer, nativeBadAccuracyTimer, customPositionTimer;
    /**
     * lastSynced* describe the last position sent to the network; their initial 0 values make the
     * first position far enough away to be synced.
     */
    private double lastAccuracy, lastLon, lastLat, lastSyncedAccuracy, lastIndoorAtlasLat, lastIndoorAtlasLon, lastSyncedLon, lastSyncedLat;
    /**
     * Runnables are created once in onCreate so that Handler.removeCallbacks can cancel them by
     * identity.
     */
    private Runnable firebasePrimaryRunnable, firebaseSecondaryRunnable, firebaseThirdRunnable, nativeIgnoreRunnable;
    private ProximiioGeofence.EventType lastType;
    private Handler handler;
    /**
     * firebaseNeeded marks a temporary window that keeps the realtime connection open.
     * geofencesUpdated and nativeUpdated force the next otherwise identical position through the
     * duplicate checks.
     */
    private boolean firebaseNeeded, geofencesUpdated, nativeUpdated;
    private boolean destroyed;
    /**
     * Geofences currently entered; updatePositioningAllowed reads it, and lostGeofences empties it
     * selectively.
     */
    private ArrayList<ProximiioGeofence> geofencesEntered;
    /**
     * Inputs that carry a device filter, meaning beacons the scanner should look for.
     */
    private ArrayList<ProximiioInput> filters;
    private HashMap<String, ProximiioNetworkObject>
            places, floors, departments, inputs, geofences;
    /**
     * Maps each object type to its id → object map, so that generic code can find the store for
     * any incoming object.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, HashMap<String, ProximiioNetworkObject>> networkMap;
    private HashMap<String, ProximiioApplication> applications;
    /**
     * Floors keyed by their indoor floor plan id, so a plan id reported by proximiioIndoorAtlas
     * can be turned into a floor.
     */
    private HashMap<String, ProximiioFloor> floorPlanFloors;
    /**
     * Child type → parent type; children below is derived from it.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType>
            parents;
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType[]>
            children;
    @Nullable
    private ProximiioFloor currentFloor;
    @Nullable
    private ProximiioDepartment currentDepartment;
    /**
     * devicesAvailable is true after a scan found devices, and it stays true through partial
     * scans; isTrilaterationActive depends on it.
     */
    private boolean devicesAvailable, forceBluetooth;
    @Nullable
    private ProximiioApplication currentApplication;
    /**
     * Beacon device currently judged the nearest; while set, native positions do not choose the
     * floor.
     */
    private ProximiioBLEDevice currentDevice;
    private InitStatus initStatus;
    @Nullable
    private ProximiioLocation proximiioLocation;
    @Nullable
    private ProximiioBLEScan proximiioBLEScan;
    @Nullable
    private ProximiioAccelerometer proximiioAccelerometer;
    @Nullable
    private ProximiioIndoorAtlas proximiioIndoorAtlas;
    private ProximiioDatabase proximiioDatabase;
    private ProximiioFirebase proximiioFirebase;
    private ProximiioNetwork proximiioNetwork;
    private ProximiioLocationPermissions proximiioLocationPermissions;
    private ProximiioServiceAPI api;
    private String firebaseURL, firebaseToken;
    /**
     * Device count of the last complete scan; a partial scan with fewer devices is ignored.
     */
    private int lastDevices;
    private Context context;

    boolean isLoggedIn() {
        return loggedIn;
    }

    boolean isLoggingIn() {
        return loggingIn;
    }

    boolean isLoggedInOffline() {
        return loggedInOffline;
    }

    void setLoggingIn() {
        loggingIn = true;
    }

    boolean isRegistering() {
        return registering;
    }

    void setRegistering() {
        registering = true;
    }

    boolean isForceBluetooth() {
        return forceBluetooth;
    }

    void setForceBluetooth(boolean forceBluetooth) {
        this.forceBluetooth = forceBluetooth;
    }

    @Nullable
    ProximiioBLEScan getProximiioBLEScan() {
        return proximiioBLEScan;
    }

    @Nullable
    ProximiioApplication getCurrentApplication() {
        return currentApplication;
    }

    ArrayList<ProximiioGeofence> getGeofencesEntered() {
        return geofencesEntered;
    }

    ArrayList<ProximiioInput> getFilters() {
        return filters;
    }

    InitStatus getInitStatus() {
        return initStatus;
    }

    @Nullable
    ProximiioFloor getCurrentFloor() {
        return currentFloor;
    }

    @Nullable
    ProximiioDepartment getCurrentDepartment() {
        return currentDepartment;
    }

    double getLastLat() {
        return lastLat;
    }

    double getLastLon() {
        return lastLon;
    }

    double getLastAccuracy() {
        return lastAccuracy;
    }

    /**
     * Positioning is allowed when there is no application, the application does not restrict
     * positioning to geofences, or at least one geofence is entered. The call also pushes the
     * result to the accelerometer, so it is not free of side effects.
     */
    boolean updatePositioningAllowed() {
        boolean answer = currentApplication == null || !currentApplication.isGeofencePositioning() || !geofencesEntered.isEmpty();

        if (proximiioAccelerometer != null) {
            if (answer)
                proximiioAccelerometer.positioningAllowed();
            else
                proximiioAccelerometer.positioningProhibited();
        }

        return answer;
    }

    /**
     * Trilateration runs only when the application uses a beacon type, has trilateration enabled,
     * and a recent scan actually found devices.
     */
    private boolean isTrilaterationActive() {
        return currentApplication != null && (currentApplication.isIBeacons() || currentApplication.isEddystones()) && devicesAvailable && currentApplication.isBluetoothTrilateration();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The application context is kept so the components built below outlive no activity.
        context = getApplicationContext();

        places = new HashMap<>();
        floors = new HashMap<>();
        departments = new HashMap<>();
        inputs = new HashMap<>();
        geofences = new HashMap<>();
        applications = new HashMap<>();
        filters = new ArrayList<>();
        geofencesEntered = new ArrayList<>();
        floorPlanFloors = new HashMap<>();

        networkMap = new HashMap<>();
        // Every ObjectType that addNetworkObject, updateNetworkObject or deleteNetworkObject
        // receives must have an entry here, or networkMap.get returns null.
        networkMap.put(ProximiioNetworkObject.ObjectType.PLACES, places);
        networkMap.put(ProximiioNetworkObject.ObjectType.FLOORS, floors);
        networkMap.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, departments);
        networkMap.put(ProximiioNetworkObject.ObjectType.INPUTS, inputs);
        networkMap.put(ProximiioNetworkObject.ObjectType.GEOFENCES, geofences);

        parents = new HashMap<>();
        // PLACES is the root type, so setParent finds no parent type for it and never links a
        // place upward.
        parents.put(ProximiioNetworkObject.ObjectType.PLACES, null);
        parents.put(ProximiioNetworkObject.ObjectType.FLOORS, ProximiioNetworkObject.ObjectType.PLACES);
        parents.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, ProximiioNetworkObject.ObjectType.FLOORS);
        parents.put(ProximiioNetworkObject.ObjectType.INPUTS, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
        parents.put(ProximiioNetworkObject.ObjectType.GEOFENCES, ProximiioNetworkObject.ObjectType.DEPARTMENTS);

        children = new HashMap<>();
        // Builds the inverse of parents: for each type it collects the types whose parent is that
        // type, so FLOORS gets {DEPARTMENTS} and DEPARTMENTS gets {INPUTS, GEOFENCES} in HashMap
        // order. Types that no other type names as parent get an empty array.
        for (ProximiioNetworkObject.ObjectType type : ProximiioNetworkObject.ObjectType.values()) {
            ArrayList<ProximiioNetworkObject.ObjectType> list = new ArrayList<>();
            for (Map.Entry<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> entry : parents.entrySet())
                if (entry.getValue() == type)
                    list.add(entry.getKey());
            ProximiioNetworkObject.ObjectType[] childrenTypes = new ProximiioNetworkObject.ObjectType[list.size()];
            children.put(type, list.toArray(childrenTypes));
        }

        proximiioNetwork = new ProximiioNetwork(this, context);
        proximiioLocationPermissions = new ProximiioLocationPermissions(context);

        // In network-interval mode it reopens the realtime connection, closes it again after
        // MIN_UPTIME, and repeats itself every network interval for as long as the application
        // keeps that mode.
        firebasePrimaryRunnable = new Runnable() {
            @Override
            public void run() {
                destroyFirebase();
                initFirebase();
                handler.postDelayed(firebaseSecondaryRunnable, ProximiioFirebase.MIN_UPTIME);
                if (currentApplication != null && currentApplication.isNetworkInterval())
                    handler.postDelayed(this, currentApplication.getNetworkInterval());
            }
        };

        firebaseSecondaryRunnable = this::destroyFirebase;

        // Ends the window opened by firebaseNeeded and returns to the normal interval cycle.
        firebaseThirdRunnable = () -> {
            firebaseNeeded = false;
            syncNetworkInterval();
        };

        // Runs when the native-ignore period ends. It drops the temporary permission callback and
        // creates ProximiioLocation again, but only if none exists and the application still uses
        // native positioning or remote mode.
        nativeIgnoreRunnable = () -> {
            if (proximiioLocation == null) {
                if (currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
                    if (tempNativePermissions != null) {
                        proximiioLocationPermissions.removeCallback(tempNativePermissions);
                        tempNativePermissions = null;
                    }

                    proximiioLocation = new ProximiioLocation(this, proximiioLocationPermissions, context);
                }
            }
        };

        initStatus = InitStatus.NONE;

        // If no client has bound within the delay below, the service loads its stored options and
        // logs in quietly from the stored token; a quiet login with no token stops the service.
        Runnable noClientsRunnable = () -> {
            if (!api.hasClients()) {
                updateOptions(ProximiioStorage.options(context, null));
                loginWithExisting(true);
            }
        };

        handler = new Handler();
        handler.postDelayed(noClientsRunnable, 5000); // Allow 5 seconds for a client to bind

        // api is built after handler because it receives handler; the delayed runnable reads api
        // only when it runs, by which time api is assigned.
        api = new ProximiioServiceAPI(this, context, handler, noClientsRunnable, proximiioNetwork, proximiioLocationPermissions, places, floors, departments, inputs, geofences, applications);
        proximiioLocationPermissions.setAPI(api);
    }

    /**
     * START_STICKY lets the system restart the service with a null intent, so a null intent or one
     * without an "options" extra falls back to the stored options.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        updateOptions(
                (intent != null && intent.hasExtra("options")) ? intent.getParcelableExtra("options") : ProximiioStorage.options(context, null)
        );

        return START_STICKY;
    }

    /**
     * The destroyed flag makes the method run only once. Handler callbacks are cleared first so
     * that no pending runnable can recreate a component during teardown, and every entered
     * geofence exits with DISCONNECT before the sources stop. With shouldForget the stored login
     * and account are cleared as well.
     */
    void destroy(boolean shouldForget) {
        if (!destroyed) {
            destroyed = true;

            handler.removeCallbacksAndMessages(null);

            lostGeofences(lastLat, lastLon, null, null, ProximiioGeofence.EventType.DISCONNECT, true);
            destroyIndoorAtlas();
            destroyBLEScan();
            if (proximiioLocation != null)
                proximiioLocation.destroy();
            destroyAccelerometer();
            destroyFirebase();
            proximiioLocationPermissions.destroy();
            proximiioNetwork.destroy(shouldForget);

            if (shouldForget) {
                ProximiioStorage.clearLogin(context);
                ProximiioStorage.clearAccount(context);
            }
        }
    }

    @Override
    public void onDestroy() {
        destroy(false);

        super.onDestroy();
    }

    private void updateOptions(ProximiioOptions options) {
        // Runs in the foreground with a notification when the mode is ENABLED, or when it is
        // REQUIRED on Android O and later; in every other case it leaves the foreground state.
        if ((options.getNotificationMode() == ProximiioOptions.NotificationMode.REQUIRED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) || options.getNotificationMode() == ProximiioOptions.NotificationMode.ENABLED) {
            // On Android O and later a notification must belong to a channel, so the channel is
            // created or updated before the notification is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel chan = new NotificationChannel(SDK_CHANNEL_ID, options.getNotificationChannelName(), NotificationManager.IMPORTANCE_LOW);
                    chan.setDescription(options.getNotificationChannelDescription());
                    chan.setGroup(options.getNotificationGroupID());
                    notificationManager.createNotificationChannel(chan);
                }
            }

            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent intent = PendingIntent.getActivity(context, SDK_INTENT_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(context, SDK_CHANNEL_ID)
                    .setContentIntent(intent)
                    .setContentTitle(options.getNotificationTitle())
                    .setContentText(options.getNotificationText())
                    .setSmallIcon(options.getNotificationIcon())
                    .build();
            startForeground(SDK_NOTIFICATION_ID, notification);
        } else
            stopForeground(true);
    }

    /**
     * A new database is built only when none exists or the auth key changed. A first-time database
     * fetches applications from the network. An existing one loads from local storage, and
     * firstApplication is set so that setCurrentApplication does not start a network load again.
     */
    void initDatabase(@NonNull String auth) {
        if (proximiioDatabase == null || !proximiioDatabase.getAuthKey().equals(auth)) {
            if (proximiioDatabase != null)
                proximiioDatabase.destroy(false);

            proximiioDatabase = new ProximiioDatabase(context, auth, this, proximiioNetwork);
            proximiioNetwork.setDatabase(proximiioDatabase);

            if (proximiioDatabase.isFirstInit())
                proximiioNetwork.getApplications();
            else {
                firstApplication = true;
                proximiioDatabase.load();
            }
        }
    }

    /**
     * Broadcasts ITEMS_LOADED and then replays the single position that positionUpdate stored
     * while loading was unfinished.
     */
    void itemsLoaded() {
        initStatus = InitStatus.DONE;
        api.api("io.prinedex.proximiiolibrary.action.ITEMS_LOADED");

        if (updatePositionWhenLoaded) {
            updatePositionWhenLoaded = false;
            positionUpdate(lastLat, lastLon, lastAccuracy, lastType);
        }
    }

    private void initFirebase() {
        // Does nothing while a connection exists, so repeated calls from the runnables and
        // firebaseNeeded do not stack connections.
        if (proximiioFirebase == null)
            proximiioFirebase = new ProximiioFirebase(context, firebaseURL, firebaseToken, this, proximiioDatabase, proximiioNetwork.getID(), ProximiioStorage.getDatabaseEventTimestamp(context), api);
    }

    /**
     * Outside a firebaseNeeded window, it restarts the connection policy. In interval mode it
     * closes the connection and schedules firebasePrimaryRunnable 10 s before the interval elapses
     * (a 60000 ms interval gives a first run at 50000 ms); otherwise it keeps one connection open.
     */
    private void syncNetworkInterval() {
        if (!firebaseNeeded) {
            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);

            if (currentApplication != null && currentApplication.isNetworkInterval()) {
                destroyFirebase();
                handler.postDelayed(firebasePrimaryRunnable, (int) (currentApplication.getNetworkInterval() - 10000.0f));
            } else
                initFirebase();
            // The network gets the application only outside a firebaseNeeded window; during the
            // window it gets null.
            proximiioNetwork.setApplication(currentApplication);
        } else
            proximiioNetwork.setApplication(null);
    }

    /**
     * Only matters in network-interval mode. It cancels the cycle, opens the connection, and keeps
     * it open for PREFERRED_UPTIME, after which firebaseThirdRunnable restarts the cycle. A
     * repeated call restarts the window.
     */
    void firebaseNeeded() {
        if (currentApplication != null && currentApplication.isNetworkInterval()) {
            firebaseNeeded = true;

            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);
            handler.removeCallbacks(firebaseThirdRunnable);
            initFirebase();
            handler.postDelayed(firebaseThirdRunnable, ProximiioFirebase.PREFERRED_UPTIME);
        }
    }

    /**
     * Compares a key with the stored token. On a match the service marks itself logged in offline
     * and broadcasts LOGGED_IN with false before any network check.
     */
    LoginKeyStatus previousLogin(String auth) {
        String previousAuth = ProximiioStorage.getToken(context);
        if (previousAuth == null)
            // you have never logged in with previous key
            return LoginKeyStatus.NEW_KEY;
        else if (auth.equals(previousAuth)) {
            // Provided key is same as stored token -> offline mode
            loggedInOffline = true;
            api.api("io.prinedex.proximiiolibrary.action.LOGGED_IN", false, previousAuth);
            return LoginKeyStatus.SAME;
        } else
            // Previous login was found but it is not same as your key
            return LoginKeyStatus.DIFFERENT;
    }

    /**
     * SAME needs a stored token and a stored email/password pair equal in both parts. Unlike the
     * key variant, it sets no offline flag and broadcasts nothing.
     */
    LoginKeyStatus previousLogin(String email, String password) {
        String previousAuth = ProximiioStorage.getToken(context);
        String[] previousLogin = ProximiioStorage.getEmailPassword(context);

        if (previousAuth == null)
            // you have never logged in with previous email/password
            return LoginKeyStatus.NEW_KEY;
        else if (previousLogin != null && previousLogin[0].equals(email) && previousLogin[1].equals(password))
            // Provided email & password are same as stored ones
            return LoginKeyStatus.SAME;
        else
            // Previous login was found but it is not same as your email & password
            return LoginKeyStatus.DIFFERENT;
    }

    /**
     * Code 0 maps to NETWORK_ERROR and leaves loggedInOffline as it was, so an offline session
     * survives a network failure. 401/403 and any other code end the offline session too. With no
     * bound clients the service stops itself instead of reporting.
     */
    void loginFailed(int errorCode) {
        loggingIn = false;
        loggedIn = false;
        if (api.hasClients()) {
            final ProximiioListener.LoginError error;

            switch (errorCode) {
                case 0:
                    error = ProximiioListener.LoginError.NETWORK_ERROR;
                    break;
                case 401:
                case 403:
                    loggedInOffline = false;
                    error = ProximiioListener.LoginError.LOGIN_FAILED;
                    break;
                default:
                    loggedInOffline = false;
                    error = ProximiioListener.LoginError.UNKNOWN_ERROR;
                    Log.w(TAG, "Login encountered an unknown error code: " + errorCode);
                    break;
            }

            // Posted to the handler so that clients get the failure after the current call has
            // finished.
            handler.post(() -> api.api("io.prinedex.proximiiolibrary.action.LOGIN_FAILED", error));
        } else {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Deletes the stored login, so the next loginWithExisting finds no token.
     */
    void unAuthorized() {
        ProximiioStorage.clearLogin(context);
        loggedIn = false;
        loggedInOffline = false;
        loggingIn = false;

        if (api.hasClients())
            handler.post(() -> api.api("io.prinedex.proximiiolibrary.action.LOGIN_FAILED", ProximiioListener.LoginError.LOGIN_FAILED));
        else {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Stores the credentials only on the first success, then takes the shared success path.
     */
    void loginSucceeded(String auth, String e, String p, String firebaseURL, String firebaseToken) {
        if (!loggedIn) {
            ProximiioStorage.setEmailPassword(e, p, context);
            loginSucceeded(auth, firebaseURL, firebaseToken);
        }
    }

    /**
     * Does nothing when already logged in. initStatus is raised to LOGIN only if loading has not
     * gone further, because a database loaded offline may already be at a later stage.
     */
    void loginSucceeded(String auth, String firebaseURL, String firebaseToken) {
        if (!loggedIn) {
            loggedIn = true;
            loggingIn = false;
            ProximiioStorage.setToken(auth, context);
            this.firebaseURL = firebaseURL;
            this.firebaseToken = firebaseToken;
            if (initStatus.toInt() < InitStatus.LOGIN.toInt())
                initStatus = InitStatus.LOGIN;
            api.api("io.prinedex.proximiiolibrary.action.LOGGED_IN", true, auth);
            initDatabase(auth);
            // If no application is chosen yet, setCurrentApplication starts the network interval
            // later, once loggedIn is true.
            if (currentApplication != null)
                syncNetworkInterval();
        }
    }

    /**
     * loggingIn guards against concurrent attempts and stays true until loginSucceeded or
     * loginFailed clears it. With no stored token a quiet call stops the service, and a non-quiet
     * call reports LOGIN_FAILED.
     */
    void loginWithExisting(boolean quietLogin) {
        if (!loggingIn) {
            loggingIn = true;
            String auth = ProximiioStorage.getToken(context);

            if (auth == null) {
                if (!quietLogin)
                    unAuthorized();
                else {
                    stopForeground(true);
                    stopSelf();
                }
            } else {
                // With a stored token the service starts at once in offline mode from the local
                // database, and proximiioNetwork.auth confirms the token in the background.
                loggedInOffline = true;
                initStatus = InitStatus.LOGIN;
                api.api("io.prinedex.proximiiolibrary.action.LOGGED_IN", false, auth); // Notify that the SDK is in offline state
                initDatabase(auth);
                proximiioNetwork.auth(auth, true);
            }
        }
    }

    void registrationSucceeded() {
        registering = false;
        api.api("io.prinedex.proximiiolibrary.action.REGISTERED");
    }

    void registrationFailed(ProximiioListener.RegistrationError error) {
        registering = false;
        handler.post(() -> api.api("io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED", error));
    }

    /**
     * Suspends native location for millis while beacon or indoor positions arrive. Each call first
     * cancels the pending re-enable, so a steady stream of such positions keeps native location
     * off. millis of 0, or a pending tempLocationing, turns native location back on at once.
     */
    private void setNativeIgnore(int millis) {
        handler.removeCallbacks(nativeIgnoreRunnable);
        if (currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
            if (millis > 0 && !tempLocationing) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }

                // While native location is suspended, this callback carrying the shared location
                // request stays registered with proximiioLocationPermissions; nativeIgnoreRunnable
                // removes it when ProximiioLocation is recreated.
                if (tempNativePermissions == null) {
                    ProximiioLocation.refreshLocationRequest(this);

                    tempNativePermissions = new ProximiioLocationPermissions.LocationCallback() {
                        @Nullable
                        @Override
                        public LocationRequest getLocationRequest() {
                            return ProximiioLocation.getLocationRequest();
                        }

                        @Override
                        public void locationRequestSuccess() {

                        }

                        @Override
                        public boolean needsBluetooth() {
                            return false;
                        }
                    };

                    proximiioLocationPermissions.addCallback(tempNativePermissions);
                }

                handler.postDelayed(nativeIgnoreRunnable, millis);
            } else
                nativeIgnoreRunnable.run();
        }
    }

    void positionUpdate(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        positionUpdate(lat, lon, accuracy, null, null, type, false);
    }

    /**
     * firstDeviceCheck is true for partial scans: the position is then only stored and broadcast,
     * skipping geofences, network sync and database checks.
     */
    void positionUpdate(double lat, double lon, double accuracy, @Nullable ProximiioInput input, @Nullable Set<ProximiioBLEDevice> devices, ProximiioGeofence.EventType type, boolean firstDeviceCheck) {
        // Before loading is DONE the position is only stored for itemsLoaded to replay. The one
        // exception is a pending tempLocationing, which must reach the NATIVE branch to start the
        // first network load.
        if (initStatus != InitStatus.DONE) {
            lastLat = lat;
            lastLon = lon;
            lastAccuracy = accuracy;
            lastType = type;
            updatePositionWhenLoaded = true;

            if (!tempLocationing)
                return;
        }

        // Each CUSTOM position restarts a 10 s window in which positions of every other type are
        // dropped, so the custom position is not overwritten at once.
        if (type == ProximiioGeofence.EventType.CUSTOM)
            customPositionTimer = System.nanoTime();
        else if ((System.nanoTime() - customPositionTimer) / 1000000000L < CUSTOM_POSITION_DURATION)
            return;

        // True when a beacon position repeats the last one with nothing else changed; geofences
        // are still checked, but the network sync and database check are skipped.
        boolean deviceEqual = false;

        switch (type) {
            case BEACON:
            case CUSTOM:
            case TRILATERATED:
                lastAccuracy = accuracy;

                // Every beacon, custom or trilaterated position pushes the native re-enable
                // further away.
                setNativeIgnore(currentApplication != null ? currentApplication.getNativeActivationTime() : ProximiioApplication.DEFAULT_NATIVE_ACTIVATION_TIME);

                if (lat == lastDeviceLat && lon == lastDeviceLon && !nativeUpdated && !geofencesUpdated)
                    deviceEqual = true;
                else {
                    long now = System.nanoTime();

                    // The speed filter needs a previous timestamp and a previous position;
                    // clearCurrentDevice zeroes the position, so the first position after a reset
                    // passes unfiltered.
                    if (bluetoothPositionTimer != 0 && lastDeviceLat != 0 && lastDeviceLon != 0) {
                        double timeDiffSeconds = (now - bluetoothPositionTimer) / 1000000000.0;
                        float[] movedDistance = new float[1];
                        Location.distanceBetween(lastDeviceLat, lastDeviceLon, lat, lon, movedDistance);
                        double speed = movedDistance[0] / timeDiffSeconds;

                        double max;

                        // Seconds since the accelerometer last switched between still and moving;
                        // within the ramp time the cap is blended between the two limits.
                        double transitionSeconds = (now - deviceStillChangeTimer) / 1000000000.0;

                        if (transitionSeconds < BLUETOOTH_POSITION_FILTER_RAMP_TIME) {
                            double time = transitionSeconds / BLUETOOTH_POSITION_FILTER_RAMP_TIME;

                            // Ramp from the previous state's speed limit to the current state's one
                            double maxStart = deviceStill ? BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED : BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED;
                            double maxEnd = deviceStill ? BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED : BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED;

                            // Example: 2.5 s after becoming still, time = 0.5, so max = 1.5 + (0.1
                            // − 1.5) × 0.5 = 0.8 m/s.
                            max = maxStart + ((maxEnd - maxStart) * time);
                        } else if (deviceStill) {
                            max = BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED;
                        } else {
                            max = BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED;
                        }

                        double filter = (max / speed); // How big percentage of the movement is allowed? (max / speed, eg. speed is 1.74m/s, max is 1.5m/s, that is 0.86x)

                        // Example: at speed 2.0 m/s and max 0.8 m/s the filter is 0.4, so the new
                        // point lies 40% of the way from the last beacon position to the measured
                        // one. At or below the cap the point is kept as measured.
                        if (filter < 1.0) {
                            double latDiff = lat - lastDeviceLat;
                            double lonDiff = lon - lastDeviceLon;

                            lat = lastDeviceLat + (latDiff * filter);
                            lon = lastDeviceLon + (lonDiff * filter);
                        }
                    }

                    // The filtered point, not the raw one, becomes the reference, so a long jump
                    // is reached gradually over several updates.
                    bluetoothPositionTimer = now;

                    lastDeviceLat = lat;
                    lastDeviceLon = lon;
                }
                break;
            case INDOORATLAS:
                lastAccuracy = accuracy;

                setNativeIgnore(currentApplication != null ? currentApplication.getNativeActivationTime() : ProximiioApplication.DEFAULT_NATIVE_ACTIVATION_TIME);

                // A repeated indoor position with nothing else changed is dropped entirely,
                // without a broadcast.
                if (lat == lastIndoorAtlasLat && lon == lastIndoorAtlasLon && !nativeUpdated && !geofencesUpdated)
                    return;

                // The stored point also serves as an anchor with weight 0.5 in beacon
                // trilateration, so it is kept even when the return below drops the update.
                lastIndoorAtlasLat = lat;
                lastIndoorAtlasLon = lon;

                if (isTrilaterationActive())
                    // Position is already provided by beacon trilateration
                    return;
                break;
            case NATIVE:
                if (!tempLocationing) {
                    long now = System.nanoTime();

                    // Once a native fix has been accepted, fixes at 50 m accuracy or worse are
                    // dropped for 90 s after the last accepted fix; the timer restarts with every
                    // fix that gets through.
                    if (nativeUpdated && accuracy >= NATIVE_BAD_ACCURACY) {
                        // We have already got an update, ignore updates with too bad accuracy for a while
                        if (((now - nativeBadAccuracyTimer) / 1000000000L) < NATIVE_BAD_ACCURACY_IGNORE_TIME)
                            return;
                    }

                    nativeBadAccuracyTimer = now;

                    // When no beacon input is within range, the scanner stops and the positioning
                    // department is cleared, because native positioning is outside any beacon
                    // department.
                    if (!checkBluetoothNeeded(lat, lon, accuracy, null) && positioningDepartment != null)
                        changeDepartment(null, true);

                    // Native positions are used only when no department restricts positioning or
                    // the department allows native; a native position picks the floor only while
                    // no beacon device is current, trying an indoor-plan floor before the nearest
                    // floor.
                    if (positioningDepartment == null || positioningDepartment.isNativePositioning()) {
                        if (currentDevice == null) {
                            if (currentApplication == null || !currentApplication.isIndoorAtlas() || !changeFloorToNearestIndoorAtlasFloor(lat, lon, accuracy, type))
                                changeFloor(getNearestFloor(lat, lon, accuracy), lat, lon, accuracy, null, type, null, null, false, false, true);
                        }
                    } else
                        return;
                } else {
                    // The first remote-mode fix only asks the network to load data around it;
                    // tempLocationing stays set until the database is not busy, so a later fix can
                    // retry.
                    if (!proximiioDatabase.isLoading()) {
                        proximiioNetwork.load(lat, lon);
                        tempLocationing = false;
                    }
                    return;
                }
                break;
        }

        if (!firstDeviceCheck) {
            // nativeUpdated records whether the newest position came from native location; the
            // INPUTS branches of add, update and delete rely on it to re-evaluate scanning.
            if (type == ProximiioGeofence.EventType.NATIVE) {
                lastAccuracy = accuracy;
                nativeUpdated = true;
            } else
                nativeUpdated = false;

            for (ProximiioNetworkObject object : geofences.values()) {
                ProximiioGeofence geofence = (ProximiioGeofence) object;
                // Only geofences on the current floor are tested; changeFloor exits the others
                // through lostGeofences.
                if (geofence.atFloor(currentFloor)) {
                    // Accuracy is passed only for BEACON positions; for other types the geofence
                    // is tested against the bare point.
                    ProximiioGeofence.EnterState state = geofence.checkEntered(lat, lon, type == ProximiioGeofence.EventType.BEACON ? accuracy : null);

                    Long dwell;

                    switch (state) {
                        case ENTER:
                            geofence.setEntered(true, proximiioDatabase);
                            // On entry the event is sent before the fence is added to
                            // geofencesEntered; on exit the dwell time returned by geofenceEvent
                            // goes along with the broadcast.
                            geofenceEvent(lat, lon, accuracy, geofence, input, devices, ProximiioGeofence.Event.ENTER, type);
                            api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER", geofence);
                            geofencesEntered.add(geofence);
                            break;
                        case EXIT:
                            dwell = geofenceEvent(lat, lon, accuracy, geofence, input, devices, ProximiioGeofence.Event.EXIT, type);
                            api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", geofence, dwell);
                            geofence.setEntered(false, proximiioDatabase);
                            geofencesEntered.remove(geofence);
                            break;
                    }
                }
            }
            // Cleared after the pass, so the duplicate checks above can skip identical positions
            // again until a geofence changes.
            geofencesUpdated = false;

            // Evaluated after the geofence pass, because entering or leaving a fence can change
            // the answer in geofence-restricted applications.
            boolean positioningAllowed = updatePositioningAllowed();

            if (!deviceEqual) {
                if (positioningAllowed) {
                    float[] distance = new float[1];
                    Location.distanceBetween(lat, lon, lastSyncedLat, lastSyncedLon, distance);

                    long now = System.nanoTime();

                    // NATIVE positions sync at most every 30 s; the timer restarts only when that
                    // check passes.
                    if (type != ProximiioGeofence.EventType.NATIVE || ((double) (now - nativePositionUpdateTimer)) / 1000000000L >= NATIVE_POSITION_UPDATE_TIME) {
                        nativePositionUpdateTimer = now;

                        // Example: at 4 m accuracy the first threshold is max(2, 1) = 2 m, so a 3
                        // m move syncs. A last synced accuracy of 20 m gives a 10 m threshold,
                        // which the first condition overrides. INDOORATLAS positions sync after
                        // any 1 m move.
                        if (distance[0] >= Math.max(accuracy * ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER, MIN_CLOUD_UPDATE_TRIGGER) || distance[0] >= Math.max(lastSyncedAccuracy * ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER, MIN_CLOUD_UPDATE_TRIGGER) || (type == ProximiioGeofence.EventType.INDOORATLAS && distance[0] >= INDOORATLAS_CLOUD_UPDATE_TRIGGER)) {
                            // There is no last synced accuracy or movement is large enough and therefore position should be updated

                            lastSyncedLat = lat;
                            lastSyncedLon = lon;
                            lastSyncedAccuracy = accuracy;

                            // Cloud update

                            String traceID = proximiioIndoorAtlas != null ? proximiioIndoorAtlas.getTraceID() : null;

                            final Float movementDistance, movementTotalDistance;
                            final Long movementFrom, movementTill;

                            // Accelerometer distance goes out with exactly one sync and is then
                            // reset, and only when distance and both time stamps are nonzero.
                            if (this.distance != 0 && distanceFrom != 0 && distanceTill != 0) {
                                movementDistance = this.distance;
                                movementTotalDistance = ProximiioStorage.getTotalDistance(context);
                                movementFrom = distanceFrom;
                                movementTill = distanceTill;

                                this.distance = 0;
                                distanceFrom = 0;
                                distanceTill = 0;
                            } else {
                                movementDistance = null;
                                movementTotalDistance = null;
                                movementFrom = null;
                                movementTill = null;
                            }

                            proximiioNetwork.setPosition(lat, lon, accuracy, type, currentFloor, currentDepartment, devices, traceID, movementDistance, movementTotalDistance, movementFrom, movementTill);
                        }
                    }
                }

                // In remote mode with an incomplete database, each new non-duplicate position lets
                // the database fetch data around it.
                if (currentApplication != null && currentApplication.isRemoteMode() && !ProximiioStorage.getDatabaseComplete(context))
                    proximiioDatabase.checkUpdate(lat, lon);
            }
        }

        // The stored point is the filtered one, so the broadcast, the replay in itemsLoaded and
        // later geofence exits all use the same coordinates.
        lastLat = lat;
        lastLon = lon;
        lastType = type;

        this.api.api("io.prinedex.proximiiolibrary.action.POSITION", lat, lon, accuracy);
    }

    /**
     * Resets the indoor component for the new department. A department that uses only native
     * positioning ends any native-ignore period at once.
     */
    private void changePositioningDepartment(@Nullable ProximiioDepartment department, boolean callback) {
        positioningDepartment = department;
        updateIndoorAtlas(callback, null, false);
        if (positioningDepartment != null && positioningDepartment.isNativePositioning() && !positioningDepartment.isEddystones() && !positioningDepartment.isIBeacons())
            setNativeIgnore(0); // Department uses only native positioning, stop ignoring native updates
    }

    /**
     * Only null or a department that modifies positioning replaces positioningDepartment; any
     * department becomes currentDepartment and is broadcast, even when unchanged. The result tells
     * changeFloor whether updateIndoorAtlas has already run.
     */
    private boolean changeDepartment(@Nullable ProximiioDepartment department, boolean callback) {
        boolean departmentChanged = false;

        if ((department == null || department.isModifyPositioning()) && department != positioningDepartment) {
            departmentChanged = true;

            changePositioningDepartment(department, callback);
        }

        currentDepartment = department;
        api.api("io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT", department);
        return departmentChanged;
    }

    /**
     * Called with a floor plan id from proximiioIndoorAtlas; ignored while trilateration provides
     * the position or when no floor has that plan.
     */
    void indoorAtlasFloor(String floorPlanId) {
        if (!isTrilaterationActive()) {
            ProximiioFloor floor = floorPlanFloors.get(floorPlanId);
            if (floor != null)
                changeFloor(floor, lastLat, lastLon, lastAccuracy, null, ProximiioGeofence.EventType.INDOORATLAS, null, null, false, true, true);
        }
    }

    /**
     * Does nothing for the same floor. currentFloor is set before lostGeofences, which exits
     * fences not on the new floor. When the department did not change, forIndoorAtlas stands in
     * for the result, so a floor change that came from the indoor component does not reconfigure
     * that component.
     */
    private void changeFloor(@Nullable ProximiioFloor floor, double lat, double lon, @Nullable Double accuracy, @Nullable ProximiioInput input, ProximiioGeofence.EventType type, @Nullable ProximiioDepartment department, @Nullable ProximiioPlace place, boolean forDeviceUpdate, boolean forIndoorAtlas, boolean existence) {
        if (floor != currentFloor) {
            currentFloor = floor;
            lostGeofences(lat, lon, accuracy, input, type, false);

            boolean departmentChanged;

            if (department != currentDepartment)
                departmentChanged = changeDepartment(department, existence);
            else
                departmentChanged = forIndoorAtlas;

            if (!departmentChanged)
                updateIndoorAtlas(existence, place, forDeviceUpdate);

            api.api("io.prinedex.proximiiolibrary.action.CHANGED_FLOOR", floor);
        }
    }

    /**
     * Searches only when the current floor has no indoor plan. When the place holds several plan
     * floors, the place is passed on so the indoor component gets a venue instead of one plan.
     * Returns whether the current floor now has a plan.
     */
    private boolean changeFloorToNearestIndoorAtlasFloor(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        if (currentFloor == null || currentFloor.getIndoorAtlasFloorPlanID() == null) {
            boolean[] multipleIAFloors = new boolean[1];
            ProximiioFloor nearestIndoorAtlasFloor = getNearestIndoorAtlasFloor(lat, lon, accuracy, null, multipleIAFloors);

            if (nearestIndoorAtlasFloor != null)
                changeFloor(nearestIndoorAtlasFloor, lat, lon, accuracy, null, type, null, multipleIAFloors[0] ? nearestIndoorAtlasFloor.getPlace() : null, true, false, true);
        }

        return currentFloor != null && currentFloor.getIndoorAtlasFloorPlanID() != null;
    }

    /**
     * The search radius starts at max(2 × accuracy, 250 m) and shrinks to each closer place found;
     * accuracy 200 gives 400 m. Returns null when no place is within the radius.
     */
    @Nullable
    private ProximiioPlace getNearestPlace(double lat, double lon, double accuracy) {
        ProximiioPlace nearestPlace = null;
        float range = (float) Math.max(accuracy * 2.0, POWER_SAVE_TRIGGER_DISTANCE);

        float[] distance = new float[1];

        for (ProximiioNetworkObject object : places.values()) {
            ProximiioPlace place = (ProximiioPlace) object;

            Location.distanceBetween(lat, lon, place.getLat(), place.getLon(), distance);

            if (distance[0] < range) {
                range = distance[0];
                nearestPlace = place;
            }
        }

        return nearestPlace;
    }

    /**
     * One floor is taken as it is. With several, the one numbered nearest zero wins, then the
     * first with a floor plan, then the first child.
     */
    @Nullable
    private ProximiioFloor getNearestFloor(double lat, double lon, double accuracy) {
        ProximiioPlace place = getNearestPlace(lat, lon, accuracy);

        if (place != null) {
            ArrayList<ProximiioNetworkObject> children = place.getChildren();

            switch (children.size()) {
                case 0:
                    break;
                case 1:
                    return (ProximiioFloor) children.get(0);
                default:
                    ProximiioFloor zeroFloor = getZeroFloor(children);

                    if (zeroFloor != null)
                        return zeroFloor;
                    else {
                        for (ProximiioNetworkObject child : children) {
                            ProximiioFloor floor = (ProximiioFloor) child;

                            if (floor.hasFloorPlan())
                                return floor;
                        }

                        return (ProximiioFloor) children.get(0);
                    }
            }
        }

        return null;
    }

    /**
     * The first numbered floor seeds the result, and only floors on its side of zero that are
     * closer to zero replace it. [-2, 1, 0] gives 0 (1 is skipped), [2, -1, 1] gives 1, and a seed
     * of 0 is never replaced. Floors without a number are ignored, and with none numbered the
     * result is null.
     */
    @Nullable
    private ProximiioFloor getZeroFloor(ArrayList<ProximiioNetworkObject> children) {
        ProximiioFloor bestZeroFloor = null;

        for (ProximiioNetworkObject child : children) {
            ProximiioFloor check = (ProximiioFloor) child;
            Integer floor = check.getFloorNumber();

            if (floor != null) {
                if (bestZeroFloor == null)
                    bestZeroFloor = check;
                else if (bestZeroFloor.getFloorNumber() != null) {
                    if (bestZeroFloor.getFloorNumber() < 0 && floor <= 0) {
                        if (floor > bestZeroFloor.getFloorNumber())
                            bestZeroFloor = check;
                    } else if (bestZeroFloor.getFloorNumber() > 0 && floor >= 0) {
                        if (floor < bestZeroFloor.getFloorNumber())
                            bestZeroFloor = check;
                    }
                }
            }
        }

        return bestZeroFloor;
    }

    /**
     * Uses the given place, or finds the nearest place from the position; without a place and
     * without all three position values it returns null. A single floor counts only if it has a
     * plan, and several floors are passed to getZeroFloorIndoorAtlas.
     */
    @Nullable
    private ProximiioFloor getNearestIndoorAtlasFloor(@Nullable Double lat, @Nullable Double lon, @Nullable Double accuracy, @Nullable ProximiioPlace place, boolean[] multipleIAFloors) {
        if (place == null) {
            if (lat != null && lon != null && accuracy != null)
                place = getNearestPlace(lat, lon, accuracy);
            else
                return null;
        }

        if (place != null) {
            ArrayList<ProximiioNetworkObject> children = place.getChildren();

            switch (children.size()) {
                case 0:
                    break;
                case 1:
                    ProximiioFloor child = (ProximiioFloor) children.get(0);
                    return child.getIndoorAtlasFloorPlanID() != null ? child : null;
                default:
                    return getZeroFloorIndoorAtlas(children, multipleIAFloors);
            }
        }

        return null;
    }

    /**
     * Considers only floors with a plan and sets multipleIAFloors[0] once a second one appears. A
     * numbered floor replaces a seed without a number; otherwise the zero rule of getZeroFloor
     * applies, so plans on -1 and 0 give 0 with the flag set.
     */
    @Nullable
    private ProximiioFloor getZeroFloorIndoorAtlas(ArrayList<ProximiioNetworkObject> children, boolean[] multipleIAFloors) {
        ProximiioFloor bestZeroFloor = null;

        for (ProximiioNetworkObject child : children) {
            ProximiioFloor check = (ProximiioFloor) child;
            Integer floor = check.getFloorNumber();

            if (check.getIndoorAtlasFloorPlanID() != null) {
                if (bestZeroFloor == null)
                    bestZeroFloor = check;
                else {
                    multipleIAFloors[0] = true;

                    Integer bestFloor = bestZeroFloor.getFloorNumber();

                    if (floor != null && (bestFloor == null ||
                            (bestFloor < 0 && floor <= 0 && floor > bestFloor) ||
                            (bestFloor > 0 && floor >= 0 && floor < bestFloor)))
                        bestZeroFloor = check;
                }
            }
        }

        return bestZeroFloor;
    }

    /**
     * Manages the scanner only for applications that use beacons and only without forceBluetooth;
     * otherwise it returns false and leaves the scanner alone. A changed input is tested directly
     * as well, so a deleted input still counts for this check.
     */
    private boolean checkBluetoothNeeded(double lat, double lon, double accuracy, @Nullable ProximiioInput changedInput) {
        boolean bluetoothNeeded = false;

        if (currentApplication != null && (currentApplication.isEddystones() || currentApplication.isIBeacons()) && !forceBluetooth) {
            if (changedInput != null)
                bluetoothNeeded = bluetoothNeeded(lat, lon, accuracy, changedInput) || bluetoothNeeded(lat, lon, accuracy);
            else
                bluetoothNeeded = bluetoothNeeded(lat, lon, accuracy);

            if (!bluetoothNeeded) {
                if (proximiioBLEScan != null)
                    destroyBLEScan();
            } else if (proximiioBLEScan == null)
                createBLEScan();
        }

        return bluetoothNeeded;
    }

    /**
     * An input counts only if it has a device filter and lies within max(2 × accuracy, 250 m); at
     * 10 m accuracy that is 250 m.
     */
    private boolean bluetoothNeeded(double lat, double lon, double accuracy, ProximiioInput input) {
        if (input.getDeviceFilter() != null) {
            float[] distance = new float[1];
            Location.distanceBetween(lat, lon, input.getLat(), input.getLon(), distance);
            if (distance[0] < Math.max(accuracy * 2.0, POWER_SAVE_TRIGGER_DISTANCE))
                return true;
        }
        return false;
    }

    private boolean bluetoothNeeded(double lat, double lon, double accuracy) {
        for (ProximiioNetworkObject object : inputs.values())
            if (bluetoothNeeded(lat, lon, accuracy, (ProximiioInput) object))
                return true;

        return false;
    }

    /**
     * unclosedScan marks a partial scan. It keeps devicesAvailable true if it was already true,
     * and is processed only when it holds at least as many devices as the last complete scan, for
     * trilateration only.
     */
    void evaluateDevices(Set<ProximiioBLEDevice> devices, boolean unclosedScan) {
        devicesAvailable = !devices.isEmpty() || (devicesAvailable && unclosedScan);

        if (currentApplication != null && !devices.isEmpty() && (!unclosedScan || devices.size() >= lastDevices)) {
            if (!unclosedScan) {
                ProximiioBLEDevice previousDevice = currentDevice;

                // Picks the nearest device on complete scans only. A device without an input is
                // ignored, and a current device without an input or distance is replaced by the
                // first device that has an input.
                for (ProximiioBLEDevice device : devices) {
                    if (device.getInput() != null) {
                        if (currentDevice == null || currentDevice.getInput() == null || currentDevice.getDistance() == null)
                            currentDevice = device;
                        else {
                            float multiplier = device.getInput().getFloor() == currentDevice.getInput().getFloor() ? NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER : FLOOR_CHANGE_CHALLENGER_ACCURACY_MULTIPLIER;
                            if ((device.getDistance() * multiplier) < currentDevice.getDistance())
                                currentDevice = device;
                        }
                    }
                }

                lastDevices = devices.size();

                ProximiioInput input = currentDevice != null ? currentDevice.getInput() : null;
                // A new nearest device may lie on another floor or in another department, so those
                // are rechecked before its position is used.
                if (input != null && previousDevice != currentDevice)
                    checkCurrentDepartment();

                // Without trilateration, the position is the nearest allowed beacon's own
                // coordinates, and its distance serves as accuracy.
                if (!currentApplication.isBluetoothTrilateration() && input != null && (positioningDepartment == null || positioningDepartment.isIBeacons() || positioningDepartment.isEddystones())) {
                    double distance = currentDevice.getDistance();

                    if (positioningDepartment != null) {
                        ProximiioInput.InputType filter = null;

                        // If the current device's beacon type is not used by the positioning
                        // department, the nearest device of an allowed type in the same department
                        // group replaces it; if none exists, no position is produced.
                        if (!positioningDepartment.isEddystones() && input.getInputType() == ProximiioInput.InputType.EDDYSTONE)
                            filter = ProximiioInput.InputType.EDDYSTONE;
                        else if (!positioningDepartment.isIBeacons() && input.getInputType() == ProximiioInput.InputType.IBEACON)
                            filter = ProximiioInput.InputType.IBEACON;

                        if (filter != null) {
                            ProximiioBLEDevice nearestDevice = null;

                            Set<ProximiioBLEDevice> departmentDevices = getDepartmentDevices(devices, currentDevice, filter);

                            for (ProximiioBLEDevice d : departmentDevices) {
                                if (nearestDevice == null || d.getDistance() < nearestDevice.getDistance())
                                    nearestDevice = d;
                            }

                            if (nearestDevice != null) {
                                input = nearestDevice.getInput();
                                distance = nearestDevice.getDistance();
                            } else
                                input = null;
                        }
                    }

                    if (input != null)
                        positionUpdate(input.getLat(), input.getLon(), distance, input, null, ProximiioGeofence.EventType.BEACON, false);
                }
            }

            // Trilateration needs a current device with an input and a distance, and a positioning
            // department that uses at least one beacon type, or none.
            if (currentDevice != null && currentDevice.getInput() != null && currentDevice.getDistance() != null && currentApplication.isBluetoothTrilateration() && (positioningDepartment == null || positioningDepartment.isEddystones() || positioningDepartment.isIBeacons())) {
                ArrayList<double[]> coords = new ArrayList<>();

                ProximiioInput.InputType filter = null;
                if (positioningDepartment != null) {
                    // Excludes the beacon type the department does not use; when it uses both
                    // types, no type is excluded.
                    if (!positioningDepartment.isEddystones())
                        filter = ProximiioInput.InputType.EDDYSTONE;
                    else if (!positioningDepartment.isIBeacons())
                        filter = ProximiioInput.InputType.IBEACON;
                }

                Set<ProximiioBLEDevice> departmentDevices = getDepartmentDevices(devices, currentDevice, filter);

                int j = 0;

                // Pairs each device with every device before it in iteration order: for the j-th
                // device the inner loop stops once i exceeds j, giving n(n−1)/2 pairs without
                // self-pairs. Both loops walk the same unmodified set, so they see the same order.
                for (ProximiioBLEDevice device : departmentDevices) {
                    int i = 0;

                    for (ProximiioBLEDevice device2 : departmentDevices) {
                        i++;
                        if (i > j)
                            break;

                        ProximiioInput input = device.getInput();
                        ProximiioInput input2 = device2.getInput();

                        if (input != null && input2 != null) {
                            double lon1 = input.getLon();
                            double lat1 = input.getLat();
                            double dist1 = device.getDistance();
                            double lon2 = input2.getLon();
                            double lat2 = input2.getLat();
                            double dist2 = device2.getDistance();

                            float[] results = new float[3];
                            Location.distanceBetween(lat1, lon1, lat2, lon2, results);

                            double distance = results[0]; // Meters
                            // The pair's estimate lies along the line from the first device
                            // towards the second at the fraction dist1 / (dist1 + dist2). With
                            // devices 30 m apart and distances 2 and 4, the point is 10 m from the
                            // first device.
                            double ratio = dist1 / (dist1 + dist2);
                            double calculatedDistance = distance * ratio;
                            double direction = results[1] + results[2]; // Average of initial and final bearing
                            direction /= 2;

                            // Metres are converted to degrees at a fixed rate per degree of
                            // latitude, and for longitude that rate is scaled by cos(latitude).
                            double newlat1 = lat1 + ((calculatedDistance * Math.cos(Math.toRadians(direction))) / 111111); // Meters to degrees
                            double newlon1 = lon1 + ((calculatedDistance * Math.sin(Math.toRadians(direction))) / (111111 * Math.cos(Math.toRadians(lat1)))); // Meters to degrees

                            // The weight is the inverse of the nearer distance, so a pair with a 2
                            // m device weighs 0.5 and one with a 10 m device weighs 0.1.
                            coords.add(new double[]{newlon1, newlat1, 1 / Math.min(dist1, dist2)});
                        }
                    }

                    j++;
                }

                // A lone device adds no pair, so its own coordinates are used with weight 1 /
                // distance.
                if (departmentDevices.size() == 1) {
                    ProximiioBLEDevice singleDevice = departmentDevices.iterator().next();

                    if (singleDevice.getInput() != null) {
                        coords.add(new double[]{
                                singleDevice.getInput().getLon(),
                                singleDevice.getInput().getLat(),
                                1 / singleDevice.getDistance()
                        });
                    }
                }

                // The last indoor position joins with weight 0.5, as much as a pair whose nearer
                // device is 2 m away.
                if (currentApplication != null && currentApplication.isIndoorAtlas() && (lastIndoorAtlasLat != 0 || lastIndoorAtlasLon != 0))
                    coords.add(new double[]{lastIndoorAtlasLon, lastIndoorAtlasLat, 0.5});

                if (!coords.isEmpty()) {
                    // Trilateration position
                    double totalWeight = 0;

                    // Weights are normalised to sum to 1: two points weighted 0.5 and 0.25 end up
                    // at 2/3 and 1/3, so the result lies a third of the way from the first point
                    // to the second.
                    for (double[] position : coords)
                        totalWeight += position[2]; // Gather all the weights

                    // for each point in the mix, add lat and long to average
                    double lat = 0;
                    double lon = 0;
                    for (double[] position : coords) {
                        double weight = position[2] / totalWeight; // normalize so they add up to 1
                        // Gather coordinates
                        lon += position[0] * weight;
                        lat += position[1] * weight;
                    }

                    // A lone device with no indoor anchor is reported as BEACON, anything else as
                    // TRILATERATED. A partial scan passes as firstDeviceCheck, so it is only
                    // stored and broadcast.
                    positionUpdate(lat, lon, currentDevice.getDistance() * TRILATERATION_ACCURACY_MULTIPLIER, currentDevice.getInput(), departmentDevices, departmentDevices.size() == 1 && coords.size() == 1 ? ProximiioGeofence.EventType.BEACON : ProximiioGeofence.EventType.TRILATERATED, unclosedScan);
                }

            }
        }
    }

    /**
     * Leaves the set unchanged when the device has no input, the input has no parent, or the
     * department is exclusive but has no parent. Otherwise it keeps the devices under the same
     * department (one level up) when exclusive, or under the department's parent (two levels up)
     * when not.
     */
    private Set<ProximiioBLEDevice> getDepartmentDevices(Set<ProximiioBLEDevice> devices, ProximiioBLEDevice device, @Nullable ProximiioInput.InputType filter) {
        if (device.getInput() != null) {
            ProximiioDepartment department = (ProximiioDepartment) device.getInput().getParent();

            if (department != null && (!department.isExclusiveTrilateration() || department.getParent() != null))
                devices = filterDevicesByParent(devices, department.isExclusiveTrilateration() ? department : department.getParent(), department.isExclusiveTrilateration() ? 1 : 2, filter);
        }
        return devices;
    }

    /**
     * Keeps devices that have a real distance and an input whose ancestor parentNumber levels up
     * is the given object, compared by identity; devices of the excluded type are dropped.
     * getParents(n)[n−1] is that ancestor.
     */
    private Set<ProximiioBLEDevice> filterDevicesByParent(Set<ProximiioBLEDevice> devices, ProximiioNetworkObject parentFilter, int parentNumber, @Nullable ProximiioInput.InputType filter) {
        Set<ProximiioBLEDevice> filteredDevices = new HashSet<>(devices.size());
        for (ProximiioBLEDevice device : devices) {
            if (device.actuallyHasDistance()) {
                ProximiioInput input = device.getInput();
                if (input != null) {
                    ProximiioNetworkObject[] parents = input.getParents(parentNumber);

                    if (parents[parentNumber - 1] == parentFilter && (filter == null || device.getType() != filter))
                        filteredDevices.add(device);
                }
            }
        }
        return filteredDevices;
    }

    /**
     * Requires a non-null currentDevice; it uses the device's input position and distance as a
     * BEACON position.
     */
    private void checkCurrentDepartment() {
        ProximiioInput input = currentDevice.getInput();
        if (input != null)
            checkCurrentDepartment(input, input.getLat(), input.getLon(), currentDevice.getDistance(), ProximiioGeofence.EventType.BEACON);
    }

    /**
     * A floor change goes through changeFloor, which also updates the department; a department
     * change alone goes through changeDepartment. The indoor component is not started without a
     * floor plan here.
     */
    void checkCurrentDepartment(ProximiioInput input, double lat, double lon, @Nullable Double accuracy, ProximiioGeofence.EventType type) {
        if (input != null) {
            ProximiioFloor floor = input.getFloor();
            ProximiioDepartment department = input.getDepartment();

            if (currentFloor != floor)
                changeFloor(floor, lat, lon, accuracy, input, type, department, null, true, false, false);
            else if (currentDepartment != department)
                changeDepartment(department, false);
        }
    }

    void lostDevice(ProximiioBLEDevice device) {
        if (device == currentDevice)
            clearCurrentDevice();
    }

    /**
     * Zeroing the reference position and count lets the next beacon position bypass the speed
     * filter and the next partial scan pass the device-count check.
     */
    void clearCurrentDevice() {
        currentDevice = null;
        lastDeviceLat = 0;
        lastDeviceLon = 0;
        lastDevices = 0;
    }

    /**
     * Switches to the application named by the auth key when applications are loaded and no
     * application is current, no stored app id exists, or the current one differs from the stored
     * id.
     */
    void tokenApplicationSet(@NonNull String applicationID) {
        String savedAppID = ProximiioStorage.getApp(context);

        if (!applications.isEmpty() && (currentApplication == null || savedAppID == null || !currentApplication.getID().equals(savedAppID)))
            matchAppID(applicationID, "Selecting the application specified by auth key");
    }

    /**
     * force reapplies the settings to the same object after updateApplication has changed them in
     * place. On the very first application, remote mode waits for a native fix (tempLocationing),
     * and any other mode loads from the network at once.
     */
    private void setCurrentApplication(@Nullable ProximiioApplication application, boolean force) {
        if (application != currentApplication || force) {
            currentApplication = application;

            if (application != null) {
                if (!firstApplication) {
                    firstApplication = true;

                    if (application.isRemoteMode())
                        tempLocationing = true;
                    else
                        proximiioNetwork.load();
                }

                if (application.isNativePositioning() || application.isRemoteMode()) {
                    if (application.isEddystones() || application.isIBeacons()) {
                        // The refresh flags are read before setNativeIgnore, which may create or
                        // destroy ProximiioLocation.
                        boolean refresh = tempNativePermissions != null;

                        // With beacons present, native location is suspended for a third of the
                        // activation time, so 30000 ms gives 10000 ms.
                        setNativeIgnore(application.getNativeActivationTime() / 3);

                        if (refresh)
                            ProximiioLocation.appRefresh(this, null, proximiioLocationPermissions);
                    } else {
                        boolean refresh = proximiioLocation != null;

                        // Without beacons, setNativeIgnore(0) creates ProximiioLocation at once.
                        setNativeIgnore(0);

                        if (refresh)
                            ProximiioLocation.appRefresh(this, proximiioLocation, proximiioLocationPermissions);
                    }
                }
            }

            // Native location is torn down when the application does not use native positioning or
            // remote mode, or when there is no application.
            if (application == null || (!application.isNativePositioning() && !application.isRemoteMode())) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
            }

            // The scanner exists exactly while the application uses a beacon type; an existing
            // scanner is told about the new application instead of being rebuilt.
            if (application != null && (application.isEddystones() || application.isIBeacons())) {
                if (proximiioBLEScan == null)
                    createBLEScan();
                else
                    proximiioBLEScan.setApplication();
            } else if (proximiioBLEScan != null)
                destroyBLEScan();

            updateIndoorAtlas(true, null, false);
            updateAccelerometer();

            // The connection policy depends on the application, but it needs a completed login.
            if (loggedIn)
                syncNetworkInterval();

            proximiioLocationPermissions.applicationLoaded();

            if (application != null)
                api.api("io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION", application);
        }
    }

    void setCurrentApplication(@Nullable ProximiioApplication application) {
        setCurrentApplication(application, false);
    }

    /**
     * Selection order while none is current: the stored app id if present, else the application of
     * the auth token, else the first application added.
     */
    void addApplication(ProximiioApplication application) {
        applications.put(application.getID(), application);
        api.api("io.prinedex.proximiiolibrary.action.ADDED_APPLICATION", application);

        if (currentApplication == null) {
            String appID = ProximiioStorage.getApp(context);
            String savedAppID = ProximiioStorage.getTokenApplication(context);

            if (appID != null || savedAppID != null) {
                if (appID != null) {
                    if (application.getID().equals(appID))
                        setCurrentApplication(application);
                } else if (application.getID().equals(savedAppID))
                    setCurrentApplication(application);
            } else
                setCurrentApplication(application);
        }
    }

    /**
     * Updates the stored object in place, so existing references stay valid. A change to the
     * trilateration setting drops currentDevice, so the nearest-device choice starts over. An
     * unknown id is treated as an addition.
     */
    void updateApplication(ProximiioApplication application) {
        ProximiioApplication oldApplication = applications.get(application.getID());
        if (oldApplication != null) {
            boolean hadTrilateration = oldApplication.isBluetoothTrilateration();
            oldApplication.update(application);

            if (currentApplication == oldApplication && hadTrilateration != oldApplication.isBluetoothTrilateration())
                currentDevice = null;

            if (currentApplication == oldApplication)
                setCurrentApplication(oldApplication, true);

            api.api("io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION", oldApplication);
        } else {
            Log.w(TAG, "Received ProximiioApplication update but no corresponding ID was found! Adding instead.");
            addApplication(application);
        }
    }

    /**
     * Returns whether the id was found and selected.
     */
    boolean matchAppID(String savedAppID, String messageOnSuccess) {
        ProximiioApplication foundApplication = applications.get(savedAppID);
        if (foundApplication != null) {
            setCurrentApplication(foundApplication);
            return true;
        }
        return false;
    }

    /**
     * When the current application is deleted, the replacement is the auth token's application if
     * it differs from the deleted one and still exists, otherwise the first one left in HashMap
     * order, or null if none are left.
     */
    void deleteApplication(String id) {
        ProximiioApplication deletedApplication = applications.remove(id);
        if (deletedApplication != null) {
            if (currentApplication == deletedApplication) {
                String savedAppID = ProximiioStorage.getTokenApplication(context);

                if (applications.isEmpty()) {
                    Log.w(TAG, "No new applications available!");
                    setCurrentApplication(null);
                } else {
                    if (savedAppID != null && !deletedApplication.getID().equals(savedAppID)) {
                        if (!matchAppID(savedAppID, "Selecting the application specified by auth key")) {
                            Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                            setCurrentApplication(applications.values().iterator().next());
                        }
                    } else
                        setCurrentApplication(applications.values().iterator().next());
                }
            }

            api.api("io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION", deletedApplication);
        }
    }

    /**
     * Called once applications are loaded. If none was selected while they arrived, it tries the
     * auth token's application and otherwise falls back to the first application in HashMap order.
     */
    void applicationsLoaded() {
        initStatus = InitStatus.APPLICATIONS;

        if (currentApplication == null && !applications.isEmpty()) {
            String savedAppID = ProximiioStorage.getApp(context);

            if (savedAppID != null) {
                Log.w(TAG, "Application specified by API not found!");

                String savedAuthAppID = ProximiioStorage.getTokenApplication(context);
                if (savedAuthAppID != null) {
                    if (matchAppID(savedAuthAppID, "Selecting the application specified by auth key"))
                        return;
                    else
                        Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                }
            } else {
                Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
            }

            setCurrentApplication(applications.values().iterator().next());
        }
    }

    /**
     * These callbacks overwrite initStatus without comparing it, so they rely on the database
     * reporting the stages in enum order.
     */
    void placesLoaded() {
        initStatus = InitStatus.PLACES;
    }

    void floorsLoaded() {
        initStatus = InitStatus.FLOORS;
    }

    void departmentsLoaded() {
        initStatus = InitStatus.DEPARTMENTS;
    }

    void inputsLoaded() {
        initStatus = InitStatus.INPUTS;
    }

    void geofencesLoaded() {
        initStatus = InitStatus.GEOFENCES;
    }

    void updateNetworkObject(ProximiioNetworkObject newObject) {
        // Incoming objects must have a type registered in networkMap; a known id is merged into
        // the existing object, an unknown one is added.
        ProximiioNetworkObject object = networkMap.get(newObject.getType()).get(newObject.getID());
        if (object != null) {
            // The old plan id is read before update overwrites it, so floorPlanFloors can drop the
            // old key.
            String previousIAPlanID = null; // In case IndoorAtlas Plan ID changes

            if (object.getType() == ProximiioNetworkObject.ObjectType.FLOORS)
                previousIAPlanID = ((ProximiioFloor) object).getIndoorAtlasFloorPlanID();

            boolean parentChanged = object.update(newObject);
            if (parentChanged)
                setParent(object);

            // Descriptions list ancestor names, so they are rebuilt for all children after a name
            // or parent change.
            for (ProximiioNetworkObject child : object.getAllChildren())
                setDescription(child);

            switch (object.getType()) {
                case GEOFENCES:
                    geofencesUpdated = true;
                    break;
                case INPUTS:
                    ProximiioInput input = (ProximiioInput) object;
                    ProximiioBLEDeviceFilter filter = input.getDeviceFilter();

                    if (filter != null) {
                        // When the scanner handles the changed input itself, nothing more is
                        // needed; otherwise a changed parent may move the current device to
                        // another department.
                        if (proximiioBLEScan != null ? proximiioBLEScan.inputChanged(input) : false) {
                            // Nothing to do, ProximiioBLEScan handles it
                        } else if (parentChanged) {
                            // Check that the current device still points to the right department
                            if (currentDevice != null && filter.equals(currentDevice))
                                checkCurrentDepartment();
                        }

                        // While native location is current, a moved or changed beacon input can
                        // start or stop scanning.
                        if (nativeUpdated)
                            checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                    } else {
                        // An input that lost its device filter is no longer scanned for and leaves
                        // filters.
                        if (proximiioBLEScan != null)
                            proximiioBLEScan.inputRemoved(input);
                        filters.remove(input);
                    }
                    break;
                case DEPARTMENTS:
                    boolean departmentChanged = false;

                    // Reapplying the current department picks up changed positioning settings; if
                    // the department moved to another floor, the current floor follows it.
                    if (currentDepartment == object) {
                        departmentChanged = changeDepartment(currentDepartment, false);
                        if (parentChanged)
                            changeFloor((ProximiioFloor) currentDepartment.getParent(), lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment, null, false, departmentChanged, false);
                    }

                    // A positioning department that no longer modifies positioning is dropped,
                    // unless changeDepartment has already replaced it above.
                    if (positioningDepartment == object && !departmentChanged)
                        changePositioningDepartment(positioningDepartment.isModifyPositioning() ? positioningDepartment : null, false);
                    break;
                case FLOORS:
                    ProximiioFloor floor = (ProximiioFloor) object;

                    // Keeps floorPlanFloors keyed by the floor's present plan id: the old key
                    // goes, and the new key is added when it differs.
                    if (floor.getIndoorAtlasFloorPlanID() != null) {
                        if (!floor.getIndoorAtlasFloorPlanID().equals(previousIAPlanID)) {
                            if (previousIAPlanID != null)
                                floorPlanFloors.remove(previousIAPlanID);

                            floorPlanFloors.put(floor.getIndoorAtlasFloorPlanID(), floor);
                        }
                    } else if (previousIAPlanID != null)
                        floorPlanFloors.remove(previousIAPlanID);

                    if (currentFloor == object)
                        changeFloor(currentFloor, lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment, null, isTrilaterationActive(), false, false);
                    else
                        checkIndoorAtlasFloor(floor);
                    break;
            }

            // Broadcast with the incoming object's type, after all links and state have been
            // adjusted.
            dataChanged(newObject.getType(), ProximiioFirebase.Request.UPDATE, object);
        } else
            addNetworkObject(newObject);
    }

    @Nullable
    ProximiioNetworkObject deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        // The object is removed from its store first, then unlinked, then every piece of state
        // that pointed at it is reset.
        ProximiioNetworkObject object = networkMap.get(type).remove(id);

        if (object != null) {
            deleteNetworkObject(object);

            switch (type) {
                case GEOFENCES:
                    ProximiioGeofence fence = (ProximiioGeofence) object;
                    // An entered geofence exits at the last position with type DELETED, so clients
                    // get the exit event and dwell time.
                    if (fence.isEntered()) {
                        Long dwell = geofenceEvent(lastLat, lastLon, lastAccuracy, fence, null, null, ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.DELETED);
                        api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", fence, dwell);
                        geofencesEntered.remove(fence);
                    }
                    break;
                case INPUTS:
                    ProximiioInput input = (ProximiioInput) object;

                    if (input.getDeviceFilter() != null) {
                        if (proximiioBLEScan != null)
                            proximiioBLEScan.inputRemoved(input);

                        filters.remove(input);

                        if (nativeUpdated)
                            checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                    }
                    break;
                case DEPARTMENTS:
                    if (positioningDepartment == object)
                        changePositioningDepartment(null, false);

                    if (currentDepartment == object)
                        changeDepartment(null, false);
                    break;
                case FLOORS:
                    ProximiioFloor floor = (ProximiioFloor) object;

                    if (floor.getIndoorAtlasFloorPlanID() != null)
                        floorPlanFloors.remove(floor.getIndoorAtlasFloorPlanID());

                    // Clearing the floor exits every entered geofence that is not at the null
                    // floor and broadcasts the change.
                    if (currentFloor == object)
                        changeFloor(null, lastLat, lastLon, lastAccuracy, null, lastType, null, null, false, false, false);
                    break;
            }
        }

        return object;
    }

    /**
     * Unlinks the object in both directions. Children lose their parent reference but keep their
     * parent id, so addNetworkObject can reattach them if an object with that id arrives again.
     */
    private void deleteNetworkObject(ProximiioNetworkObject object) {
        ProximiioNetworkObject parent = object.getParent();

        if (parent != null) {
            parent.removeChild(object);
            object.setParent(null);
        }

        ArrayList<ProximiioNetworkObject> children = object.getChildren();

        // Walks from the end so that removals do not move the entries still to be visited.
        for (int i = children.size() - 1; i >= 0; i--) {
            ProximiioNetworkObject child = children.get(i);
            child.setParent(null);
            object.removeChild(child);
        }
    }

    /**
     * Objects may arrive in any order: a new object links to its parent if that already exists,
     * and adopts existing children that name its id but have no parent yet.
     */
    void addNetworkObject(ProximiioNetworkObject object) {
        ProximiioNetworkObject.ObjectType type = object.getType();
        networkMap.get(type).put(object.getID(), object);

        setParent(object);

        ProximiioNetworkObject.ObjectType[] childTypes = children.get(type);

        for (ProximiioNetworkObject.ObjectType childType : childTypes) {
            for (ProximiioNetworkObject child : networkMap.get(childType).values()) {
                String parentID = child.getParentID();
                if (parentID != null && child.getParent() == null)
                    if (parentID.equals(object.getID()))
                        setParentChild(object, child);
            }
        }

        switch (type) {
            case GEOFENCES:
                geofencesUpdated = true;

                ProximiioGeofence fence = (ProximiioGeofence) object;
                // A fence that arrives already entered joins geofencesEntered without a new enter
                // event.
                if (fence.isEntered())
                    geofencesEntered.add(fence);
                break;
            case INPUTS:
                ProximiioInput input = (ProximiioInput) object;

                // Only inputs with a device filter are scanned for; they are added to filters and
                // the scanner, and scanning is re-evaluated while native location is current.
                if (input.getDeviceFilter() != null) {
                    filters.add(input);
                    if (proximiioBLEScan != null)
                        proximiioBLEScan.inputAdded(input);
                    if (nativeUpdated)
                        checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                }
                break;
            case FLOORS:
                ProximiioFloor floor = (ProximiioFloor) object;

                if (floor.getIndoorAtlasFloorPlanID() != null)
                    floorPlanFloors.put(floor.getIndoorAtlasFloorPlanID(), floor);

                // A new floor may carry the plan the indoor component currently reports.
                checkIndoorAtlasFloor(floor);
                break;
        }

        dataChanged(type, ProximiioFirebase.Request.CREATE, object);
    }

    /**
     * A missing parent leaves the object unlinked until addNetworkObject for the parent adopts it.
     */
    private void setParent(ProximiioNetworkObject object) {
        String pID = object.getParentID();
        if (pID != null) {
            ProximiioNetworkObject.ObjectType parentType = parents.get(object.getType());
            if (parentType != null) {
                ProximiioNetworkObject parent = networkMap.get(parentType).get(pID);
                if (parent != null)
                    setParentChild(parent, object);
            }
        }
    }

    private void setParentChild(ProximiioNetworkObject parent, ProximiioNetworkObject object) {
        object.setParent(parent);
        parent.addChild(object);
        setDescription(object);
    }

    /**
     * Joins ancestor names, nearest first, with ", "; an input under "Lobby" on "Floor 1" in "HQ"
     * gets "Lobby, Floor 1, HQ". The loop stops at the first null ancestor.
     */
    private void setDescription(ProximiioNetworkObject object) {
        StringBuilder description = new StringBuilder();

        for (ProximiioNetworkObject parent : object.getParents(ProximiioNetworkObject.MAX_PARENTS)) {
            if (parent == null)
                // No more parents
                break;

            if (description.length() != 0)
                description.append(", ");

            description.append(parent.getName());
        }

        object.setExtraDescription(description.toString());
    }

    /**
     * Translates an object type and change kind into the matching ADDED, UPDATED or REMOVED
     * broadcast.
     */
    void dataChanged(ProximiioNetworkObject.ObjectType type, ProximiioFirebase.Request request, ProximiioNetworkObject object) {
        switch (type) {
            case PLACES:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_PLACE", object);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_PLACE", object);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_PLACE", object);
                        break;
                }
                break;
            case FLOORS:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_FLOOR", object);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_FLOOR", object);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_FLOOR", object);
                        break;
                }
                break;
            case DEPARTMENTS:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT", object);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT", object);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT", object);
                        break;
                }
                break;
            case INPUTS:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_INPUT", object);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_INPUT", object);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_INPUT", object);
                        break;
                }
                break;
            case GEOFENCES:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE", object);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE", object);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE", object);
                        break;
                }
                break;
        }
    }

    /**
     * Makes the floor current when its plan is the one the indoor component reports; ignored while
     * trilateration supplies positions.
     */
    private void checkIndoorAtlasFloor(ProximiioFloor floor) {
        if (proximiioIndoorAtlas != null && !isTrilaterationActive()) {
            String indoorAtlasPlanId = proximiioIndoorAtlas.getFloorPlanID();
            if (indoorAtlasPlanId != null && indoorAtlasPlanId.equals(floor.getIndoorAtlasFloorPlanID()))
                changeFloor(floor, lastLat, lastLon, lastAccuracy, null, ProximiioGeofence.EventType.INDOORATLAS, null, null, false, true, true);
        }
    }

    /**
     * The indoor component runs only if the application enables it with both keys, the current
     * floor has a plan or callback allows starting without one, and the positioning department
     * allows it; otherwise it is torn down. Changed keys rebuild it.
     */
    private void updateIndoorAtlas(boolean callback, @Nullable ProximiioPlace forDepartmentChangePlace, boolean departmentChanged) {
        if (currentApplication != null && currentApplication.isIndoorAtlas() && currentApplication.getIndoorAtlasApiKey() != null && currentApplication.getIndoorAtlasApiKeySecret() != null && ((currentFloor != null && currentFloor.getIndoorAtlasFloorPlanID() != null) || callback) && (positioningDepartment == null || positioningDepartment.isIndoorAtlas())) {
            if (proximiioIndoorAtlas != null && (!currentApplication.getIndoorAtlasApiKey().equals(proximiioIndoorAtlas.getApiKey()) || !currentApplication.getIndoorAtlasApiKeySecret().equals(proximiioIndoorAtlas.getApiSecret())))
                destroyIndoorAtlas();

            if (proximiioIndoorAtlas == null) {
                proximiioIndoorAtlas = new ProximiioIndoorAtlas(context, currentApplication.getIndoorAtlasApiKey(), currentApplication.getIndoorAtlasApiKeySecret(), this, foreground);
                updateAccelerometer();
            }

            if (currentFloor != null) {
                ProximiioPlace place = forDepartmentChangePlace;

                // Unless a department change supplied the place, the current floor's place is used
                // when it holds several plan floors, so the component gets the venue; otherwise it
                // gets the single floor plan.
                if (!departmentChanged) {
                    boolean[] multipleIAFloors = new boolean[1];
                    ProximiioFloor nearestIndoorAtlasFloor = getNearestIndoorAtlasFloor(null, null, null, currentFloor.getPlace(), multipleIAFloors);

                    place = (multipleIAFloors[0] && nearestIndoorAtlasFloor != null) ? nearestIndoorAtlasFloor.getPlace() : null;
                }

                if (place != null) {
                    String venueID = place.getIndoorAtlasVenueID();
                    if (venueID != null)
                        proximiioIndoorAtlas.setVenueID(venueID);
                } else {
                    String plan = currentFloor.getIndoorAtlasFloorPlanID();
                    if (plan != null)
                        proximiioIndoorAtlas.setFloorPlanID(plan);
                }
            }
        } else {
            destroyIndoorAtlas();
            updateAccelerometer();
        }
    }

    private void destroyFirebase() {
        if (proximiioFirebase != null) {
            proximiioFirebase.destroy();
            proximiioFirebase = null;
        }
    }

    /**
     * Zeroing the last indoor position removes it as a trilateration anchor.
     */
    private void destroyIndoorAtlas() {
        if (proximiioIndoorAtlas != null) {
            proximiioIndoorAtlas.destroy();
            proximiioIndoorAtlas = null;
            lastIndoorAtlasLat = 0;
            lastIndoorAtlasLon = 0;
        }
    }

    /**
     * Stopping the scan also forgets the current device and may stop the accelerometer, which runs
     * only alongside a scanner or the indoor component.
     */
    private void destroyBLEScan() {
        if (proximiioBLEScan != null) {
            proximiioBLEScan.destroy();
            proximiioBLEScan = null;
            clearCurrentDevice();
            updateAccelerometer();
        }
    }

    void createBLEScan() {
        if (proximiioBLEScan == null) {
            proximiioBLEScan = new ProximiioBLEScan(this, context, proximiioNetwork, proximiioLocationPermissions, proximiioDatabase, api, foreground);
            updateAccelerometer();
        }
    }

    private void lostGeofences(double lat, double lon, @Nullable Double accuracy, @Nullable ProximiioInput input, ProximiioGeofence.EventType type, boolean all) {
        // Iterates backwards so remove(i) does not skip the next element. With all=false only
        // fences not atFloor(currentFloor) exit, so callers must set currentFloor first.
        for (int i = geofencesEntered.size() - 1; i >= 0; i--) {
            ProximiioGeofence g = geofencesEntered.get(i);

            // all is true only during destroy; floor changes pass false and exit only the fences
            // not at the new floor.
            if (g.isEntered() && (all || !g.atFloor(currentFloor))) {
                Long dwell = geofenceEvent(lat, lon, accuracy, g, input, null, ProximiioGeofence.Event.EXIT, type);
                api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", g, dwell);
                g.setEntered(false, proximiioDatabase);
                geofencesEntered.remove(i);
            }
        }
    }

    void setDatabaseEventTimestamp(String timestamp) {
        ProximiioStorage.setDatabaseEventTimestamp(timestamp, context);
    }

    /**
     * Builds the event JSON and reads its dwell time. Clients are then asked for metadata through
     * api.api, and the callback attaches any metadata under "data" before handing the event to the
     * network. The returned dwell is null when the event has none or cannot be built.
     */
    @Nullable
    Long geofenceEvent(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence g, @Nullable ProximiioInput input, @Nullable Set<ProximiioBLEDevice> devices, ProximiioGeofence.Event event, ProximiioGeofence.EventType type) {
        final JSONObject fenceEvent = ProximiioJSONHelper.getEventJSON(lat, lon, accuracy, g, input, devices, event, type, proximiioNetwork.getID());
        Long dwell = null;

        if (fenceEvent != null) {
            if (fenceEvent.has("dwellTime")) {
                try {
                    dwell = fenceEvent.getLong("dwellTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA", o -> {
                JSONObject json = (JSONObject) o[0];

                if (json != null && json.length() > 0) {
                    try {
                        fenceEvent.getJSONObject("data").put("metadata", json);
                        Log.d(TAG, "Got metadata: " + json);
                    } catch (JSONException e) {
                        Log.e(TAG, "No data object in event!", e);
                    }
                }

                proximiioNetwork.geofenceEvent(fenceEvent);
            }, new Object[]{lat, lon, accuracy, g, dwell, input, event, type});
        }

        return dwell;
    }

    /**
     * Forwards the state to the scanner and the indoor component; it can also start or stop the
     * accelerometer in FOREGROUND mode.
     */
    void setForegroundStatus(boolean foreground) {
        this.foreground = foreground;
        if (proximiioBLEScan != null)
            proximiioBLEScan.setForeground(foreground);
        if (proximiioIndoorAtlas != null)
            proximiioIndoorAtlas.setForeground(foreground);
        updateAccelerometer();
    }

    /**
     * The accelerometer runs only with an application and an active scanner or indoor component.
     * FOREGROUND falls through to ALWAYS while the service is in the foreground.
     */
    private void updateAccelerometer() {
        if (currentApplication != null && (proximiioBLEScan != null || proximiioIndoorAtlas != null)) {
            switch (currentApplication.getAccelerometer()) {
                case DISABLED:
                    destroyAccelerometer();
                    break;
                case FOREGROUND:
                    if (!foreground) {
                        destroyAccelerometer();
                        break;
                    }
                case ALWAYS:
                    createAccelerometer();
                    break;
            }
        } else
            destroyAccelerometer();
    }

    /**
     * Reports moving after teardown, so the speed filter uses the moving cap when there is no
     * accelerometer.
     */
    private void destroyAccelerometer() {
        if (proximiioAccelerometer != null) {
            proximiioAccelerometer.destroy();
            proximiioAccelerometer = null;
            deviceMoving();
        }
    }

    /**
     * Creation depends on the device having the sensor. The distance callback adds to the session
     * distance and the stored total and extends the time span; updatePositioningAllowed gives the
     * new accelerometer the current allow/prohibit state.
     */
    private void createAccelerometer() {
        if (proximiioAccelerometer == null && ProximiioAccelerometer.hasSensor(context)) {
            proximiioAccelerometer = new ProximiioAccelerometer(context, new ProximiioAccelerometer.Callback() {
                @Override
                public void moving() {
                    deviceMoving();
                }

                @Override
                public void still() {
                    deviceStill();
                }

                @Override
                public void distance(float distance, long from, long till) {
                    ProximiioService.this.distance += distance; // Session specific distance

                    ProximiioStorage.addTotalDistance(distance, context);

                    if (distanceFrom == 0)
                        distanceFrom = from;

                    distanceTill = till;
                }
            });

            updatePositioningAllowed();
        }
    }

    /**
     * Restarting the transition timer starts the speed-cap ramp in positionUpdate from the moving
     * limit towards the still limit.
     */
    private void deviceStill() {
        if (proximiioBLEScan != null)
            proximiioBLEScan.setDeviceStill(true);

        deviceStill = true;
        deviceStillChangeTimer = System.nanoTime();
        api.api("io.prinedex.proximiiolibrary.action.DEVICE_STILL");
    }

    /**
     * Restarting the transition timer ramps the speed cap from the still limit up to the moving
     * limit.
     */
    private void deviceMoving() {
        if (proximiioBLEScan != null)
            proximiioBLEScan.setDeviceStill(false);

        deviceStill = false;
        deviceStillChangeTimer = System.nanoTime();

        api.api("io.prinedex.proximiiolibrary.action.DEVICE_MOVING");
    }

    /**
     * Handed to bound clients, which reach the service only through the shared
     * ProximiioServiceAPI.
     */
    class Binder extends android.os.Binder {
        ProximiioServiceAPI getServiceAPI() {
            return api;
        }
    }

    /**
     * The order values let loginSucceeded compare progress, so initStatus is raised to LOGIN only
     * if it has not gone past it.
     */
    enum InitStatus {
        NONE(0), LOGIN(1), APPLICATIONS(2), PLACES(3), FLOORS(4), DEPARTMENTS(5), INPUTS(6), GEOFENCES(7), DONE(8);

        private final int order;

        InitStatus(int order) {
            this.order = order;
        }

        final int toInt() {
            return order;
        }
    }

    /**
     * Result of comparing the given credentials with the stored login: none stored, the same, or
     * different.
     */
    enum LoginKeyStatus {
        NEW_KEY, SAME, DIFFERENT
    }
}
