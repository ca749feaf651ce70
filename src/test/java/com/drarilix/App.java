package com.drarilix;

import com.facebook.react.bridge.ReactContext;
import com.reactnativenavigation.NavigationApplication;

import io.prinedex.proximiiolibrary.Host;
import io.prinedex.proximiiolibrary.ReplacementServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start for tests, as AppLauncher does it (network on, the SDK's service created, the
 * launcher activity set up, its service starts delivered), and what its JS side received.
 */
final class App {
    private App() {
    }

    static ActivityController<MainActivity> launch() throws Exception {
        ReplacementServer.start();
        Host.connectivity(true);
        Host.createService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.deliverStarts();
        return controller;
    }

    /**
     * The JS side of the running app.
     */
    static ReactContext js() {
        return NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /**
     * The data of every event of that name sent to JS so far, in order.
     */
    static List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        for (Map.Entry<String, Object> event : js().getEmittedEvents())
            if (event.getKey().equals(name))
                found.add(event.getValue());
        return found;
    }
}
