/*
 * Routes service events to in-process listeners and to broadcast receivers in the app's own
 * package, and keeps the set of registered listeners. Each event goes through api(), which loops
 * over the registered listeners and then sends a package-local broadcast when some receiver in the
 * package declares that action. While api() is looping, listener changes wait in two queues, and
 * the outermost call applies them once it unwinds. A newly registered listener is sent the state
 * that is already loaded, step by step according to the service's init status, so it does not miss
 * events that fired before it arrived. UI requests go to the most recently enabled UI client, and
 * login, auth, edit and configuration calls are passed on to the service and the network layer.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.api.ResolvableApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ProximiioServiceAPI {

    private static final String TAG = "ProximiioServiceAPI";

    /**
     * Final receiver for ordered broadcasts sent with a callback. It reads the callback id from
     * the intent, merges any JSON that earlier receivers added to the result extras, and hands the
     * merged object to the matching APICallback exactly once. It only acts on
     * GEOFENCE_EVENT_METADATA.
     */
    private final BroadcastReceiver resultReceiver;

    private final ProximiioService service;
    private final Handler handler;
    /**
     * setListener removes any pending post of this runnable from handler, so registering a
     * listener cancels whatever the runnable was scheduled to do.
     */
    private final Runnable daemonRunnable;
    private final Context context;
    private final ProximiioNetwork proximiioNetwork;
    private final ProximiioLocationPermissions proximiioLocationPermissions;

    /**
     * The constructor stores these map references directly, so they are the same objects the
     * caller passes in. The catch-up code in setListener casts each value to its concrete type, so
     * places must hold ProximiioPlace values, floors ProximiioFloor, and so on.
     */
    private final HashMap<String, ProximiioNetworkObject> places;
    private final HashMap<String, ProximiioNetworkObject> floors;
    private final HashMap<String, ProximiioNetworkObject> departments;
    private final HashMap<String, ProximiioNetworkObject> inputs;
    private final HashMap<String, ProximiioNetworkObject> geofences;
    private final HashMap<String, ProximiioApplication> applications;

    /**
     * Keyed by class name, so a class has at most one listener, and registering again under the
     * same name replaces the earlier one. Values may be null; api() skips null entries, but
     * hasClients() still counts them.
     */
    private final HashMap<String, ProximiioListener> clients;
    /**
     * Class names whose presence keeps the service in foreground status. The status is switched on
     * when the set goes from empty to non-empty and off when it goes back to empty.
     */
    private final HashSet<String> foregroundClients;
    /**
     * The most recently enabled UI client sits at index 0, and apiUI() only talks to that entry.
     * Enabling the same object twice adds it twice, and one disable removes only the first copy.
     */
    private final ArrayList<ProximiioAPI> uiClients;

    /**
     * Nesting depth of api() calls in progress. While it is above zero, clients is being iterated,
     * so setListener and removeListener queue their changes instead of changing the map.
     */
    private int clientsLock;
    /**
     * The two queues never hold the same name at once: queuing an addition drops a pending removal
     * of that name, and the reverse. The last call before the queues are applied therefore wins.
     */
    private final HashSet<String> removalQueue;
    private final HashMap<String, ProximiioListener> additionQueue;

    /**
     * Pending callbacks keyed by callback.hashCode(), the same number that is sent in the intent
     * extra. An entry is removed when resultReceiver handles it, so each callback fires at most
     * once.
     */
    private final SparseArray<APICallback> apiCallbacks;

    /**
     * Actions that at least one receiver in this package declares. It is filled once in the
     * constructor, and checkAction() looks up this set.
     */
    private final HashSet<String> actions;

    ProximiioServiceAPI(ProximiioService service, Context context, Handler handler, Runnable daemonRunnable, ProximiioNetwork proximiioNetwork,
                        ProximiioLocationPermissions proximiioLocationPermissions,
                        HashMap<String, ProximiioNetworkObject> places,
                        HashMap<String, ProximiioNetworkObject> floors,
                        HashMap<String, ProximiioNetworkObject> departments,
                        HashMap<String, ProximiioNetworkObject> inputs,
                        HashMap<String, ProximiioNetworkObject> geofences,
                        HashMap<String, ProximiioApplication> applications) {
        this.service = service;
        this.handler = handler;
        this.daemonRunnable = daemonRunnable;
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;
        this.proximiioLocationPermissions = proximiioLocationPermissions;

        this.places = places;
        this.floors = floors;
        this.departments = departments;
        this.inputs = inputs;
        this.geofences = geofences;
        this.applications = applications;

        clients = new HashMap<>();
        foregroundClients = new HashSet<>();
        uiClients = new ArrayList<>();

        removalQueue = new HashSet<>();
        additionQueue = new HashMap<>();

        apiCallbacks = new SparseArray<>();
        actions = new HashSet<>();

        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction() != null) {
                    String action = intent.getAction();
                    switch(action) {
                        case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                            // Passing false means no empty Bundle is created, so bundle is null
                            // when no receiver set result extras.
                            Bundle bundle = getResultExtras(false);
                            // -1 is returned when the intent carries no callback id.
                            // apiCallbacks.get then returns null for it unless something was
                            // stored under -1.
                            int code = intent.getIntExtra("io.prinedex.proximiiolibrary.extra.apiCallback", -1);
                            APICallback callback = apiCallbacks.get(code);
                            // The entry is removed before the callback runs, so a second delivery
                            // of the same id finds nothing and does nothing.
                            if(callback != null) {
                                //Remove
                                apiCallbacks.remove(code);
                                try {
                                    // completeJSON holds the metadata that the in-process
                                    // listeners returned, collected in api(). If it cannot be
                                    // parsed, the outer catch runs instead.
                                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("io.prinedex.proximiiolibrary.extra.completeJSON"));
                                    if(bundle != null) {
                                        // An ordered receiver earlier in the chain can put a JSON
                                        // string under this key in the result extras to add its
                                        // own metadata.
                                        String additionalJSON = bundle.getString("io.prinedex.proximiiolibrary.extra.json");
                                        if(additionalJSON != null) {
                                            try {
                                                JSONObject eventJSONObject = new JSONObject(additionalJSON);
                                                // Uses the same argument order as api() uses when
                                                // collecting listener metadata into completeJSON.
                                                // The receiver's JSON is combined into jsonObject,
                                                // and jsonObject is what the callback receives.
                                                ProximiioJSONHelper.concatJSONObjects(eventJSONObject, jsonObject);
                                            } catch (JSONException e) {
                                                // A bad receiver payload is logged only, and the
                                                // callback still gets the listener-collected JSON.
                                                Log.e(TAG, "Couldn't parse JSON from BroadcastReceiver result", e);
                                            }
                                        }
                                    }
                                    callback.api(jsonObject);
                                } catch (JSONException e) {
                                    Log.e(TAG, "Couldn't find original metadata!", e);
                                    // The cast makes the varargs array hold one null element.
                                    // Passing null without the cast would make args itself null.
                                    callback.api((Object) null);
                                }
                            }
                            break;
                    }
                }
            }
        };

        // Only broadcast actions that have a receiver registered in this package
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        // Each action is checked with an intent limited to this package, so only receivers
        // declared by the app count. A receiver enabled after construction is not picked up,
        // because the set is never refreshed.
        for(String action : ProximiioAPI.ALL_ACTIONS) {
            intent.setAction(action);
            List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);
            if(!list.isEmpty())
                actions.add(action);
        }
    }

    /**
     * Counts entries whose listener is null, and does not count additions still waiting in
     * additionQueue.
     */
    boolean hasClients() { return !clients.isEmpty(); }

    private boolean checkAction(String action) {
        return actions.contains(action);
    }

    void addForegroundClient(String className) {
        // ProximiioMapHelper never affects foreground status. The emptiness check comes before
        // add(), so setForegroundStatus(true) is called only on the first foreground client, not
        // for each one.
        if(!className.equals("ProximiioMapHelper")) {
            if(foregroundClients.isEmpty()) service.setForegroundStatus(true);
            foregroundClients.add(className);
        }
    }

    void removeForegroundClient(String className) {
        // remove() returns false for a name that was never added, so removing an unknown name
        // never turns foreground status off.
        if(foregroundClients.remove(className) && foregroundClients.isEmpty()) service.setForegroundStatus(false);
    }

    void setListener(String className, @Nullable ProximiioListener proximiioListener) { setListener(className, proximiioListener, false); }

    /**
     * secondary is true only when a queued registration is replayed from api(). That replay skips
     * the foreground bookkeeping and catch-up callbacks, because both already ran when the
     * registration was first requested.
     */
    private void setListener(String className, @Nullable ProximiioListener proximiioListener, boolean secondary) {
        handler.removeCallbacks(daemonRunnable);

        if(!secondary)
            addForegroundClient(className);

        // The catch-up callbacks below run immediately, even when registration is only queued, so
        // the replay of a queued registration skips them.
        if(clientsLock == 0)
            clients.put(className, proximiioListener);
        else {
            // Cancels a removal queued earlier in the same dispatch, so the replay does not remove
            // the listener just added.
            removalQueue.remove(className);
            additionQueue.put(className, proximiioListener);
        }

        if(proximiioListener != null && !secondary) {
            // The init status is treated as cumulative tiers, and each threshold below adds one
            // more category of replayed state. For example, at status 4 the listener gets loggedIn
            // (if logged in), every application, the current application, every place and every
            // floor, but no departments, inputs, geofences or itemsLoaded.
            int status = service.getInitStatus().toInt();

            if(status > 0) {
                // An online login reports true. An offline login that uses the stored token
                // reports false. If neither applies, nothing is sent.
                if(service.isLoggedIn())
                    proximiioListener.loggedIn(true, ProximiioStorage.getToken(context));
                else if(service.isLoggedInOffline()) {
                    proximiioListener.loggedIn(false, ProximiioStorage.getToken(context));
                }
            }
            if(status >= 2) {
                for(ProximiioApplication proximiioApplication : applications.values()) {
                    proximiioListener.addedApplication(proximiioApplication);
                }
                // The active application is announced after all applications, matching the order
                // used by the live events.
                if(service.getCurrentApplication() != null) proximiioListener.activatedApplication(service.getCurrentApplication());
            }
            if(status >= 3) {
                for(ProximiioNetworkObject networkObject : places.values()) {
                    proximiioListener.addedPlace((ProximiioPlace) networkObject);
                }
            }
            if(status >= 4) {
                for(ProximiioNetworkObject networkObject : floors.values()) {
                    proximiioListener.addedFloor((ProximiioFloor) networkObject);
                }
            }
            if(status >= 5) {
                for(ProximiioNetworkObject networkObject : departments.values()) {
                    proximiioListener.addedDepartment((ProximiioDepartment) networkObject);
                }
            }
            if(status >= 6) {
                for(ProximiioNetworkObject networkObject : inputs.values()) {
                    proximiioListener.addedInput((ProximiioInput) networkObject);
                }
            }
            if(status >= 7) {
                for(ProximiioNetworkObject networkObject : geofences.values()) {
                    proximiioListener.addedGeofence((ProximiioGeofence) networkObject);
                }
            }
            // itemsLoaded comes before the current-state events, so the listener sees the full
            // item set before geofence, floor, department and position updates.
            if(status >= 8) {
                proximiioListener.itemsLoaded();

                for(ProximiioGeofence geofence : service.getGeofencesEntered())
                    proximiioListener.geofenceEnter(geofence);

                if(service.getCurrentFloor() != null)
                    proximiioListener.changedFloor(service.getCurrentFloor());

                if(service.getCurrentDepartment() != null)
                    proximiioListener.changedDepartment(service.getCurrentDepartment());

                // A position of exactly 0,0 is treated as no known position and is not replayed.
                if(service.getLastLat() != 0 || service.getLastLon() != 0)
                    proximiioListener.position(service.getLastLat(), service.getLastLon(), service.getLastAccuracy());
            }
        }
    }

    void removeListener(String className) { removeListener(className, false); }

    /**
     * Mirrors setListener. With secondary set, foreground status is left alone because it was
     * updated when the removal was first requested.
     */
    private void removeListener(String className, boolean secondary) {
        if(!secondary)
            removeForegroundClient(className);

        if(clientsLock == 0)
            clients.remove(className);
        else {
            // Drops a pending addition so the replay cannot bring back a listener that was removed
            // during dispatch.
            additionQueue.remove(className);
            removalQueue.add(className);
        }
    }

    void setUIEnabled(ProximiioAPI proximiioAPI, boolean enable) {
        if(enable) {
            // Inserting at the front makes this client the target of every later apiUI() call
            // until it is disabled.
            uiClients.add(0, proximiioAPI);
            proximiioLocationPermissions.requestedProximiio();
            // Runs after the insert, so a pending network request reaches the client being enabled
            // now, unless apiUI finds no client.
            if(proximiioNetwork.getNeedsNetwork())
                apiUI(ProximiioAPI.API_UI.REQUEST_NETWORK);
            if(service.getProximiioBLEScan() != null)
                service.getProximiioBLEScan().requestedProximiio();
        }
        else uiClients.remove(proximiioAPI);
    }

    void login(String username, String password) {
        // When already logged in, online or offline, this only sends LOGGED_IN again with the
        // current online flag and stored token, and starts no new login.
        if(service.isLoggedIn() || service.isLoggedInOffline()) {
            api("io.prinedex.proximiiolibrary.action.LOGGED_IN", service.isLoggedIn(), ProximiioStorage.getToken(context));
        }
        else if(!service.isLoggingIn()) {
            service.setLoggingIn();
            ProximiioService.LoginKeyStatus status = service.previousLogin(username, password);

            // SAME opens the database from the stored token, and does nothing if no token is
            // stored. DIFFERENT clears the stored login and account data before the network login.
            // Any other status goes straight to the network call.
            switch(status) {
                case SAME:
                    String auth_key = ProximiioStorage.getToken(context);
                    if(auth_key != null)
                        service.initDatabase(auth_key);
                    break;
                case DIFFERENT:
                    ProximiioStorage.clearLogin(context);
                    ProximiioStorage.clearAccount(context);
                    break;
            }

            // The offline flag is read after the SAME branch, so it reflects any change
            // initDatabase made to the service state.
            proximiioNetwork.login(username, password, service.isLoggedInOffline());
        }
    }

    /**
     * Same flow as login(), but keyed by an auth key instead of credentials.
     */
    void auth(String auth_key) {
        if(service.isLoggedIn() || service.isLoggedInOffline()) {
            api("io.prinedex.proximiiolibrary.action.LOGGED_IN", service.isLoggedIn(), ProximiioStorage.getToken(context));
        }
        else if(!service.isLoggingIn()) {
            service.setLoggingIn();
            ProximiioService.LoginKeyStatus status = service.previousLogin(auth_key);

            switch(status) {
                case SAME:
                    // Unlike login(), the database is opened with the key that was passed in, not
                    // one read from storage.
                    service.initDatabase(auth_key);
                    break;
                case DIFFERENT:
                    ProximiioStorage.clearLogin(context);
                    ProximiioStorage.clearAccount(context);
                    break;
            }

            proximiioNetwork.auth(auth_key, service.isLoggedInOffline());
        }
    }

    void loginWithSaved() {
        // Asks the service to log in with saved data when not logged in. Otherwise it only repeats
        // the current LOGGED_IN state to listeners and receivers.
        if(!service.isLoggedIn() && !service.isLoggedInOffline()) service.loginWithExisting(false);
        else api("io.prinedex.proximiiolibrary.action.LOGGED_IN", service.isLoggedIn(), ProximiioStorage.getToken(context));
    }

    void destroy(boolean deleteData) {

        // Service teardown, with optional data deletion, runs before stopSelf().
        service.destroy(deleteData);
        //Destroy the {@link ProximiioService}
        service.stopSelf();
    }

    void editNetworkObject(ProximiioNetworkObject object) {
        // Every edit and delete calls firebaseNeeded() on the service before handing the request
        // to the network layer.
        service.firebaseNeeded();
        proximiioNetwork.editNetworkObject(object);
    }

    void editApplication(ProximiioApplication application) {
        service.firebaseNeeded();
        proximiioNetwork.editApplication(application);
    }

    void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType objectType) {
        service.firebaseNeeded();
        proximiioNetwork.deleteNetworkObject(id, objectType);
    }

    void deleteApplication(String id) {
        service.firebaseNeeded();
        proximiioNetwork.deleteApplication(id);
    }

    /**
     * Only an existing input of type CUSTOM is accepted. An unknown id or any other input type is
     * ignored without any error.
     */
    void customInputPosition(String input, double latitude, double longitude, double accuracy) {
        ProximiioInput proximiioInput = (ProximiioInput) inputs.get(input);
        if(proximiioInput != null && proximiioInput.getInputType() == ProximiioInput.InputType.CUSTOM) {
            // The current device is cleared and the department is checked before the position
            // update, so the update sees the department chosen for this input's position.
            service.clearCurrentDevice();
            service.checkCurrentDepartment(proximiioInput, latitude, longitude, accuracy, ProximiioGeofence.EventType.CUSTOM);
            service.positionUpdate(latitude, longitude, accuracy, proximiioInput, null, ProximiioGeofence.EventType.CUSTOM, false);
        }
    }

    void createUser(String visitorId) {
        proximiioNetwork.createUser(visitorId);
    }

    void register(String email, String password, String firstName, String lastName, String company, String country, String background) {
        // While a registration is in progress, further calls are ignored.
        if(!service.isRegistering()) {
            service.setRegistering();
            proximiioNetwork.register(email, password, firstName, lastName, company, country, background);
        }
    }

    void setBLEForced(boolean forceBLE) {
        // Does nothing when the value is unchanged. Turning forcing on creates the BLE scan first,
        // so the scan exists before setForced(true).
        if(forceBLE != service.isForceBluetooth()) {
            service.setForceBluetooth(forceBLE);

            if(forceBLE)
                service.createBLEScan();
            // Turning forcing off does not remove the scan here; an existing scan is only told it
            // is no longer forced.
            if(service.getProximiioBLEScan() != null)
                service.getProximiioBLEScan().setForced(forceBLE);
        }
    }

    void setApplication(@Nullable String applicationId) {
        String previous = ProximiioStorage.getApp(context);
        // Null-safe comparison with the stored id. For example, stored "A" and new null differ,
        // while stored null and new null match and the call does nothing.
        if(applicationId == null ? previous != null : !applicationId.equals(previous)) {
            ProximiioStorage.setApp(applicationId, context);
            // With no applications loaded, only the stored id changes and no application is
            // selected here.
            if(!applications.isEmpty()) {
                // Tries each choice in turn: the explicit id, then the application tied to the
                // auth token. The method stops at the first one for which matchAppID returns true.
                if(applicationId != null && service.matchAppID(applicationId, "Selecting the application specified by API"))
                    return;
                applicationId = ProximiioStorage.getTokenApplication(context);
                if(applicationId != null) {
                    if(service.matchAppID(applicationId, "Selecting the application specified by auth key"))
                        return;
                    else
                        Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                }
                // Falls back to the first value of a HashMap, whose iteration order is
                // unspecified, so which application is picked is arbitrary.
                service.setCurrentApplication(applications.values().iterator().next());
            }
        }
    }

    void permissionResult(HashMap<String, Integer> result) { proximiioLocationPermissions.permissionResult(result); }

    void locationResult(int status, Intent data) { proximiioLocationPermissions.locationResult(status, data); }
    /**
     * Ignored when no BLE scan exists.
     */
    void bluetoothResult() { if(service.getProximiioBLEScan() != null) { service.getProximiioBLEScan().bluetoothRequestResult(); } }

    /**
     * Dispatch with no callback. Receivers get a plain, unordered broadcast.
     */
    void api(String action, Object... args) { api(action, null, args); }

    void api(String action, @Nullable APICallback callback, Object... args) {
        // Raised before iterating clients, so setListener or removeListener calls made from inside
        // a listener callback go to the queues. Changing the HashMap during iteration would
        // otherwise throw ConcurrentModificationException.
        clientsLock++;

        JSONObject completeJSON = new JSONObject();

        for(ProximiioListener client : clients.values()) {
            if(client != null) {
                // Each action expects a fixed args layout. For example, GEOFENCE_EVENT_METADATA
                // takes lat, lon, accuracy, geofence, dwell time, input, event and event type at
                // indexes 0 to 7. Actions not listed reach no listener but can still be broadcast
                // below.
                switch(action) {
                    case "io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER":
                        client.geofenceEnter((ProximiioGeofence) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT":
                        client.geofenceExit((ProximiioGeofence) args[0], (Long) args[1]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                        JSONObject json = client.geofenceEventMetadata((Double) args[0], (Double) args[1], (Double) args[2], (ProximiioGeofence) args[3], (Long) args[4], (ProximiioInput) args[5], (ProximiioGeofence.Event) args[6], (ProximiioGeofence.EventType) args[7]);
                        // Metadata from every listener is collected into completeJSON, which is
                        // later sent to receivers or passed to the callback.
                        if(json != null)
                            ProximiioJSONHelper.concatJSONObjects(json, completeJSON);
                        break;
                    case "io.prinedex.proximiiolibrary.action.FOUND_DEVICE":
                        client.foundDevice((ProximiioBLEDevice) args[0], (Boolean) args[1]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.LOST_DEVICE":
                        client.lostDevice((ProximiioBLEDevice) args[0], (Boolean) args[1]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.POSITION":
                        client.position((Double) args[0], (Double) args[1], (Double) args[2]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.LOGGED_IN":
                        client.loggedIn((Boolean) args[0], (String) args[1]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.LOGIN_FAILED":
                        client.loginFailed((ProximiioListener.LoginError) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REGISTERED":
                        client.registered();
                        break;
                    case "io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED":
                        client.registrationFailed((ProximiioListener.RegistrationError) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.CHANGED_FLOOR":
                        client.changedFloor((ProximiioFloor) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_PLACE":
                        client.addedPlace((ProximiioPlace) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_FLOOR":
                        client.addedFloor((ProximiioFloor) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT":
                        client.addedDepartment((ProximiioDepartment) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_INPUT":
                        client.addedInput((ProximiioInput) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE":
                        client.addedGeofence((ProximiioGeofence) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_APPLICATION":
                        client.addedApplication((ProximiioApplication) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_PLACE":
                        client.updatedPlace((ProximiioPlace) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_FLOOR":
                        client.updatedFloor((ProximiioFloor) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT":
                        client.updatedDepartment((ProximiioDepartment) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_INPUT":
                        client.updatedInput((ProximiioInput) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE":
                        client.updatedGeofence((ProximiioGeofence) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION":
                        client.updatedApplication((ProximiioApplication) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_PLACE":
                        client.removedPlace((ProximiioPlace) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_FLOOR":
                        client.removedFloor((ProximiioFloor) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT":
                        client.removedDepartment((ProximiioDepartment) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_INPUT":
                        client.removedInput((ProximiioInput) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE":
                        client.removedGeofence((ProximiioGeofence) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION":
                        client.removedApplication((ProximiioApplication) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ITEMS_LOADED":
                        client.itemsLoaded();
                        break;
                    case "io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION":
                        client.activatedApplication((ProximiioApplication) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT":
                        client.changedDepartment((ProximiioDepartment) args[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.OUTPUT":
                        // The listener gets the same payload twice, once as a JSONObject and once
                        // as its string form.
                        JSONObject jsonObject = (JSONObject) args[0];
                        client.output(jsonObject);
                        client.output(jsonObject.toString());
                        break;
                    case "io.prinedex.proximiiolibrary.action.DEVICE_MOVING":
                        client.deviceMoving();
                        break;
                    case "io.prinedex.proximiiolibrary.action.DEVICE_STILL":
                        client.deviceStill();
                        break;
                }
            }
        }

        clientsLock--;

        // The queues are applied only when the outermost api() call unwinds. A nested api()
        // started from a listener callback leaves them for the outer call. Replays pass
        // secondary=true because foreground status was already updated, and catch-up callbacks
        // already ran, when the original call was made.
        if(clientsLock == 0) {
            for(Map.Entry<String, ProximiioListener> additionEntry : additionQueue.entrySet()) {
                setListener(additionEntry.getKey(), additionEntry.getValue(), true);
            }
            additionQueue.clear();

            for(String removal : removalQueue) {
                removeListener(removal, true);
            }
            removalQueue.clear();
        }
        // No broadcast is built when no package receiver declares the action, so events without
        // receivers cost nothing here.
        if(checkAction(action)) {
            Intent intent = new Intent(action);

            switch(action) {
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence)args[0]);
                    // Optional values are only added when present, so a receiver must treat a
                    // missing extra as null.
                    if(args[1] != null) intent.putExtra("io.prinedex.proximiiolibrary.extra.dwellTime", (Long)args[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                    // The primitive casts unbox, so lat and lon must not be null, unlike the
                    // optional values that are checked before use.
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lat", (double)args[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lon", (double)args[1]);
                    if(args[2] != null) intent.putExtra("io.prinedex.proximiiolibrary.extra.accuracy", (Double)args[2]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence)args[3]);
                    if(args[4] != null) intent.putExtra("io.prinedex.proximiiolibrary.extra.dwellTime", (Long)args[4]);
                    if(args[5] != null) intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput)args[5]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.event", (ProximiioGeofence.Event)args[6]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.eventType", (ProximiioGeofence.EventType)args[7]);
                    // Receivers get the metadata the in-process listeners already returned, in
                    // string form.
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.completeJSON", completeJSON.toString());
                    break;
                case "io.prinedex.proximiiolibrary.action.FOUND_DEVICE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.device", (ProximiioBLEDevice)args[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.registered", (boolean)args[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.LOST_DEVICE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.device", (ProximiioBLEDevice)args[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.registered", (boolean)args[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.POSITION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lat", (double)args[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lon", (double)args[1]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.accuracy", (double)args[2]);
                    break;
                case "io.prinedex.proximiiolibrary.action.LOGGED_IN":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.online", (boolean)args[0]);
                    if(args[1] != null) intent.putExtra("io.prinedex.proximiiolibrary.extra.auth", (String)args[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.LOGIN_FAILED":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.loginError", (ProximiioListener.LoginError)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.CHANGED_FLOOR":
                    if(args[0] != null) intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_PLACE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.place", (ProximiioPlace)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_FLOOR":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_INPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_APPLICATION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_PLACE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.place", (ProximiioPlace)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_FLOOR":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_INPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_PLACE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.place", (ProximiioPlace)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_FLOOR":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_INPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION":
                    if(args[0] != null) intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT":
                    if(args[0] != null) intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment)args[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.OUTPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.json", args[0].toString());
                    break;
                case "io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.registrationError", (ProximiioListener.RegistrationError)args[0]);
                    break;
            }

            // Limits delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());

            // With a callback, an ordered broadcast runs receivers one after another and then
            // resultReceiver, which merges their result extras and calls the callback. The id in
            // the extra must match the key in apiCallbacks.
            if(callback != null) {
                intent.putExtra("io.prinedex.proximiiolibrary.extra.apiCallback", callback.hashCode());
                apiCallbacks.put(callback.hashCode(), callback);
                // The initial result code is RESULT_OK, and there is no initial data or extras.
                // Receivers start with empty result extras.
                context.sendOrderedBroadcast(intent, /*receiverPermission*/null, resultReceiver, /*scheduler*/null, Activity.RESULT_OK, /*initialData*/null, /*initialExtras*/null);
            }
            else context.sendBroadcast(intent);
        }
        else if(callback != null) {
            Intent intent = new Intent(action);
            intent.putExtra("io.prinedex.proximiiolibrary.extra.apiCallback", callback.hashCode());
            apiCallbacks.put(callback.hashCode(), callback);
            if(action.equals("io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA"))
                intent.putExtra("io.prinedex.proximiiolibrary.extra.completeJSON", completeJSON.toString());
            resultReceiver.onReceive(context, intent);
        }
    }

    /**
     * Returns true when the request was sent to the front UI client, and false when no UI client
     * is enabled and nothing was sent.
     */
    boolean apiUI(ProximiioAPI.API_UI action, Object... args) {
        if(!uiClients.isEmpty()) {
            ProximiioAPI proximiioAPI = uiClients.get(0);
            switch (action) {
                case REQUEST_PERMISSIONS:
                    proximiioAPI.requestPermissions((String[]) args[0]);
                    break;
                case REQUEST_LOCATION:
                    proximiioAPI.requestLocation((ResolvableApiException) args[0]);
                    break;
                case REQUEST_NETWORK:
                    proximiioAPI.requestNetwork();
                    break;
                case REQUEST_BLUETOOTH:
                    proximiioAPI.requestBluetooth();
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Called once from resultReceiver with the merged JSONObject, or with a single null element
     * when the collected JSON could not be parsed.
     */
    interface APICallback {
        void api(Object... args);
    }
}
