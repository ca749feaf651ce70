package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A ProximiioServiceAPI call queued by ProximiioAPI before the service was bound. It is replayed
 * by method name and parameter types; null arguments and types mean a method without parameters.
 */
class ProximiioAPITask {
    private static final String TAG = "ProximiioAPITask";
    private final String method;
    @Nullable
    private final Object[] args;
    @Nullable
    private final Class<?>[] types;

    ProximiioAPITask(String method, @Nullable Object[] args, @Nullable Class<?>[] types) {
        this.method = method;
        this.args = args;
        this.types = types;
    }

    void execute(ProximiioServiceAPI api) {
        try {
            Method call = ProximiioServiceAPI.class.getDeclaredMethod(method, types);
            call.setAccessible(true);
            call.invoke(api, args);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            Log.e(TAG, "Failed to replay " + method + "!", e);
        } catch (InvocationTargetException e) {
            // An exception thrown by the call itself is passed on unchanged.
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            Log.e(TAG, "Failed to replay " + method + "!", e);
        }
    }
}
