/*
 * Queues HTTP operations on one shared AsyncHttpClient and sends them only while the network is up
 * and the user is logged in, or at once for auth operations. It also keeps batches of positions,
 * events and telemetries, saved to ProximiioDatabase after each change. A timer posts each batch
 * as one POST, and a failed POST hands it back for merging. A connectivity receiver pauses or
 * resumes the queued operations as the network changes. destroy cancels the queue and may keep the
 * database open until the final batch responses arrive.
 */
package io.prinedex.proximiiolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ProximiioNetworkManager {
    enum Operation {
        GET(0), POST(1), PUT(2), DELETE(3);

        private final int i;

        Operation(int i) {
            this.i = i;
        }

        final int toInt() {
            return i;
        }

        /**
         * Indexes values(), so the stored codes must match declaration order; a code outside 0 to
         * 3 throws ArrayIndexOutOfBoundsException.
         */
        static Operation fromInt(int i) {
            return Operation.values()[i];
        }
    }

    private static final String TAG = "ProximiioNetworkManager";
    private static final String EVENTS = "Events";
    private static final String POSITIONS = "Positions";
    private static final String TELEMETRIES = "Telemetries";

    private @Nullable ProximiioNetwork proximiioNetwork;
    private @Nullable ProximiioDatabase proximiioDatabase;
    private @Nullable ProximiioApplication application;
    private final Context context;
    private final ArrayList<ProximiioNetworkOperation> operations;
    private final AsyncHttpClient client;
    private final Handler handler;
    /**
     * Pending batch items not yet posted; each field is swapped for a fresh array when its batch
     * is sent.
     */
    private JSONArray events, positions, telemetries;
    private boolean networkAvailable, loggedIn;
    private final BroadcastReceiver networkReceiver;
    private final Runnable networkIntervalRunnable;
    /**
     * Count of batch responses destroy still waits for before it closes the database; see
     * requiredResponse.
     */
    private int requiredCallbacks;

    ProximiioNetworkManager(Context context, @NonNull ProximiioNetwork proximiioNetwork) {
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;
        this.operations = new ArrayList<>();
        this.client = new AsyncHttpClient();
        this.handler = new Handler();
        this.events = new JSONArray();
        this.positions = new JSONArray();
        this.telemetries = new JSONArray();
        this.networkIntervalRunnable = new Runnable() {
            @Override
            public void run() {
                // Reschedules before working, so the next tick is already queued whatever
                // networkInterval does; the delay comes from the application when it enables an
                // interval, else the default.
                handler.postDelayed(this, (application != null && application.isNetworkInterval()) ? application.getNetworkInterval() : ProximiioApplication.DEFAULT_NETWORK_INTERVAL);
                networkInterval(false, false);
            }
        };
        this.networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // CONNECTIVITY_ACTION is a sticky broadcast, so registering usually delivers the
                // current state at once; until then networkAvailable is false and nothing is sent.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
                boolean connected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                // Acts only on a change of state: losing the network pauses every queued
                // operation, and regaining it sends those allowed now, where auth operations go
                // even when not logged in.
                if (networkAvailable && !connected) {
                    for (ProximiioNetworkOperation operation : operations) {
                        operation.lostNetworkOrLogin();
                    }
                } else if (!networkAvailable && connected) {
                    for (ProximiioNetworkOperation operation : operations) {
                        if (loggedIn || operation.isAuth()) operation.send();
                    }
                }
                networkAvailable = connected;
            }
        };
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void add(Operation operation, String url, String name, @Nullable Callback callback) {
        add(operation, url, null, null, name, callback, false, null);
    }

    void add(Operation operation, String url, StringEntity stringEntity, String contentType, String name) {
        add(operation, url, stringEntity, contentType, name, null, false, null);
    }

    void add(Operation operation, String url, StringEntity stringEntity, String contentType, String name, Callback callback) {
        add(operation, url, stringEntity, contentType, name, callback, false, null);
    }

    void add(Operation operation, String url, StringEntity stringEntity, String contentType, String name, Callback callback, boolean auth) {
        add(operation, url, stringEntity, contentType, name, callback, auth, null);
    }

    void add(Operation operation, String url, StringEntity stringEntity, String contentType, String name, String saveData) {
        add(operation, url, stringEntity, contentType, name, null, false, saveData);
    }

    private void add(Operation operation, String url, StringEntity stringEntity, String contentType, String name, @Nullable Callback callback, boolean auth, @Nullable String saveData) {
        // Hands this manager to the operation only while it is active; after destroy the operation
        // gets null.
        add(new ProximiioNetworkOperation((proximiioNetwork != null) ? this : null, client, context, url, name, callback, operation, stringEntity, contentType, auth, saveData, null));
    }

    private void add(ProximiioNetworkOperation operation) {
        // After destroy operations are not tracked, but they can still be sent once by the next
        // line.
        if (proximiioNetwork != null) operations.add(operation);
        // Otherwise the operation waits in the list for the receiver or setLoggedIn to send it.
        if (networkAvailable && (loggedIn || operation.isAuth())) operation.send();
    }

    void remove(ProximiioNetworkOperation operation) {
        operations.remove(operation);
    }

    /**
     * Writes the whole array back to storage on each add, so unsent items survive a restart;
     * setDatabase must already have run because the database is used directly.
     */
    void addEvent(JSONObject event) {
        events.put(event);
        proximiioDatabase.saveBatch(EVENTS, events);
    }

    void addTelemetry(JSONObject telemetry) {
        telemetries.put(telemetry);
        proximiioDatabase.saveBatch(TELEMETRIES, telemetries);
    }

    void addPosition(JSONObject position) {
        positions.put(position);
        proximiioDatabase.saveBatch(POSITIONS, positions);
    }

    void setHeaders(String token) {
        // Clears old headers first, so a new token replaces the previous Authorization header
        // rather than adding a second one.
        client.removeAllHeaders();
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Client", "proximiio-android-client 2.7.6");
    }

    void removeHeaders() {
        client.removeAllHeaders();
    }

    void destroy(boolean logout) {
        // A second call does nothing, because the last step sets proximiioNetwork to null.
        if (proximiioNetwork == null) return;
        for (ProximiioNetworkOperation operation : operations) operation.destroy();
        operations.clear();
        // When logged in, this flushes the remaining batches while proximiioNetwork is still set.
        // If no response is still awaited, the database closes now; otherwise requiredResponse
        // closes it after the last reply.
        if (!proximiioNetwork.isLoggedIn() || !networkInterval(logout, true)) {
            if (proximiioDatabase != null) {
                proximiioDatabase.destroy(logout);
                proximiioDatabase = null;
            }
        }
        context.unregisterReceiver(networkReceiver);
        handler.removeCallbacksAndMessages(null);
        // From here on the batch callbacks see the manager as inactive, which lets
        // requiredResponse count down.
        proximiioNetwork = null;
    }

    void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        // Logging in sends the whole queue if the network is up; logging out pauses every
        // operation, auth ones included.
        if (loggedIn) {
            if (networkAvailable) for (ProximiioNetworkOperation operation : operations) operation.send();
        } else for (ProximiioNetworkOperation operation : operations) operation.lostNetworkOrLogin();
    }

    void setApplication(@Nullable ProximiioApplication application) {
        this.application = application;
        // Cancels the pending tick, flushes at once, then restarts the timer so the new interval
        // applies from now.
        handler.removeCallbacks(networkIntervalRunnable);
        networkInterval(false, false);
        handler.postDelayed(networkIntervalRunnable, (application != null && application.isNetworkInterval()) ? application.getNetworkInterval() : ProximiioApplication.DEFAULT_NETWORK_INTERVAL);
    }

    boolean isNetworkAvailable() {
        return networkAvailable;
    }

    boolean isLoggedIn() {
        return loggedIn;
    }

    void setDatabase(@NonNull ProximiioDatabase database) {
        // Only the first database is taken; later calls are ignored.
        if (proximiioDatabase == null) {
            proximiioDatabase = database;
            for (ProximiioNetworkOperation operation : operations) operation.databaseAvailable();
            JSONArray jsonEvents = proximiioDatabase.loadBatch(EVENTS);
            // Stored batches replace the in-memory arrays only when the database returns one.
            if (jsonEvents != null) events = jsonEvents;
            JSONArray jsonPositions = proximiioDatabase.loadBatch(POSITIONS);
            if (jsonPositions != null) positions = jsonPositions;
            JSONArray jsonTelemetries = proximiioDatabase.loadBatch(TELEMETRIES);
            if (jsonTelemetries != null) telemetries = jsonTelemetries;
            // Stored operations go through add, so they are queued and sent at once if the network
            // and login allow.
            for (ProximiioNetworkOperation operation : proximiioDatabase.loadOperations(this, client, context)) add(operation);
        }
    }

    ProximiioDatabase getDatabase() {
        return proximiioDatabase;
    }

    /**
     * Sends the pending position, event and telemetry batches.
     * Returns true while responses that must arrive before the database can be closed are still outstanding.
     */
    private boolean networkInterval(final boolean logout, final boolean required) {
        // With no network nothing is sent and the batches keep growing until the next tick.
        if (networkAvailable) {
            String id = null;
            // Only on logout is the device ID captured, so a successful position upload can be
            // followed by a DELETE of that ID's positions.
            if (logout && proximiioNetwork != null) id = proximiioNetwork.getID();

            if (positions.length() > 0) {
                // Counts only during destroy without logout; two non-empty batches make the count
                // 2 and the call return true.
                if (required && !logout) requiredCallbacks++;
                final String finalId = id;
                // Keeps a reference to the batch being sent; the field is replaced below, so later
                // items go into a new array.
                final JSONArray positionsBackup = positions;
                add(Operation.POST, ProximiioNetwork.URL + "positions/batch", ProximiioNetwork.getStringEntityFromJSON(positions.toString()), "application/json; charset=utf-8", "post positions", new Callback() {
                    @Override
                    void onSuccess(byte[] response) {
                        if (proximiioDatabase != null) {
                            if (proximiioNetwork != null || !logout) {
                                // Saves the current array, which holds only items added after this
                                // batch, so the sent items leave storage; this is skipped when the
                                // manager is gone and logging out.
                                proximiioDatabase.saveBatch(POSITIONS, positions);
                            }
                            requiredResponse(proximiioNetwork != null, logout);
                        }
                        if (finalId != null) {
                            add(Operation.DELETE, ProximiioNetwork.URL + "positions/" + finalId, "delete position", null);
                        }
                    }

                    @Override
                    boolean onFailure(int statusCode, byte[] response) {
                        requiredResponse(proximiioNetwork != null, logout);
                        if (proximiioNetwork != null) {
                            // Hands the failed batch and the current array to
                            // ProximiioJSONHelper.concatJSONArrays so the unsent items are
                            // combined while the manager is active.
                            ProximiioJSONHelper.concatJSONArrays(positionsBackup, positions);
                        }
                        return false;
                    }
                });
                positions = new JSONArray();
            }
            if (events.length() > 0) {
                if (required && !logout) requiredCallbacks++;
                final JSONArray eventsBackup = events;
                add(Operation.POST, ProximiioNetwork.URL + "events/batch", ProximiioNetwork.getStringEntityFromJSON(events.toString()), "application/json; charset=utf-8", "post events", new Callback() {
                    @Override
                    void onSuccess(byte[] response) {
                        if (proximiioDatabase != null) {
                            if (proximiioNetwork != null || !logout) {
                                proximiioDatabase.saveBatch(EVENTS, events);
                            }
                            requiredResponse(proximiioNetwork != null, logout);
                        }
                    }

                    @Override
                    boolean onFailure(int statusCode, byte[] response) {
                        requiredResponse(proximiioNetwork != null, logout);
                        if (proximiioNetwork != null) {
                            // Events are combined only when the application enables the interval;
                            // otherwise true is returned to the operation, which decides what that
                            // means.
                            if (application != null && application.isNetworkInterval()) {
                                ProximiioJSONHelper.concatJSONArrays(eventsBackup, events);
                            } else {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                events = new JSONArray();
            }
            if (telemetries.length() > 0) {
                if (required && !logout) requiredCallbacks++;
                final JSONArray telemetriesBackup = telemetries;
                add(Operation.POST, ProximiioNetwork.URL + "telemetries/batch", ProximiioNetwork.getStringEntityFromJSON(telemetries.toString()), "application/json; charset=utf-8", "post telemetries", new Callback() {
                    @Override
                    void onSuccess(byte[] response) {
                        if (proximiioDatabase != null) {
                            if (proximiioNetwork != null || !logout) {
                                proximiioDatabase.saveBatch(TELEMETRIES, telemetries);
                            }
                            requiredResponse(proximiioNetwork != null, logout);
                        }
                    }

                    @Override
                    boolean onFailure(int statusCode, byte[] response) {
                        requiredResponse(proximiioNetwork != null, logout);
                        if (proximiioNetwork != null) {
                            ProximiioJSONHelper.concatJSONArrays(telemetriesBackup, telemetries);
                        }
                        return false;
                    }
                });
                telemetries = new JSONArray();
            }
        }
        // Reports the shared counter, not just this call's batches, so earlier outstanding
        // responses also keep it true.
        return requiredCallbacks != 0;
    }

    private void requiredResponse(boolean active, boolean logout) {
        // Counts down only for replies arriving after destroy without logout. When the count
        // reaches zero the database closes without logout; with a count of 2, the second reply
        // closes it.
        if (!active && !logout && proximiioDatabase != null) {
            requiredCallbacks--;
            if (requiredCallbacks == 0) {
                proximiioDatabase.destroy(false);
                proximiioDatabase = null;
            }
        }
    }

    /**
     * onSuccess defaults to doing nothing; onFailure must return a flag that the sending operation
     * interprets.
     */
    abstract static class Callback {
        void onSuccess(byte[] response) {}

        abstract boolean onFailure(int statusCode, byte[] response);
    }
}
