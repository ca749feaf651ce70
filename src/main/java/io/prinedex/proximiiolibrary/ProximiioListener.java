package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Every callback is a no-op by default, so a subclass overrides only the events it cares about.
 */
public abstract class ProximiioListener {
    /**
     * Passed to registrationFailed; successful registration goes to registered() instead.
     */
    public enum RegistrationError {
        INVALID_EMAIL,
        EMAIL_ALREADY_REGISTERED,
        NETWORK_ERROR,
        UNKNOWN_ERROR,
        ORGANIZATION_ALREADY_REGISTERED
    }

    /**
     * Passed to loginFailed. loggedIn carries its own online flag and auth token separately.
     */
    public enum LoginError {
        LOGIN_FAILED,
        NETWORK_ERROR,
        UNKNOWN_ERROR
    }

    //This function is called when application activation is completed
    public void activatedApplication(ProximiioApplication application) { }

    //This function is called when user registration completes, see registrationFailed to catch errors
    public void registered() { }

    //This function is called when user registration fails
    public void registrationFailed(RegistrationError error) { }

    //This function is called when user login completes
    public void loggedIn(boolean online, String auth) { }

    //This function is called when user login fails
    public void loginFailed(LoginError error) { }

    //This function provides an output message in JSON
    public void output(JSONObject data) { }

    //This function provides an output message as text
    public void output(String data) { }

    //Position update
    public void position(double latitude, double longitude, double accuracy) { }

    //Application management callback
    public void addedApplication(ProximiioApplication application) { }
    //Callback for updating a application
    public void updatedApplication(ProximiioApplication application) { }
    //Callback for removing a application
    public void removedApplication(ProximiioApplication application) { }

    //Floor management callback
    public void addedFloor(ProximiioFloor floor) { }
    //Callback for updating a floor
    public void updatedFloor(ProximiioFloor floor) { }
    //Callback for removing a floor
    public void removedFloor(ProximiioFloor floor) { }

    //Geofence management callback
    public void addedGeofence(ProximiioGeofence geofence) { }
    //Callback for updating a geofence
    public void updatedGeofence(ProximiioGeofence geofence) { }
    //Callback for removing a geofence
    public void removedGeofence(ProximiioGeofence geofence) { }

    //Input management callback
    public void addedInput(ProximiioInput input) { }
    //Callback for updating a input
    public void updatedInput(ProximiioInput input) { }
    //Callback for removing a input
    public void removedInput(ProximiioInput input) { }

    //Place management callback
    public void addedPlace(ProximiioPlace place) { }
    //Callback for updating a place
    public void updatedPlace(ProximiioPlace place) { }
    //Callback for removing a place
    public void removedPlace(ProximiioPlace place) { }

    //Department management callback
    public void addedDepartment(ProximiioDepartment department) { }
    //Callback for updating a department
    public void updatedDepartment(ProximiioDepartment department) { }
    //Callback for removing a department
    public void removedDepartment(ProximiioDepartment department) { }

    //Callback for entering a geofence
    public void geofenceEnter(ProximiioGeofence geofence) { }
    //Callback for exiting a geofence
    public void geofenceExit(ProximiioGeofence geofence, @Nullable Long time) { }

    //This will provide optional metadata for a geofence event
    public @Nullable JSONObject geofenceEventMetadata(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence, @Nullable Long time, @Nullable ProximiioInput input, ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType) {
        // Returning null attaches no metadata to the event. Accuracy, time and input may be null,
        // depending on what produced the event.
        return null;
    }

    //This function is called when a BLE device is discovered
    public void foundDevice(ProximiioBLEDevice device, boolean registered) { }
    //This function is called when a BLE device is lost
    public void lostDevice(ProximiioBLEDevice device, boolean registered) { }

    //This function is called when items have been loaded
    public void itemsLoaded() { }

    //This function is called when floor change is detected
    public void changedFloor(@Nullable ProximiioFloor floor) { }
    //This function is called when department change is detected
    public void changedDepartment(@Nullable ProximiioDepartment department) { }

    //This function is called when movement is detected
    public void deviceMoving() { }
    //This function is called when movement has stopped
    public void deviceStill() { }
}
