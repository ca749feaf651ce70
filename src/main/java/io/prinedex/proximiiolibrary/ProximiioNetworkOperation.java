/*
 * Runs one HTTP request through AsyncHttpClient and acts as its own response handler, so the
 * object that started a request also receives its onSuccess or onFailure. When saveData is set and
 * the manager has a database, the operation is stored there while pending and deleted when it
 * ends. A failure with status 0 is retried after a growing delay while the manager reports network
 * and login. Success, any other failure, or a callback returning false removes it from the
 * manager. Callers construct it and call send; lostNetworkOrLogin cancels a scheduled retry, and
 * destroy detaches the operation from its manager.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

class ProximiioNetworkOperation extends AsyncHttpResponseHandler {

    private static final String TAG = "ProximiioNetworkOp";
    @Nullable private ProximiioNetworkManager networkManager;
    private final AsyncHttpClient client;
    private final Context context;
    private final String url;
    private final String description;
    @Nullable private final ProximiioNetworkManager.Callback callback;
    private final ProximiioNetworkManager.Operation operation;
    @Nullable private final StringEntity data;
    @Nullable private final String contentType;
    private final boolean auth;
    @Nullable private final String saveData;
    /**
     * Row id from the manager's database. It is null until save succeeds, and once it is set, save
     * will not store the operation again.
     */
    @Nullable private Long id;
    /**
     * Number of retries scheduled in a row. It multiplies the retry delay and is reset only when
     * network or login is missing.
     */
    private int count;
    /**
     * True while a request is outstanding, so send and databaseAvailable do nothing until a
     * response arrives.
     */
    private boolean inProgress;
    private final Handler handler;

    boolean isAuth() {
        return auth;
    }

    ProximiioNetworkManager.Operation getOperation() {
        return operation;
    }

    String getURL() {
        return url;
    }

    @Nullable String getSaveData() {
        return saveData;
    }

    @Nullable String getContentType() {
        return contentType;
    }

    String getDescription() {
        return description;
    }

    ProximiioNetworkOperation(@Nullable ProximiioNetworkManager networkManager, AsyncHttpClient client, Context context, String url, String description, @Nullable ProximiioNetworkManager.Callback callback, ProximiioNetworkManager.Operation operation, @Nullable StringEntity data, @Nullable String contentType, boolean auth, @Nullable String saveData, @Nullable Long id) {
        this.networkManager = networkManager;
        this.client = client;
        this.context = context;
        this.url = url;
        this.description = description;
        this.callback = callback;
        this.operation = operation;
        this.data = data;
        this.contentType = contentType;
        this.auth = auth;
        this.saveData = saveData;
        this.id = id;

        // The Handler binds to the Looper of the constructing thread, so retries posted through it
        // run on that thread.
        handler = new Handler();
        save();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        inProgress = false;
        delete();
        if (callback != null)
            callback.onSuccess(responseBody);
    }

    @Override
    public void onFailure(final int statusCode, Header[] headers, final byte[] responseBody, Throwable error) {
        inProgress = false;

        errorMessage(description, statusCode,responseBody);
        // With no callback the failure counts as retryable; a callback can return false to end the
        // operation instead.
        boolean result = true;
        if (callback != null)
            result = callback.onFailure(statusCode, responseBody);
        // After destroy the manager is null, so the failure is only logged and passed to the
        // callback.
        if (networkManager == null)
            return;

        // Only status 0 is retried; any real HTTP status, or a refusal from the callback, goes to
        // delete.
        if (statusCode == 0 && result) {
            if (networkManager.isNetworkAvailable() && networkManager.isLoggedIn()) {
                count++;
                // The delay grows linearly: the first retry waits RETRY_TIME and the third waits 3
                // * RETRY_TIME. The conditions are checked again when the delay ends, because
                // network or login may have gone in the meantime.
                handler.postDelayed(() -> {
                    if (networkManager.isNetworkAvailable() && networkManager.isLoggedIn())
                        send();
                    else
                        count = 0;
                }, count * ProximiioNetwork.RETRY_TIME);
            } else
                count = 0;
            // Stores the operation if it was not stored yet, for example because the database was
            // missing at construction.
            save();
        } else
            delete();
    }

    void send() {
        if (inProgress)
            return;

        // The flag is set before the request is issued and is cleared in both response methods.
        inProgress = true;

        switch (operation) {
            case GET:
                client.get(context, url, data, contentType, this);
                break;
            case POST:
                client.post(context, url, data, contentType, this);
                break;
            case PUT:
                client.put(context, url, data, contentType, this);
                break;
            case DELETE:
                client.delete(context, url, data, contentType, this);
                break;
        }
    }

    /**
     * Lets the manager store an operation that was created before its database existed; this is
     * skipped while a request is outstanding.
     */
    void databaseAvailable() {
        if (inProgress)
            return;

        save();
    }

    void lostNetworkOrLogin() {
        handler.removeCallbacksAndMessages(null);
        count = 0;
    }

    void destroy() {
        networkManager = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void save() {
        if (saveData == null || id != null || networkManager == null || networkManager.getDatabase() == null)
            return;

        id = networkManager.getDatabase().saveOperation(this);
    }

    /**
     * Removes the operation from the manager's list first, then deletes its stored row, but only
     * if it was stored with an id.
     */
    private void delete() {
        if (networkManager == null)
            return;

        networkManager.remove(this);
        if (saveData != null && id != null && networkManager.getDatabase() != null)
            networkManager.getDatabase().deleteOperation(id);
    }

    private void errorMessage(String type, int statusCode, byte[] responseBody) {
        try {
            Log.e(TAG, "Failed to " + type + "! (" + statusCode + ", " + (responseBody != null ? new String(responseBody, "UTF-8") : "empty body") + ")");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to " + type + " + UnsupportedEncodingException! (" + statusCode + ")", e);
        }
    }
}
