// Stand-in for React Native, whose bridge and JS engine are native code that cannot run on a JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The context of a running JS side. What JS would receive is kept here for a run to read: every
 * event emitted (its name and map) and every promise result, each also logged under ReactNativeJS.
 */
public class ReactContext extends ContextWrapper {
    private static final String TAG = "ReactNativeJS";
    private final List<Map.Entry<String, Object>> emittedEvents = new ArrayList<>();
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    @Nullable
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * The device event emitter is the only JS module of this JS side.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> {
            emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
            Log.i(TAG, "event " + eventName + " " + data);
        });
    }

    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    public void onHostResume(@Nullable Activity activity) {
        currentActivity = activity;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Calls a module's @ReactMethod the way JS does, by module and method name. A trailing Promise
     * parameter is supplied here; what it is resolved with is returned (null when unresolved).
     */
    @Nullable
    public Object callFromJS(String module, String method, Object... args) throws Exception {
        NativeModule target = nativeModules.get(module);
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = candidate.getParameterTypes();
                Object[] callArgs = args;
                Object[] result = new Object[1];
                if (types.length > 0 && types[types.length - 1] == Promise.class) {
                    callArgs = Arrays.copyOf(args, args.length + 1);
                    callArgs[args.length] = (Promise) value -> {
                        result[0] = value;
                        Log.i(TAG, "promise " + module + "." + method + " resolved " + value);
                    };
                }
                try {
                    candidate.invoke(target, callArgs);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return result[0];
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }
}
