/*
 * Models one Bluetooth LE advertiser seen in a scan and turns its signal readings into a distance
 * and a proximity bucket. getDevice parses the raw scan-record bytes and builds an Eddystone or
 * iBeacon subtype, or falls back to a generic device. Each reading with a known txPower adds a
 * distance estimate to a list. getDistance averages that list once, caches the result and corrects
 * it for the attached input's height, and getProximity buckets the distance. update takes the RSSI
 * and proximity from a fresh scan result and re-arms the Handler timer that setRunnable set up;
 * destroy cancels that timer.
 */
package io.prinedex.proximiiolibrary;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.Eddystone;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneEID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.util.ArrayList;
import java.util.List;

public class ProximiioBLEDevice implements Parcelable {
    public static final Creator<ProximiioBLEDevice> CREATOR = new Creator<ProximiioBLEDevice>() {
        @Override
        public ProximiioBLEDevice createFromParcel(Parcel in) {
            return new ProximiioBLEDevice(in);
        }

        @Override
        public ProximiioBLEDevice[] newArray(int size) {
            return new ProximiioBLEDevice[size];
        }
    };
    /**
     * Set by the Parcel constructor, or to GENERIC_BLE by getDevice for the fallback device;
     * setInput checks it to decide whether to take txPower from the input's filter.
     */
    ProximiioInput.InputType type;
    /**
     * Created only by the scan constructor; the Parcel constructor leaves it null, so setRunnable,
     * destroy and a rescheduling update need a device that came from a scan.
     */
    Handler handler;
    private String mac;
    private int rssi;
    /**
     * Stored in System.nanoTime units; updateDelta converts the elapsed time to milliseconds.
     */
    private long updatedAt;
    @Nullable
    private String name;
    @Nullable
    private Proximity proximity;
    /**
     * Null means no distance can be estimated, and hasDistance tests exactly this.
     */
    @Nullable Integer txPower;
    private ArrayList<Double> distances;
    /**
     * Cached average of distances; calculateAccuracy resets it to null after each new reading so
     * that getDistance recomputes it.
     */
    @Nullable
    private Double distance;
    @Nullable
    private ProximiioInput input;
    private Runnable runnable;
    private static final double DEFAULT_RECEIVER_HEIGHT = 1.0;

