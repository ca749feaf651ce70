/*
 * Turns every overridden ProximiioListener callback into one line, the callback name followed by
 * its key values joined by spaces, in one synchronized list. has and count scan that list by
 * prefix while holding its lock; await and awaitFetched repeat has under Host.runUntil until a
 * line matches or time runs out. awaitFetched also skips host time between waits, so delayed
 * fetches show up without real waiting.
 */
package io.prinedex.proximiiolibrary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A listener that writes down each callback as one line, such as "addedPlace place-1", for tests
 * to wait for and check.
 */
public class Recorder extends ProximiioListener {
    /**
     * Public so tests can read raw lines, as RealtimeTest does to parse an output's JSON.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private void add(String call) {
        calls.add(call);
    }

    /**
     * Whether a call starting with prefix was made.
     */
    public boolean has(String prefix) {
        // A synchronized list guards single calls only, so iteration holds its lock by hand.
        synchronized (calls) {
            for (String call : calls)
                if (call.startsWith(prefix))
                    return true;
        }
        // An empty list, or no line with the prefix, gives false.
        return false;
    }

    /**
     * Runs the host until a call starting with prefix was made, at most timeoutMillis of real time.
     */
    public boolean await(String prefix, long timeoutMillis) throws InterruptedException {
        // The timeout is in real time, not in skipped host time.
        return Host.runUntil(() -> has(prefix), timeoutMillis);
    }

    /**
     * How many calls starting with prefix were made.
     */
    public int count(String prefix) {
        int count = 0;
        // E.g. two recorded "output {...}" lines make count("output ") return 2.
        synchronized (calls) {
            for (String call : calls)
                if (call.startsWith(prefix))
                    count++;
        }
        return count;
    }

    /**
     * Awaits a call that follows a realtime change: the SDK fetches a changed object at once when
     * it knows the id from its own edit, else after its random delay of up to 30 s, skipped here.
     */
    public boolean awaitFetched(String prefix) throws InterruptedException {
        // Up to 10 rounds: wait 2 s of real time, then skip 31 s of host time past the 30 s delay;
        // at most about 20 s real and 310 s skipped.
        for (int i = 0; i < 10; i++) {
            if (await(prefix, 2000))
                return true;
            Host.skip(Duration.ofSeconds(31));
        }
        // A last check catches a call that came during the final skip.
        return has(prefix);
    }

    @Override public void activatedApplication(ProximiioApplication application) { add("activatedApplication " + application.getID()); }
    @Override public void registered() { add("registered"); }
    @Override public void registrationFailed(RegistrationError error) { add("registrationFailed " + error); }
    /**
     * Only the online flag is kept, so tests wait for "loggedIn true".
     */
    @Override public void loggedIn(boolean online, String auth) { add("loggedIn " + online); }
    @Override public void loginFailed(LoginError error) { add("loginFailed " + error); }
    /**
     * JSONObject.toString gives the data as JSON text, which tests parse back after the prefix.
     */
    @Override public void output(JSONObject data) { add("output " + data); }
    /**
     * Doubles print through Java's string conversion, so accuracy 8 is written "8.0", as in
     * "position 60.1693 24.9327 8.0".
     */
    @Override public void position(double latitude, double longitude, double accuracy) { add("position " + latitude + " " + longitude + " " + accuracy); }
    @Override public void addedApplication(ProximiioApplication application) { add("addedApplication " + application.getID()); }
    @Override public void updatedApplication(ProximiioApplication application) { add("updatedApplication " + application.getID()); }
    @Override public void removedApplication(ProximiioApplication application) { add("removedApplication " + application.getID()); }
    @Override public void addedFloor(ProximiioFloor floor) { add("addedFloor " + floor.getID()); }
    @Override public void updatedFloor(ProximiioFloor floor) { add("updatedFloor " + floor.getID()); }
    @Override public void removedFloor(ProximiioFloor floor) { add("removedFloor " + floor.getID()); }
    @Override public void addedGeofence(ProximiioGeofence geofence) { add("addedGeofence " + geofence.getID()); }
    @Override public void updatedGeofence(ProximiioGeofence geofence) { add("updatedGeofence " + geofence.getID()); }
    @Override public void removedGeofence(ProximiioGeofence geofence) { add("removedGeofence " + geofence.getID()); }
    @Override public void addedInput(ProximiioInput input) { add("addedInput " + input.getID()); }
    @Override public void updatedInput(ProximiioInput input) { add("updatedInput " + input.getID()); }
    @Override public void removedInput(ProximiioInput input) { add("removedInput " + input.getID()); }
    @Override public void addedPlace(ProximiioPlace place) { add("addedPlace " + place.getID()); }
    @Override public void updatedPlace(ProximiioPlace place) { add("updatedPlace " + place.getID()); }
    @Override public void removedPlace(ProximiioPlace place) { add("removedPlace " + place.getID()); }
    @Override public void addedDepartment(ProximiioDepartment department) { add("addedDepartment " + department.getID()); }
    @Override public void updatedDepartment(ProximiioDepartment department) { add("updatedDepartment " + department.getID()); }
    @Override public void removedDepartment(ProximiioDepartment department) { add("removedDepartment " + department.getID()); }
    @Override public void geofenceEnter(ProximiioGeofence geofence) { add("geofenceEnter " + geofence.getID()); }
    /**
     * A null time is written as the text "null".
     */
    @Override public void geofenceExit(ProximiioGeofence geofence, Long time) { add("geofenceExit " + geofence.getID() + " " + time); }
    @Override public void foundDevice(ProximiioBLEDevice device, boolean registered) { add("foundDevice " + device.getMAC() + " " + registered); }
    @Override public void lostDevice(ProximiioBLEDevice device, boolean registered) { add("lostDevice " + device.getMAC() + " " + registered); }
    @Override public void itemsLoaded() { add("itemsLoaded"); }
    /**
     * A null floor is recorded as "changedFloor null".
     */
    @Override public void changedFloor(ProximiioFloor floor) { add("changedFloor " + (floor != null ? floor.getID() : null)); }
    @Override public void changedDepartment(ProximiioDepartment department) { add("changedDepartment " + (department != null ? department.getID() : null)); }
    @Override public void deviceMoving() { add("deviceMoving"); }
    @Override public void deviceStill() { add("deviceStill"); }
}
