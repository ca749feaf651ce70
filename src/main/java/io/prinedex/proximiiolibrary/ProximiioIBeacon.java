/*
 * Wraps one scanned iBeacon's identity (UUID, major, minor) around the shared BLE device data,
 * reports that it has a distance, keeps transmit power current when merged with another sighting,
 * and builds a readable label.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.UUID;

/**
 * A class for iBeacon input devices
 */
public class ProximiioIBeacon extends ProximiioBLEDevice {

    private final String uuid;
    private final int major;
    private final int minor;

    @Nullable
    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    boolean hasDistance() {
        return true;
    }

    ProximiioIBeacon(String mac, int rssi, @Nullable String name, @Nullable UUID uuid, int major, int minor, int tx) {
        super(mac, rssi, name);

        // Uppercasing with a fixed English locale makes the string independent of the device
        // locale; a null UUID stays null.
        this.uuid = (uuid != null) ? uuid.toString().toUpperCase(Locale.ENGLISH) : null;
        this.major = major;
        this.minor = minor;
        this.txPower = tx;
        this.type = ProximiioInput.InputType.IBEACON;
    }

    @Override
    void update(ProximiioBLEDevice other, long delay) {
        // Takes the other sighting's transmit power before the superclass merges the rest.
        this.txPower = other.txPower;
        super.update(other, delay);
    }

    @Override
    public String toString() {
        // With input "Lobby", name "B1", major 3 and minor 7, this gives "Lobby, B1 (Major: 3,
        // Minor: 7)". With input only, it gives "Lobby (Major: 3, Minor: 7)". With neither, it
        // gives plain "Major: 3, Minor: 7".
        StringBuilder sb = new StringBuilder();
        if (getInput() != null) {
            sb.append(getInput().getName());
            if (getName() != null) {
                sb.append(", ");
            } else {
                sb.append(" (");
            }
        }
        if (getName() != null) {
            sb.append(getName());
            sb.append(" (");
        }
        sb.append("Major: ");
        sb.append(major);
        sb.append(", Minor: ");
        sb.append(minor);
        if (getInput() != null || getName() != null) {
            sb.append(")");
        }
        return sb.toString();
    }
}