    /**
     * Reads fields in the same order writeToParcel writes them; each nullable number is preceded
     * by a 1/0 presence flag.
     */
    ProximiioBLEDevice(Parcel in) {
        mac = in.readString();
        rssi = in.readInt();
        name = in.readString();
        updatedAt = in.readLong();
        distances = new ArrayList<>();
        // The count written before the array sizes the buffer that readDoubleArray fills.
        double[] dist = new double[in.readInt()];
        in.readDoubleArray(dist);
        for (double aDist : dist) {
            distances.add(aDist);
        }
        if (in.readInt() != 0) {
            distance = in.readDouble();
        }
        if (in.readInt() != 0) {
            proximity = Proximity.fromInt(in.readInt());
        }
        input = in.readParcelable(ProximiioInput.class.getClassLoader());
        if (in.readInt() != 0) {
            txPower = in.readInt();
        }
        type = ProximiioInput.InputType.fromInt(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeInt(rssi);
        dest.writeString(name);
        dest.writeLong(updatedAt);
        dest.writeInt(distances.size());
        double[] dist = new double[distances.size()];
        for (int i = 0; i < distances.size(); i++) {
            dist[i] = distances.get(i);
        }
        dest.writeDoubleArray(dist);
        if (distance != null) {
            dest.writeInt(1);
            dest.writeDouble(distance);
        } else {
            dest.writeInt(0);
        }
        if (proximity != null) {
            dest.writeInt(1);
            dest.writeInt(proximity.toInt());
        } else {
            dest.writeInt(0);
        }
        dest.writeParcelable(input, flags);
        if (txPower != null) {
            dest.writeInt(1);
            dest.writeInt(txPower);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(type.toInt());
    }

    public enum Proximity {
        UNKNOWN(0),
        IMMEDIATE(1),
        NEAR(2),
        FAR(3);

        private int value;

        Proximity(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }

        public static Proximity fromInt(int e) {
            return values()[e];
        }
    }

    /**
     * Orders devices by ascending getDistance, with null devices and devices without a distance
     * last; for example, 2.0, none and 1.0 sort as 1.0, 2.0, none. Calling getDistance can compute
     * and cache the average as a side effect.
     */
    public static class Comparator implements java.util.Comparator<ProximiioBLEDevice> {

        @Override
        public int compare(@Nullable ProximiioBLEDevice o1, @Nullable ProximiioBLEDevice o2) {
            Double distance1 = null;
            Double distance2 = null;
            if (o1 != null) {
                distance1 = o1.getDistance();
            }
            if (o2 != null) {
                distance2 = o2.getDistance();
            }

            if (distance1 != null && distance2 != null) {
                // Both Not Null, continue
            } else {
                if (distance1 != null) {
                    // Only left has a distance, left sorts first
                    return -1;
                }
                if (distance2 != null) {
                    // Only right has a distance, right sorts first
                    return 1;
                }
                // Both null
                return 0;
            }

            if (distance1 < distance2) {
                return -1;
            }
            if (distance1 > distance2) {
                return 1;
            }
            return 0;
        }
    }

    public String getMAC() {
        return mac;
    }

    @Nullable
    public Double getDistance() {
        // Returns the cached average if there is one; with no readings it returns null.
        if (distance != null || distances.isEmpty()) {
            return distance;
        }
        double total = 0;
        for (double dist : distances) {
            total += dist;
        }
        // Treats the averaged range as a slant distance and removes the height difference. For
        // example, readings of 3.0 and 5.0 average 4.0; an input at height 2.0 gives a difference
        // of 1.0, and sqrt(16 - 1) ≈ 3.87.
        distance = total / distances.size();
        if (input != null) {
            double height = Math.abs(input.getHeight() - DEFAULT_RECEIVER_HEIGHT);
            if (distance > height) {
                // A zero height difference leaves the average unchanged.
                if (height != 0) {
                    distance = Math.sqrt(Math.pow(distance, 2.0) - Math.pow(height, 2.0));
                }
            } else {
                // A range no greater than the height difference cannot be resolved horizontally,
                // so it is clamped to 0.1.
                distance = 0.1d;
            }
        }
        return distance;
    }

    public Proximity getProximity() {
        // Cached once computed; update overwrites it with the other device's value, so a null
        // there forces a recomputation on the next call.
        if (proximity == null) {
            proximity = calculateProximity(getDistance());
        }
        return proximity;
    }

    @Nullable
    public Integer getTxPower() {
        return txPower;
    }

    public int getRSSI() {
        return rssi;
    }

    @Nullable
    public ProximiioInput getInput() { return input; }

    /**
     * Generic devices advertise no txPower, so it is copied from the input's device filter, which
     * makes distance estimates possible; beacon types keep their advertised value.
     */
    void setInput(@Nullable ProximiioInput input) {
        this.input = input;
        if (type == ProximiioInput.InputType.GENERIC_BLE) {
            if (input != null && input.getDeviceFilter() != null) {
                txPower = input.getDeviceFilter().getTxPower();
            }
        }
    }

    @Nullable
    public String getName() {
        return name;
    }

    /**
     * The runnable is kept so that update can reschedule it and destroy can cancel it.
     */
    void setRunnable(Runnable runnable, long delay) {
        this.runnable = runnable;
        handler.postDelayed(runnable, delay);
    }

    @CallSuper
    void destroy() {
        handler.removeCallbacks(runnable);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public ProximiioInput.InputType getType() { return type; }

    ProximiioBLEDevice(String mac, int rssi, @Nullable String name) {
        this.mac = mac;
        this.rssi = rssi;
        this.name = name;
        this.updatedAt = System.nanoTime();
        this.handler = new Handler();
        distances = new ArrayList<>();
    }

    /**
     * Stops at the first iBeacon or Eddystone structure; otherwise it builds a generic device
     * whose txPower is still null, so no distance reading is taken until setInput supplies one.
     */
    static ProximiioBLEDevice getDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String mac = device.getAddress();
        String name = device.getName();
        ProximiioBLEDevice dev = null;

        List<ADStructure> structures = ADPayloadParser.getInstance().parse(scanRecord);
        for (ADStructure item : structures) {
            if (item instanceof Eddystone) {
                Eddystone eddystone = (Eddystone)item;
                switch (eddystone.getFrameType()) {
                    case TLM:
                        EddystoneTLM tlm = (EddystoneTLM)eddystone;
                        dev = new ProximiioEddystone(mac, rssi, name, tlm.getBatteryVoltage(), tlm.getBeaconTemperature(), tlm.getElapsedTime(), tlm.getAdvertisementCount());
                        break;

                    case UID:
                        EddystoneUID uid = (EddystoneUID)eddystone;
                        dev = new ProximiioEddystone(mac, rssi, name, uid.getNamespaceIdAsString(), uid.getInstanceIdAsString(), uid.getTxPower());
                        break;

                    case URL:
                        EddystoneURL url = (EddystoneURL)eddystone;
                        dev = new ProximiioEddystone(mac, rssi, name, url.getURL(), url.getTxPower());
                        break;

                    case EID:
                        EddystoneEID eid = (EddystoneEID)eddystone;
                        dev = new ProximiioEddystone(mac, rssi, name, eid.getEIDAsString(), eid.getTxPower());
                        break;

                    default:
                        break;
                }
                // The first Eddystone structure ends the search, even with an unhandled frame type
                break;
            } else if (item instanceof IBeacon) {
                IBeacon beacon = (IBeacon)item;
                dev = new ProximiioIBeacon(mac, rssi, name, beacon.getUUID(), beacon.getMajor(), beacon.getMinor(), beacon.getPower());
            }
            if (dev != null) {
                break;
            }
        }
        if (dev == null) {
            dev = new ProximiioBLEDevice(mac, rssi, name);
            dev.type = ProximiioInput.InputType.GENERIC_BLE;
        }
        // Records this scan's RSSI as the first distance reading.
        if (dev.hasDistance()) {
            dev.calculateAccuracy();
        }
        return dev;
    }

    @CallSuper
    void update(ProximiioBLEDevice update, long delay) {
        proximity = update.proximity;
        rssi = update.rssi;
        if (hasDistance()) {
            calculateAccuracy();
        }
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, delay);
        }
    }

