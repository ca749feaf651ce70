/*
 * Signs in to a Firebase database with a custom token, then follows two children: a global stream
 * of configuration-change events and a per-organisation output stream. Once signed in, start()
 * reads a one-time snapshot of each child. It records the keys already present, replays only
 * events newer than the stored last-event timestamp while keeping the newest event per target, and
 * then attaches child listeners that skip the recorded keys. Config-change events are routed to
 * ProximiioDatabase as application or network-object changes, and output entries are passed to the
 * service API and then removed from Firebase. The newest handled createdAt is persisted through
 * the service, and destroy() nulls the shared references so later callbacks do nothing.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class ProximiioFirebase {
    private static final String TAG = "ProximiioFirebase";
    private final Firebase eventFirebase;
    private final Firebase outputFirebase;
    private final ChildEventListener eventListener;
    private final ChildEventListener outputListener;
    private final SimpleDateFormat dateFormat;
    private final ProximiioServiceAPI api;
    @Nullable private ProximiioService service;
    @Nullable private ProximiioDatabase proximiioDatabase;
    @Nullable private Context context;
    // Keys already present when listening started; their child-added callbacks are skipped
    private ArrayList<String> oldEvents;
    /**
     * Keys present in the output snapshot, used the same way as oldEvents; it is assigned before
     * outputListener is attached, so the listener never sees it null.
     */
    private ArrayList<String> oldOutputs;
    /**
     * While true, updateLastEventDate only moves lastEventDate in memory; start() sets it around
     * the snapshot replay so the timestamp is persisted once instead of per event.
     */
    private boolean lastEventDateFlushLock;
    /**
     * Newest createdAt handled so far; null when no stored value was given or it failed to parse.
     */
    @Nullable private Date lastEventDate;

    static final int PREFERRED_UPTIME = 30000;
    static final int MIN_UPTIME = 20000;

    /**
     * Sign-in is requested before the child references and listeners below are assigned; nothing
     * uses them until start() runs from the success callback.
     */
    ProximiioFirebase(@NonNull final Context context, String databaseUrl, final String firebaseToken, @NonNull ProximiioService service, @NonNull ProximiioDatabase proximiioDatabase, String organisationId, @Nullable String lastEventDate, ProximiioServiceAPI api) {
        this.context = context;
        this.api = api;

        Firebase.setAndroidContext(context);
        this.service = service;
        this.proximiioDatabase = proximiioDatabase;

        // The 'Z' is matched as a literal and no time zone is set, so timestamps are read and
        // written in the device's default zone with this single pattern.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        // With no stored date, the first snapshot only sets a baseline and applies none of its
        // events (see start()).
        if (lastEventDate != null) {
            try {
                this.lastEventDate = dateFormat.parse(lastEventDate);
            } catch (ParseException e) {
                Log.e(TAG, "Failed to parse last event date! WTF!", e);
            }
        }

        final Firebase baseFirebase = new Firebase(databaseUrl);
        baseFirebase.authWithCustomToken(firebaseToken, new Firebase.AuthResultHandler() {
            @Override public void onAuthenticated(AuthData authData) { start(); }
            @Override public void onAuthenticationError(FirebaseError error) {
                Log.e(TAG, "Firebase authentication failed! (" + error.toString() + ")");

                if (ProximiioFirebase.this.service != null) {
                    // Retries with the same token and the same handler after every failure until
                    // destroy() clears service.
                    baseFirebase.authWithCustomToken(firebaseToken, this);
                }
            }
        });

        eventFirebase = baseFirebase.child("global");
        outputFirebase = baseFirebase.child("output").child(organisationId);

        outputListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // A matching key is removed from the list, so each entry from the snapshot is
                // skipped exactly once and later lookups scan fewer keys.
                if (!oldOutputs.isEmpty()) {
                    for (int i = 0; i < oldOutputs.size(); i++) {
                        if (oldOutputs.get(i).equals(dataSnapshot.getKey())) {
                            oldOutputs.remove(i);
                            return;
                        }
                    }
                }

                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    Map map = (Map) dataSnapshot.getValue();
                    JSONObject event = null;

                    try {
                        // A map with a null key makes the JSONObject constructor throw
                        // NullPointerException; the event is then dropped but the entry is still
                        // removed below.
                        event = new JSONObject(map);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Null keys in event JSON!", e);
                    }

                    if (event != null) {
                        api.api("io.prinedex.proximiiolibrary.action.OUTPUT", event);
                    }

                    // Removing the entry means it is not delivered again on a later start; the
                    // resulting child-removed callback is ignored.
                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override public void onChildRemoved(DataSnapshot dataSnapshot) {}
            @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override public void onCancelled(FirebaseError firebaseError) { Log.e(TAG, firebaseError.toString()); }
        };

        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    // Keys from the initial snapshot were already replayed or filtered in start(),
                    // so their child-added callbacks are discarded here.
                    if (!oldEvents.isEmpty()) {
                        for (int i = 0; i < oldEvents.size(); i++) {
                            if (oldEvents.get(i).equals(dataSnapshot.getKey())) {
                                oldEvents.remove(i);
                                return;
                            }
                        }
                    }

                    handleEvent(dataSnapshot.getValue());
                }
            }

            @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override public void onChildRemoved(DataSnapshot dataSnapshot) {}
            @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override public void onCancelled(FirebaseError firebaseError) { Log.e(TAG, firebaseError.toString()); }
        };
    }

    private void start() {
        eventFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // After destroy() the snapshot is ignored and no child listener is attached.
                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    Map<String, Object> events = (Map<String, Object>) dataSnapshot.getValue();

                    if (events != null) {
                        // Keys are captured before filtering, so events removed as old or
                        // duplicate are still skipped when the child listener reports them.
                        oldEvents = new ArrayList<>(events.keySet());

                        lastEventDateFlushLock = true;
                        // Removals go through the values view, so the following loops only see
                        // events that are newer than lastEventDate and newest for their target.
                        if (removeOldEvents(events.values())) {
                            removeDuplicateEvents(events.values());

                            for (Object event : events.values()) {
                                handleEvent(event);
                            }
                        } else {
                            // First run without a stored date: nothing is applied, and
                            // lastEventDate just advances to the newest createdAt in the snapshot.
                            for (Object event : events.values()) {
                                updateLastEventDate((Map) event);
                            }
                        }
                        lastEventDateFlushLock = false;
                        flushLastEventDate();
                    } else {
                        oldEvents = new ArrayList<>(0);
                    }

                    // Attached only after oldEvents is assigned, because onChildAdded reads it.
                    eventFirebase.addChildEventListener(eventListener);
                }
            }

            @Override public void onCancelled(FirebaseError firebaseError) { Log.e(TAG, firebaseError.toString()); }
        });

        // Runs independently of the event snapshot; either callback may arrive first.
        outputFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final Map map = (Map) dataSnapshot.getValue();

                if (map != null) {
                    oldOutputs = new ArrayList<>(map.keySet());
                } else {
                    oldOutputs = new ArrayList<>(0);
                }

                if (ProximiioFirebase.this.service != null) {
                    outputFirebase.addChildEventListener(outputListener);
                }
            }

            @Override public void onCancelled(FirebaseError firebaseError) { Log.e(TAG, firebaseError.toString()); }
        });
    }

    /**
     * Non-config events only advance lastEventDate. For "config-change", data.operation becomes a
     * Request (for example "update" to UPDATE), and data.type selects the route. "application"
     * goes to applicationChanged, and known object types go to networkObjectChanged. Both return
     * without updating the date here. Telemetry, unknown types, local creations and caught errors
     * fall through to updateLastEventDate.
     */
    private void handleEvent(Object object) {
        if (proximiioDatabase != null) {
            Map map = (Map) object;

            if ("config-change".equals(map.get("event"))) {
                Map action = (Map) map.get("data");

                try {
                    // A missing data map or operation raises NullPointerException (caught as
                    // "Action missing"), and an operation outside CREATE/UPDATE/DELETE raises
                    // IllegalArgumentException.
                    Request request = Request.valueOf(((String) action.get("operation")).toUpperCase());
                    String type = (String) action.get("type");

                    if (type != null) {
                        RequestType downloadType = null;
                        // Placing default first does not change matching: the string cases are
                        // still checked before it.
                        switch (type) {
                            default:
                                try {
                                    // Unknown types leave downloadType null, so the event only
                                    // updates the date.
                                    downloadType = RequestType.valueOf(type.toUpperCase(Locale.ENGLISH));
                                } catch (IllegalArgumentException e) {
                                    Log.w(TAG, "Got an unimplemented type: " + action.get("type"));
                                }
                                break;
                            case "application":
                                proximiioDatabase.applicationChanged((String) action.get("target"), request, map, this);
                                return;
                            case "telemetry":
                                break;
                        }

                        boolean localCreation = false;

                        // With an incomplete remote database, objects outside the stored area are not created and updates become deletions
                        if (downloadType != null
                                && context != null
                                && service != null
                                && service.getCurrentApplication() != null
                                && service.getCurrentApplication().isRemoteMode()
                                && !ProximiioStorage.getDatabaseComplete(context)
                                && request != Request.DELETE) {

                            // Only these three types are checked against the stored area; FLOOR
                            // and DEPARTMENT pass through unchanged.
                            switch (downloadType) {
                                case PLACE:
                                case GEOFENCE:
                                case INPUT:
                                    Map location = (Map) action.get("location");
                                    if (location != null) {
                                        Double lat = (Double) location.get("lat");
                                        Double lng = (Double) location.get("lng");
                                        // Example: an UPDATE for a PLACE outside the stored area
                                        // becomes DELETE, while a CREATE outside it sets
                                        // localCreation and skips networkObjectChanged.
                                        if (lat != null && lng != null && !proximiioDatabase.contains(lat, lng)) {
                                            switch (request) {
                                                case CREATE:
                                                    localCreation = true;
                                                    break;
                                                case UPDATE:
                                                    request = Request.DELETE;
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }

                        if (!localCreation && downloadType != null) {
                            proximiioDatabase.networkObjectChanged((String) action.get("target"), downloadType, request, map, this);
                            return;
                        }
                    } else {
                        Log.e(TAG, "Type missing!");
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "Action missing!");
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Got an unimplemented action: " + action.get("action"));
                }
            }

            // A config event reaching this line was not handed to the database (telemetry, unknown
            // type, local creation or a caught error), so only the timestamp moves.
            updateLastEventDate(map);
        }
    }

    /**
     * Drops events whose createdAt is at or before lastEventDate; an equal timestamp counts as
     * already handled. Events whose date fails to parse stay in. The return value tells start()
     * whether a baseline date existed.
     */
    private boolean removeOldEvents(Collection<Object> values) {
        if (lastEventDate != null) {
            Date date;
            for (Iterator<Object> iterator = values.iterator(); iterator.hasNext(); ) {
                Map event = (Map) iterator.next();

                try {
                    date = dateFormat.parse((String) event.get("createdAt"));

                    if (!date.after(lastEventDate)) {
                        iterator.remove();
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Failed to parse dates in old event removal! WTF!", e);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Keeps only the newest event per data.target. Example: A(target x, 10:00) and B(target x,
     * 10:05) leaves B, because for A a later B exists, but for B nothing is later. Events with
     * equal timestamps both survive, and events without a target are never removed.
     */
    @SuppressWarnings("unchecked")
    private void removeDuplicateEvents(Collection<Object> values) {
        for (Iterator<Object> iterator = values.iterator(); iterator.hasNext(); ) {
            Map event = (Map) iterator.next();
            String target = event.get("data") != null ? (String) ((Map) event.get("data")).get("target") : null;

            if (target != null) {
                String eventId = (String) event.get("id");
                Date date;

                try {
                    date = dateFormat.parse((String) event.get("createdAt"));

                    // The inner scan walks the same collection the outer iterator removes from, so
                    // an event already removed is no longer compared; the break ends the inner
                    // loop before the outer iterator removes.
                    for (Map possibleDuplicate : (Collection<Map>) (Collection) values) {
                        if (!eventId.equals(possibleDuplicate.get("id")) && possibleDuplicate.get("data") != null && target.equals(((Map) possibleDuplicate.get("data")).get("target"))) {
                            Date possibleDuplicateDate = dateFormat.parse((String) possibleDuplicate.get("createdAt"));

                            if (possibleDuplicateDate.after(date)) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Failed to parse dates in duplicate event removal! WTF!", e);
                }
            }
        }
    }

    /**
     * Moves lastEventDate only forward, so handling events out of order never rewinds it, and it
     * persists immediately unless start() holds the lock.
     */
    void updateLastEventDate(Map<String, Object> event) {
        Date eventDate;

        try {
            eventDate = dateFormat.parse((String) event.get("createdAt"));

            if (lastEventDate == null || eventDate.after(lastEventDate)) {
                lastEventDate = eventDate;

                if (!lastEventDateFlushLock) {
                    flushLastEventDate();
                }
            }
        } catch (ParseException e) {
            Log.e(TAG, "Failed to parse date in last event update handling! WTF!", e);
        }
    }

    private void flushLastEventDate() {
        if (service != null) {
            // Uses the same pattern the constructor parses, so the stored string reads back to the
            // same Date.
            service.setDatabaseEventTimestamp(dateFormat.format(lastEventDate));
        }
    }

    /**
     * Nulling these makes the pending sign-in retry, snapshot callbacks and child callbacks stop
     * at their null checks, even for snapshots that arrive after the listeners are removed.
     */
    void destroy() {
        service = null;
        context = null;
        proximiioDatabase = null;
        eventFirebase.removeEventListener(eventListener);
        outputFirebase.removeEventListener(outputListener);
    }

    /**
     * Parsed from the upper-cased data.operation value.
     */
    enum Request {
        CREATE,
        UPDATE,
        DELETE
    }

    /**
     * Object types reachable through networkObjectChanged; "application" and "telemetry" have no
     * constant because they are handled as string cases in handleEvent.
     */
    enum RequestType {
        PLACE(ProximiioNetworkObject.ObjectType.PLACES),
        FLOOR(ProximiioNetworkObject.ObjectType.FLOORS),
        DEPARTMENT(ProximiioNetworkObject.ObjectType.DEPARTMENTS),
        INPUT(ProximiioNetworkObject.ObjectType.INPUTS),
        GEOFENCE(ProximiioNetworkObject.ObjectType.GEOFENCES);

        private final ProximiioNetworkObject.ObjectType objectType;

        RequestType(ProximiioNetworkObject.ObjectType objectType) {
            this.objectType = objectType;
        }

        public final ProximiioNetworkObject.ObjectType getObjectType() {
            return objectType;
        }
    }
}
