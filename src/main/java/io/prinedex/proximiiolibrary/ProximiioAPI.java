/*
 * Gives an app a handle on a background Android service: it starts and binds the service, forwards
 * calls to the service's API object, and relays permission, Bluetooth and location-settings
 * results back to it. Until the binding connects, the api field is null and each call is recorded
 * in tasks instead. onServiceConnected registers the listener first, then replays the recorded
 * calls in the order they were made. The destroying flag is set once by destroy and never reset;
 * after that almost every method returns at once. The add, edit and delete methods check their
 * arguments, build place, floor, department, input, geofence or application objects, and send them
 * through the same forward-or-queue path.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class ProximiioAPI {
    static final String EXTRA_API_CALLBACK = "io.prinedex.proximiiolibrary.extra.apiCallback";
    static final String EXTRA_COMPLETE_JSON = "io.prinedex.proximiiolibrary.extra.completeJSON";
    /**
     * Public keys for Intent extras. Like every string constant in this class, they carry the
     * package name as a prefix so they do not collide with keys from other code.
     */
    public static final String EXTRA_PLACE = "io.prinedex.proximiiolibrary.extra.place";
    public static final String EXTRA_FLOOR = "io.prinedex.proximiiolibrary.extra.floor";
    public static final String EXTRA_DEPARTMENT = "io.prinedex.proximiiolibrary.extra.department";
    public static final String EXTRA_INPUT = "io.prinedex.proximiiolibrary.extra.input";
    public static final String EXTRA_GEOFENCE = "io.prinedex.proximiiolibrary.extra.geofence";
    public static final String EXTRA_APPLICATION = "io.prinedex.proximiiolibrary.extra.application";
    public static final String EXTRA_JSON = "io.prinedex.proximiiolibrary.extra.json";
    public static final String EXTRA_DEVICE = "io.prinedex.proximiiolibrary.extra.device";
    public static final String EXTRA_AUTH = "io.prinedex.proximiiolibrary.extra.auth";
    public static final String EXTRA_DWELL_TIME = "io.prinedex.proximiiolibrary.extra.dwellTime";
    public static final String EXTRA_REGISTERED = "io.prinedex.proximiiolibrary.extra.registered";
    public static final String EXTRA_REGISTRATION_ERROR = "io.prinedex.proximiiolibrary.extra.registrationError";
    public static final String EXTRA_ONLINE = "io.prinedex.proximiiolibrary.extra.online";
    public static final String EXTRA_LOGIN_ERROR = "io.prinedex.proximiiolibrary.extra.loginError";
    public static final String EXTRA_ACCURACY = "io.prinedex.proximiiolibrary.extra.accuracy";
    public static final String EXTRA_EVENT = "io.prinedex.proximiiolibrary.extra.event";
    public static final String EXTRA_EVENT_TYPE = "io.prinedex.proximiiolibrary.extra.eventType";
    public static final String EXTRA_LAT = "io.prinedex.proximiiolibrary.extra.lat";
    public static final String EXTRA_LON = "io.prinedex.proximiiolibrary.extra.lon";
    /**
     * Public action strings. Each one is also listed in ALL_ACTIONS below.
     */
    public static final String ACTION_LOGGED_IN = "io.prinedex.proximiiolibrary.action.LOGGED_IN";
    public static final String ACTION_LOGIN_FAILED = "io.prinedex.proximiiolibrary.action.LOGIN_FAILED";
    public static final String ACTION_GEOFENCE_ENTER = "io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER";
    public static final String ACTION_GEOFENCE_EXIT = "io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT";
    public static final String ACTION_FOUND_DEVICE = "io.prinedex.proximiiolibrary.action.FOUND_DEVICE";
    public static final String ACTION_LOST_DEVICE = "io.prinedex.proximiiolibrary.action.LOST_DEVICE";
    public static final String ACTION_POSITION = "io.prinedex.proximiiolibrary.action.POSITION";
    public static final String ACTION_OUTPUT = "io.prinedex.proximiiolibrary.action.OUTPUT";
    public static final String ACTION_REGISTERED = "io.prinedex.proximiiolibrary.action.REGISTERED";
    public static final String ACTION_REGISTRATION_FAILED = "io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED";
    public static final String ACTION_CHANGED_FLOOR = "io.prinedex.proximiiolibrary.action.CHANGED_FLOOR";
    public static final String ACTION_ADDED_PLACE = "io.prinedex.proximiiolibrary.action.ADDED_PLACE";
    public static final String ACTION_ADDED_FLOOR = "io.prinedex.proximiiolibrary.action.ADDED_FLOOR";
    public static final String ACTION_ADDED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT";
    public static final String ACTION_ADDED_INPUT = "io.prinedex.proximiiolibrary.action.ADDED_INPUT";
    public static final String ACTION_ADDED_GEOFENCE = "io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE";
    public static final String ACTION_ADDED_APPLICATION = "io.prinedex.proximiiolibrary.action.ADDED_APPLICATION";
    public static final String ACTION_UPDATED_PLACE = "io.prinedex.proximiiolibrary.action.UPDATED_PLACE";
    public static final String ACTION_UPDATED_FLOOR = "io.prinedex.proximiiolibrary.action.UPDATED_FLOOR";
    public static final String ACTION_UPDATED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT";
    public static final String ACTION_UPDATED_INPUT = "io.prinedex.proximiiolibrary.action.UPDATED_INPUT";
    public static final String ACTION_UPDATED_GEOFENCE = "io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE";
    public static final String ACTION_UPDATED_APPLICATION = "io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION";
    public static final String ACTION_REMOVED_PLACE = "io.prinedex.proximiiolibrary.action.REMOVED_PLACE";
    public static final String ACTION_REMOVED_FLOOR = "io.prinedex.proximiiolibrary.action.REMOVED_FLOOR";
    public static final String ACTION_REMOVED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT";
    public static final String ACTION_REMOVED_INPUT = "io.prinedex.proximiiolibrary.action.REMOVED_INPUT";
    public static final String ACTION_REMOVED_GEOFENCE = "io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE";
    public static final String ACTION_REMOVED_APPLICATION = "io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION";
    public static final String ACTION_ITEMS_LOADED = "io.prinedex.proximiiolibrary.action.ITEMS_LOADED";
    public static final String ACTION_ACTIVATED_APPLICATION = "io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION";
    public static final String ACTION_CHANGED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT";
    public static final String ACTION_GEOFENCE_EVENT_METADATA = "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA";
    public static final String ACTION_DEVICE_STILL = "io.prinedex.proximiiolibrary.action.DEVICE_STILL";
    public static final String ACTION_DEVICE_MOVING = "io.prinedex.proximiiolibrary.action.DEVICE_MOVING";
    /**
     * Request codes used to start system UI from the host Activity and to match the results. They
     * must stay distinct from each other, because onActivityResult tells the location result from
     * the Bluetooth result only by this code.
     */
    public static final int PERMISSION_REQUEST = 111;
    public static final int LOCATION_REQUEST = 113;
    public static final int BLUETOOTH_REQUEST = 114;
    /**
     * Holds all 35 ACTION_ constants declared above, each exactly once but in a different order.
     * Add any new action here as well.
     */
    static String[] ALL_ACTIONS = {
            ACTION_LOGGED_IN, ACTION_GEOFENCE_ENTER, ACTION_GEOFENCE_EXIT, ACTION_LOGIN_FAILED, ACTION_POSITION, ACTION_FOUND_DEVICE,
            ACTION_LOST_DEVICE, ACTION_OUTPUT, ACTION_REGISTERED, ACTION_REGISTRATION_FAILED, ACTION_CHANGED_FLOOR, ACTION_ADDED_PLACE,
            ACTION_ADDED_FLOOR, ACTION_ADDED_DEPARTMENT, ACTION_ADDED_INPUT, ACTION_ADDED_GEOFENCE, ACTION_ADDED_APPLICATION,
            ACTION_UPDATED_PLACE, ACTION_UPDATED_FLOOR, ACTION_UPDATED_DEPARTMENT, ACTION_UPDATED_INPUT, ACTION_UPDATED_GEOFENCE,
            ACTION_UPDATED_APPLICATION, ACTION_REMOVED_PLACE, ACTION_REMOVED_FLOOR, ACTION_REMOVED_DEPARTMENT, ACTION_REMOVED_INPUT,
            ACTION_REMOVED_GEOFENCE, ACTION_REMOVED_APPLICATION, ACTION_ITEMS_LOADED, ACTION_ACTIVATED_APPLICATION,
            ACTION_CHANGED_DEPARTMENT, ACTION_GEOFENCE_EVENT_METADATA,
            ACTION_DEVICE_STILL, ACTION_DEVICE_MOVING
    };
    enum API_UI {REQUEST_NETWORK, REQUEST_BLUETOOTH, REQUEST_PERMISSIONS, REQUEST_LOCATION}
    private static final String TAG = "ProximiioAPI";
    /**
     * Null until onServiceConnected sets it, and null again after a disconnect or after destroy.
     * Every forwarding method checks it and queues the call when it is null.
     */
    @Nullable
    private ProximiioServiceAPI api;
    // Calls made before the service is bound, replayed once it connects
    private ArrayList<ProximiioAPITask> tasks;
    /**
     * Identifies this client to the service when the foreground-client registration and the
     * listener are set.
     */
    private String id;
    /**
     * Target for the UI requests further down. When it is null, those requests do nothing.
     */
    @Nullable
    private Activity activity = null;
    @Nullable
    private ProximiioListener listener = null;
    /**
     * Set once by destroy and never cleared. It also tells onServiceConnected to tear down a
     * binding that completes after destroy.
     */
    private boolean destroying;
    /**
     * Null means destroy leaves the service running. Only destroyService sets it, and destroy
     * passes it to api.destroy once the service is bound.
     */
    @Nullable
    private Boolean eraseData = null;
    private Context context;

    /**
     * Keeps the application context, not a possibly short-lived Activity. The start and the
     * binding are therefore not tied to one screen.
     */
    public ProximiioAPI(@NonNull String id, @NonNull Context context, @Nullable ProximiioOptions options) {
        this.context = context.getApplicationContext();
        this.id = id;
        tasks = new ArrayList<>();
        // From here on the result of ProximiioStorage.options is used, not the argument. It is
        // dereferenced a few lines down, so it must not be null.
        options = ProximiioStorage.options(this.context, options);
        Intent intent = new Intent(this.context, ProximiioService.class);
        intent.putExtra("options", options);
        // From Android O on, a service started from the background has to be started with
        // startForegroundService. When notifications are DISABLED, a plain startService is used
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && options.getNotificationMode() != ProximiioOptions.NotificationMode.DISABLED)
            this.context.startForegroundService(intent);
        else
            this.context.startService(intent);
        // The options travel only on the start intent; the bind intent is bare.
        // BIND_NOT_FOREGROUND stops this binding from raising the service's priority to foreground
        // level.
        this.context.bindService(new Intent(this.context, ProximiioService.class), serviceConnection, Context.BIND_NOT_FOREGROUND);
    }
    /**
     * Registers this client as being in the foreground. It pairs with onStop, and the host calls
     * them from its own lifecycle. If onStart and then onStop both arrive before binding, both are
     * queued and replayed in that order, so the final state is "removed".
     */
    public void onStart() {
        if(destroying)
            return;
        if(api != null)
            api.addForegroundClient(id);
        else
            tasks.add(new ProximiioAPITask("addForegroundClient", new Object[]{id}, new Class[]{String.class}));
    }
    public void onStop() {
        if(destroying)
            return;
        if(api != null)
            api.removeForegroundClient(id);
        else
            tasks.add(new ProximiioAPITask("removeForegroundClient", new Object[]{id}, new Class[]{String.class}));
    }
    /**
     * Order: UI requests are switched off and the listener is removed first, the service is
     * destroyed only when destroyService asked for it, and only then is the binding dropped. When
     * the service is not yet bound, only the local state is cleared. onServiceConnected then sees
     * destroying and calls this method again to unbind.
     */
    public void destroy() {
        if(api != null) {
            if(activity != null)
                api.setUIEnabled(this, false);
            api.removeListener(id);
            if(eraseData != null)
                api.destroy(eraseData);
            context.unbindService(serviceConnection);
            api = null;
        }
        activity = null;
        listener = null;
        tasks.clear();
        destroying = true;
    }
    /**
     * Records whether data should be erased, then runs destroy. If the service is not bound yet,
     * eraseData survives until the binding connects and the second destroy applies it. It cannot
     * be set after destroy, because of the early return.
     */
    public void destroyService(boolean erase) {
        if(destroying)
            return;
        eraseData = erase;
        destroy();
    }
    /**
     * The listener is stored even while unbound and is not queued. onServiceConnected hands the
     * stored value to the service, so only the last one set is used. null is forwarded as given.
     */
    public void setListener(@Nullable ProximiioListener listener) {
        if(destroying)
            return;
        this.listener = listener;
        if(api != null)
            api.setListener(id, listener);
    }
    /**
     * With a binding, a null Activity switches UI requests off and a non-null one switches them
     * on. Without a binding, only a non-null Activity queues an enable, because nothing needs
     * switching off yet.
     */
    public void setActivity(@Nullable Activity activity) {
        if(destroying)
            return;
        this.activity = activity;
        if(api != null) {
            api.setUIEnabled(this, activity != null);
        }
        else if(activity != null)
            tasks.add(new ProximiioAPITask("setUIEnabled", new Object[]{this, true}, new Class[]{ProximiioAPI.class, boolean.class}));
    }
    /**
     * Sends or queues a login with the given credentials. Success or failure is not returned here.
     */
    public void setLogin(@NonNull String email, @NonNull String password) {
        if(destroying)
            return;
        if(api != null) {
            api.login(email, password);
        }
        else
            tasks.add(new ProximiioAPITask("login", new Object[]{email, password}, new Class[]{String.class, String.class}));
    }
    /**
     * Sends or queues a login with a token instead of credentials. Like setLogin, it returns
     * nothing about the outcome.
     */
    public void setAuth(@NonNull String token) {
        if(destroying)
            return;
        if(api != null) {
            api.auth(token);
        }
        else
            tasks.add(new ProximiioAPITask("auth", new Object[]{token}, new Class[]{String.class}));
    }
    /**
     * Returns false when no token is stored or after destroy. true only means the saved-login call
     * was sent or queued, not that it succeeded.
     */
    public boolean trySavedLogin() {
        if(ProximiioStorage.getToken(context) == null || destroying)
            return false;
        if(api != null) {
            api.loginWithSaved();
        }
        else
            tasks.add(new ProximiioAPITask("loginWithSaved", null, null));
        return true;
    }
    /**
     * Every field is passed through unchecked, and the call is queued as one task with seven
     * String parameter types.
     */
    public void register(
            @NonNull String email, @NonNull String password, @NonNull String firstName, @NonNull String lastName, @NonNull String company,
            @NonNull String country, @NonNull String background
    ) {
        if(destroying)
            return;
        if(api != null) {
            api.register(email, password, firstName, lastName, company, country, background);
        }
        else
            tasks.add(new ProximiioAPITask("register", new Object[]{
                    email, password, firstName, lastName, company, country, background
            }, new Class[]{
                    String.class, String.class, String.class, String.class, String.class, String.class, String.class
            }));
    }
    /**
     * Reads the stored ID, or creates it. A newly created ID also gets a createUser call, so that
     * call happens at most once per ID. The ID is still returned after destroy.
     */
    public String getVisitorID() {
        // A one-element array serves as an out parameter: ProximiioStorage.getID sets created[0]
        // when it had to make a new ID.
        boolean[] created = new boolean[1];
        // This local variable hides the client id field. It is the visitor ID and goes to
        // createUser.
        String id = ProximiioStorage.getID(context, created);
        if(created[0] && !destroying) {
            if(api != null) {
                api.createUser(id);
            }
            else
                tasks.add(new ProximiioAPITask("createUser", new Object[]{id}, new Class[]{String.class}));
        }
        return id;
    }
    /**
     * A null input id is dropped silently rather than queued.
     */
    public void customInputPosition(String inputId, double lat, double lon, double accuracy) {
        if(inputId == null || destroying)
            return;
        if(api != null) {
            api.customInputPosition(inputId, lat, lon, accuracy);
        }
        else
            tasks.add(new ProximiioAPITask("customInputPosition", new Object[]{inputId, lat, lon, accuracy}, new Class[]{
                    String.class, double.class, double.class, double.class
            }));
    }
    /**
     * Only true is queued while unbound; false is dropped then and sent only when a binding
     * exists. For example, setForceBluetooth(false) before connection has no effect at all.
     */
    public void setForceBluetooth(boolean force) {
        if(destroying)
            return;
        if(api != null)
            api.setBLEForced(force);
        else if(force)
            tasks.add(new ProximiioAPITask("setBLEForced", new Object[]{true}, new Class[]{boolean.class}));
    }
    /**
     * A null id is forwarded or queued as given.
     */
    public void setApplication(@Nullable String id) {
        if(destroying)
            return;
        if(api != null)
            api.setApplication(id);
        else
            tasks.add(new ProximiioAPITask("setApplication", new Object[]{id}, new Class[]{String.class}));
    }
    /**
     * The host Activity must forward its permission results here. They are dropped, not queued,
     * when the service is not bound.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(api == null || destroying)
            return;
        // Pairs each permission with its grant result by index, so both arrays must be the same
        // length. For example, {FINE_LOCATION} with {0} maps to FINE_LOCATION → 0.
        HashMap<String, Integer> map = new HashMap<>(permissions.length);
        for(int i = 0; i < permissions.length; i++)
            map.put(permissions[i], grantResults[i]);
        // Only PERMISSION_REQUEST is handled; any other code falls through without effect.
        switch(requestCode) {
            case PERMISSION_REQUEST:
                api.permissionResult(map);
        }
    }
    /**
     * The host Activity must forward onActivityResult here. The Bluetooth case passes on neither
     * resultCode nor intent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(api == null || destroying)
            return;
        switch(requestCode) {
            case LOCATION_REQUEST:
                api.locationResult(resultCode, intent);
                break;
            case BLUETOOTH_REQUEST:
                api.bluetoothResult();
                break;
        }
    }
    /**
     * The package-private request helpers below do nothing without an Activity. Each posts its
     * work to the UI thread, so they can be called from any thread.
     */
    void requestNetwork() {
        if(activity == null)
            return;
        activity.runOnUiThread(() -> Toast.makeText(activity, "Connect to internet please!", Toast.LENGTH_LONG).show());
    }
    void requestBluetooth() {
        if(activity == null)
            return;
        // The system dialog's answer returns to the host's onActivityResult with
        // BLUETOOTH_REQUEST.
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, BLUETOOTH_REQUEST);
        });
    }
    void requestPermissions(String[] permissions) {
        if(activity == null)
            return;
        // The answer arrives in the host's onRequestPermissionsResult with PERMISSION_REQUEST.
        activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST));
    }
    void requestLocation(ResolvableApiException e) {
        if(activity == null)
            return;
        activity.runOnUiThread(() -> {
            try {
                // Shows the resolution held by the Play services exception. Its result comes back
                // with LOCATION_REQUEST; if starting it fails, the error is only logged.
                e.startResolutionForResult(activity, LOCATION_REQUEST);
            } catch(IntentSender.SendIntentException ex) {
                Log.e(TAG, "SendIntentException!", ex);
            }
        });
    }
    /**
     * Android calls this connection back on the main thread. The callbacks read and write api,
     * tasks and destroying, which the other methods use too.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // api is set even when destroying is true, so that destroy() in the else branch takes
            // its bound path and unbinds.
            api = ((ProximiioService.Binder)service).getServiceAPI();
            if(!destroying) {
                // The listener is registered before the queued calls run, so events caused by
                // those calls reach it.
                api.setListener(id, listener);
                for(ProximiioAPITask task : tasks)
                    task.execute(api);
                tasks.clear();
            }
            else
                destroy();
        }
        public void onServiceDisconnected(ComponentName name) {
            // Calls made after this are queued again. If the binding reconnects,
            // onServiceConnected sets the listener again and replays them.
            api = null;
        }
    };

    /**
     * Shared by addPlace and editPlace. name must be non-blank, a blank ref becomes null, addr is
     * not checked, and tags are trimmed. true only means the object was sent or queued.
     */
    private boolean validatePlace(
            String name,
            double lat, double lon,
            @Nullable String addr,
            @Nullable String ref,
            @Nullable String[] tags,
            @Nullable String id
    ) {
        if(destroying)
            return false;

        if(! validateString(name))
            return false;

        if(! validateString(ref))
            ref = null;

        ProximiioPlace place = new ProximiioPlace(name, lat, lon, id, addr, ref, getTrimmedTags(tags));
        editNetworkObject(place);
        return true;
    }

    /**
     * A blank or null id is rejected before the shared checks; addPlace passes null instead.
     */
    public boolean editPlace(
            String name,
            double lat, double lon,
            @Nullable String addr,
            @Nullable String ref,
            @Nullable String[] tags,
            String id
    ) {
        if(! validateString(id))
            return false;

        return validatePlace(name, lat, lon, addr, ref, tags, id);
    }

    public boolean addPlace(
            String name,
            double lat, double lon,
            @Nullable String addr,
            @Nullable String ref,
            @Nullable String[] tags
    ) {
        return validatePlace(name, lat, lon, addr, ref, tags, null);
    }

    public void deletePlace(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.PLACES);
    }


    /**
     * name must be non-blank and parentPlace must be present. A blank image or icon becomes null.
     * The floor carries both the parent's ID and the parent object itself.
     */
    private boolean validateFloor(
            String name,
            @Nullable String image,
            @Nullable String icon,
            ProximiioPlace parentPlace,
            @Nullable Integer level,
            @Nullable String id
    ) {
        if(destroying)
            return false;

        if(! validateString(name))
            return false;

        if(parentPlace == null)
            return false;

        if(! validateString(image))
            image = null;

        if(! validateString(icon))
            icon = null;

        ProximiioFloor floor = new ProximiioFloor(name, image, icon, parentPlace.getID(), id, null, level, false);
        floor.setParent(parentPlace);
        editNetworkObject(floor);
        return true;
    }

    /**
     * Checks id here, then continues with the same rules as addFloor.
     */
    public boolean editFloor(
            String name,
            @Nullable String image,
            @Nullable String icon,
            ProximiioPlace parentPlace,
            @Nullable Integer level,
            String id
    ) {
        if(! validateString(id))
            return false;

        return validateFloor(name, image, icon, parentPlace, level, id);
    }

    public boolean addFloor(
            String name,
            @Nullable String image,
            @Nullable String icon,
            ProximiioPlace parentPlace,
            @Nullable Integer level
    ) {
        return validateFloor(name, image, icon, parentPlace, level, null);
    }

    public void deleteFloor(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.FLOORS);
    }


    /**
     * Only name and parentFloor are checked. Tags are trimmed, and the nullable Boolean flags go
     * to the constructor unchanged, null included.
     */
    private boolean validateDepartment(
            String name,
            ProximiioFloor parentFloor,
            String[] tags,
            @Nullable Boolean navigation,
            @Nullable Boolean addresses,
            @Nullable Boolean precision,
            @Nullable Boolean entrance,
            @Nullable Boolean navigationGraph,
            @Nullable Boolean dashboard,
            @Nullable String ref
    ) {
        if(destroying)
            return false;

        if(! validateString(name))
            return false;

        if(parentFloor == null)
            return false;

        ProximiioDepartment department = new ProximiioDepartment(name, ref, parentFloor.getID(), getTrimmedTags(tags), navigation, addresses,
                precision, entrance, navigationGraph, dashboard);
        department.setParent(parentFloor);
        editNetworkObject(department);
        return true;
    }

    /**
     * Rejects a blank id, then passes it on as the last argument of the shared method.
     */
    public boolean editDepartment(
            String name,
            ProximiioFloor parentFloor,
            String[] tags,
            @Nullable Boolean navigation,
            @Nullable Boolean addresses,
            @Nullable Boolean precision,
            @Nullable Boolean entrance,
            @Nullable Boolean navigationGraph,
            @Nullable Boolean dashboard,
            String id
    ) {
        if(! validateString(id))
            return false;

        return validateDepartment(name, parentFloor, tags, navigation, addresses, precision, entrance, navigationGraph, dashboard, id);
    }

    public boolean addDepartment(
            String name,
            ProximiioFloor parentFloor,
            String[] tags,
            @Nullable Boolean navigation,
            @Nullable Boolean addresses,
            @Nullable Boolean precision,
            @Nullable Boolean entrance,
            @Nullable Boolean navigationGraph,
            @Nullable Boolean dashboard
    ) {
        return validateDepartment(name, parentFloor, tags, navigation, addresses, precision, entrance, navigationGraph, dashboard, null);
    }

    public void deleteDepartment(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
    }


    /**
     * The filter a type requires: GENERIC_BLE needs a MAC, IBEACON a UUID, EDDYSTONE both a
     * namespace and an instance ID, and CUSTOM must have no filter at all. For example, IBEACON
     * with the UUID "  " fails. type must not be null, since switching on a null enum throws
     * NullPointerException.
     */
    private boolean validateInput(
            String name,
            @Nullable ProximiioDepartment parentDepartment,
            ProximiioInput.InputType type,
            double lat,
            double lon,
            @Nullable ProximiioBLEDeviceFilter filter,
            @Nullable Double height,
            @Nullable String id
    ) {
        boolean ok;
        switch(type) {
            case GENERIC_BLE:
                ok = filter != null && validateString(filter.getMAC());
                break;
            case IBEACON:
                ok = filter != null && validateString(filter.getUUID());
                break;
            case EDDYSTONE:
                ok = filter != null && validateString(filter.getNamespace()) && validateString(filter.getInstanceID());
                break;
            case CUSTOM:
                ok = filter == null;
                break;
            default:
                ok = false;
        }
        if(destroying || ! validateString(name) || ! ok)
            return false;

        // A parent department is optional. Without one, both the parent ID and the parent object
        // are null.
        ProximiioInput input = new ProximiioInput(name, parentDepartment != null ? parentDepartment.getID() : null, id, type, lat, lon,
                filter, height);
        input.setParent(parentDepartment);
        editNetworkObject(input);
        return true;
    }

    /**
     * Adds an id check in front of the rules for addInput.
     */
    public boolean editInput(
            String name,
            @Nullable ProximiioDepartment parentDepartment,
            ProximiioInput.InputType type,
            double lat,
            double lon,
            @Nullable ProximiioBLEDeviceFilter filter,
            @Nullable Double height,
            String id
    ) {
        if(! validateString(id))
            return false;

        return validateInput(name, parentDepartment, type, lat, lon, filter, height, id);
    }

    public boolean addInput(
            String name,
            @Nullable ProximiioDepartment parentDepartment,
            ProximiioInput.InputType type,
            double lat,
            double lon,
            @Nullable ProximiioBLEDeviceFilter filter,
            @Nullable Double height
    ) {
        return validateInput(name, parentDepartment, type, lat, lon, filter, height, null);
    }

    public void deleteInput(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.INPUTS);
    }


    /**
     * Circular form. name must be non-blank and radius strictly positive, so a radius of 0 or −5
     * returns false. Polygon coordinates are passed as null.
     */
    private boolean validateGeofence(
            String name,
            @Nullable ProximiioNetworkObject parentObject,
            double lat,
            double lon,
            double radius,
            @Nullable String radiusUnit,
            @Nullable JSONObject information,
            @Nullable String id
    ) {
        if(destroying || ! validateString(name) || radius <= 0d)
            return false;

        ProximiioGeofence geofence = new ProximiioGeofence(name, id, parentObject != null ? parentObject.getID() : null, lat, lon, radius, null,
                radiusUnit, null, null, information, null);
        geofence.setParent(parentObject);
        editNetworkObject(geofence);
        return true;
    }

    /**
     * Polygon form. It needs at least 3 points, each made of exactly 2 numbers: {{1,2},{3,4}}
     * fails for having too few points, and {{1,2},{3,4},{5}} fails on the last point. The centre
     * and radius are passed as zeros.
     */
    private boolean validateGeofence(
            String name,
            @Nullable ProximiioNetworkObject parentObject,
            double coordinates[][],
            @Nullable String coordinatesUnit,
            @Nullable JSONObject information,
            @Nullable String id
    ) {
        if(destroying || ! validateString(name) || ! validateCoordinates(coordinates, 3))
            return false;

        ProximiioGeofence geofence = new ProximiioGeofence(name, id, parentObject != null ? parentObject.getID() : null, 0d, 0d, 0d, coordinates,
                coordinatesUnit, null, null, information, null);
        geofence.setParent(parentObject);
        editNetworkObject(geofence);
        return true;
    }

    /**
     * Circular edit: rejects a blank id, then applies the circular rules.
     */
    public boolean editGeofence(
            String name,
            @Nullable ProximiioNetworkObject parentObject,
            double lat,
            double lon,
            double radius,
            @Nullable String radiusUnit,
            @Nullable JSONObject information,
            String id
    ) {
        if(! validateString(id))
            return false;

        return validateGeofence(name, parentObject, lat, lon, radius, radiusUnit, information, id);
    }

    public boolean addGeofence(
            String name,
            @Nullable ProximiioNetworkObject parentObject,
            double lat,
            double lon,
            double radius,
            @Nullable String radiusUnit,
            @Nullable JSONObject information
    ) {
        return validateGeofence(name, parentObject, lat, lon, radius, radiusUnit, information, null);
    }

    /**
     * Polygon edit: rejects a blank id, then applies the polygon rules.
     */
    public boolean editGeofence(
            String name,
            @Nullable ProximiioNetworkObject parentObject,
            double coordinates[][],
            @Nullable String coordinatesUnit,
            @Nullable JSONObject information,
            String id
    ) {
        if(! validateString(id))
            return false;

        return validateGeofence(name, parentObject, coordinates, coordinatesUnit, information, id);
    }

    public boolean addGeofence(
            String name,
            @Nullable ProximiioNetworkObject parentObject,
            double coordinates[][],
            @Nullable String coordinatesUnit,
            @Nullable JSONObject information
    ) {
        return validateGeofence(name, parentObject, coordinates, coordinatesUnit, information, null);
    }

    public void deleteGeofence(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.GEOFENCES);
    }


    /**
     * Only name is checked; every other setting is passed as given. Unlike the other object types,
     * this goes through editApplication rather than editNetworkObject.
     */
    private boolean validateApplication(
            String name,
            boolean useBLE,
            boolean useNative,
            boolean useTriggers,
            @Nullable String icon,
            @Nullable String authKey,
            boolean backgroundOnly,
            ProximiioApplication.NativeAccuracy nativeAccuracy,
            @Nullable Boolean useWifi,
            @Nullable Boolean useMagnet,
            @Nullable Boolean ignoreBackground,
            @Nullable Integer nativeInterval,
            @Nullable Boolean useGas,
            @Nullable Integer customIndoorInterval,
            @Nullable ProximiioApplication.AccelerometerMode accelerometerMode,
            @Nullable String id
    ) {
        if(destroying || ! validateString(name))
            return false;

        ProximiioApplication application = new ProximiioApplication(id, name, useBLE, useNative, useTriggers, icon, authKey, backgroundOnly,
            nativeAccuracy, useWifi, useMagnet, ignoreBackground, nativeInterval, useGas, customIndoorInterval, accelerometerMode);
        if(api != null)
            api.editApplication(application);
        else
            tasks.add(new ProximiioAPITask("editApplication", new Object[]{application}, new Class[]{ProximiioApplication.class}));
        return true;
    }

    /**
     * Adds an id check in front of the same rules used by addApplication.
     */
    public boolean editApplication(
            String name,
            boolean useBLE,
            boolean useNative,
            boolean useTriggers,
            @Nullable String icon,
            @Nullable String authKey,
            boolean backgroundOnly,
            ProximiioApplication.NativeAccuracy nativeAccuracy,
            @Nullable Boolean useWifi,
            @Nullable Boolean useMagnet,
            @Nullable Boolean ignoreBackground,
            @Nullable Integer nativeInterval,
            @Nullable Boolean useGas,
            @Nullable Integer customIndoorInterval,
            @Nullable ProximiioApplication.AccelerometerMode accelerometerMode,
            String id
    ) {
        if(! validateString(id))
            return false;

        return validateApplication(name, useBLE, useNative, useTriggers, icon, authKey, backgroundOnly, nativeAccuracy, useWifi, useMagnet,
                ignoreBackground, nativeInterval, useGas, customIndoorInterval, accelerometerMode, id);
    }

    public boolean addApplication(
            String name,
            boolean useBLE,
            boolean useNative,
            boolean useTriggers,
            @Nullable String icon,
            @Nullable String authKey,
            boolean backgroundOnly,
            ProximiioApplication.NativeAccuracy nativeAccuracy,
            @Nullable Boolean useWifi,
            @Nullable Boolean useMagnet,
            @Nullable Boolean ignoreBackground,
            @Nullable Integer nativeInterval,
            @Nullable Boolean useGas,
            @Nullable Integer customIndoorInterval,
            @Nullable ProximiioApplication.AccelerometerMode accelerometerMode
    ) {
        return validateApplication(name, useBLE, useNative, useTriggers, icon, authKey, backgroundOnly, nativeAccuracy, useWifi, useMagnet,
                ignoreBackground, nativeInterval, useGas, customIndoorInterval, accelerometerMode, null);
    }

    /**
     * Sends or queues through deleteApplication, not deleteNetworkObject, and does not check id.
     */
    public void deleteApplication(String id) {
        if(destroying)
            return;
        if(api != null)
            api.deleteApplication(id);
        else
            tasks.add(new ProximiioAPITask("deleteApplication", new Object[]{id}, new Class[]{String.class}));
    }

    /**
     * Returns false for null, "" and whitespace-only strings such as "  ".
     */
    private boolean validateString(@Nullable String str) {
        return str != null && ! str.trim().isEmpty();
    }
    /**
     * Checks only the number of points and the length of each point, not the coordinate values.
     */
    private boolean validateCoordinates(@Nullable double[][] coordinates, int minPoints) {
        if(coordinates == null || coordinates.length < minPoints)
            return false;
        for(double[] point : coordinates)
            if(point.length != 2)
                return false;
        return true;
    }
    /**
     * Never returns null: a null array gives an empty one. It walks backwards so that removing an
     * element does not shift entries still to be visited. For example, {" a ", "", "b"} becomes
     * {"a", "b"}.
     */
    private String[] getTrimmedTags(@Nullable String[] tags) {
        if(tags == null)
            return new String[0];
        ArrayList<String> list = new ArrayList<>(Arrays.asList(tags));
        for(int i = list.size() - 1; i >= 0; i--) {
            String tag = list.get(i).trim();
            if(tag.equals(""))
                list.remove(i);
            else
                list.set(i, tag);
        }
        return list.toArray(new String[0]);
    }
    /**
     * The single path for adding and editing places, floors, departments, inputs and geofences.
     * The add methods build the object with a null id, while the edit methods pass a checked one.
     */
    private void editNetworkObject(ProximiioNetworkObject object) {
        if(destroying)
            return;
        if(api != null)
            api.editNetworkObject(object);
        else
            tasks.add(new ProximiioAPITask("editNetworkObject", new Object[]{object}, new Class[]{ProximiioNetworkObject.class}));
    }
    /**
     * Shared by the delete methods other than deleteApplication. id is forwarded or queued without
     * checks, together with the object type.
     */
    private void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        if(destroying)
            return;
        if(api != null)
            api.deleteNetworkObject(id, type);
        else
            tasks.add(new ProximiioAPITask("deleteNetworkObject", new Object[]{id, type}, new Class[]{String.class, ProximiioNetworkObject.ObjectType.class}));
    }
}