    void clearAccuracies() {
        distances.clear();
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    void updateTime() { updatedAt = System.nanoTime(); }

    /**
     * Converts nanoseconds to milliseconds; for example, 2,500,000,000 ns gives 2500.
     */
    long updateDelta() {
        return (System.nanoTime() - updatedAt) / 1000000;
    }

    private void calculateAccuracy() {
        // Skips readings with an RSSI or txPower of zero, and a null txPower, which would have no
        // ratio to compute.
        if (rssi == 0 || txPower == null || txPower == 0) {
            return;
        }
        double dist;
        // Both values are dBm, so the ratio is positive. For example, -50/-59 ≈ 0.847 and 0.847^10
        // ≈ 0.19 m, while -70/-59 ≈ 1.186 gives 0.89976 × 1.186^7.7095 + 0.111 ≈ 3.46 m.
        double r = (double) rssi / txPower;
        if (r < 1.0d) {
            dist = Math.pow(r, 10.0d);
        } else {
            dist = (0.89976d) * Math.pow(r, 7.7095d) + (0.111d);
        }

        // Infinite results are dropped so that they cannot poison the average.
        if (!Double.isInfinite(dist)) {
            distance = null; // Clear cached average
            distances.add(dist);
        }
    }

    /**
     * True when a txPower is known; actuallyHasDistance is true only once at least one reading has
     * been stored.
     */
    boolean hasDistance() {
        return txPower != null;
    }

    boolean actuallyHasDistance() {
        return !distances.isEmpty();
    }

    /**
     * Devices match by MAC. A filter argument is passed to the filter's equals, so a device can
     * match a filter by beacon identifiers or by MAC.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ProximiioBLEDevice) {
            ProximiioBLEDevice other = (ProximiioBLEDevice)obj;
            if (mac.equals(other.mac)) {
                return true;
            }
        } else if (obj instanceof ProximiioBLEDeviceFilter) {
            ProximiioBLEDeviceFilter other = (ProximiioBLEDeviceFilter)obj;
            if (other.equals(this)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    @Override
    public String toString() {
        if (input != null) {
            return input.getName();
        }
        return mac;
    }

    /**
     * Below 0.5 is IMMEDIATE, 0.5 to 4.0 inclusive is NEAR, and above that is FAR; for example,
     * 3.46 m is NEAR. Null and negative distances are UNKNOWN.
     */
    private static Proximity calculateProximity(@Nullable Double distance) {
        if (distance == null || distance < 0) {
            return Proximity.UNKNOWN;
        } else {
            if (distance < 0.5) {
                return Proximity.IMMEDIATE;
            }
            if (distance <= 4.0) {
                return Proximity.NEAR;
            }
            return Proximity.FAR;
        }
    }

    enum LostReason {
        TIMED_OUT,
        INPUT_REMOVED,
        SCAN_STOP,
        APPLICATION_CHANGE
    }
}
