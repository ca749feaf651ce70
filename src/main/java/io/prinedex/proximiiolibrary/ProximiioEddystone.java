package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.support.annotation.Nullable;

import java.net.URL;
import java.util.Locale;

/**
 * A class for Eddystone input devices. One beacon sends several frame types (UID, TLM, URL, EID),
 * each parsed into its own object; update() merges the later frames into the first one. Only a
 * beacon that has sent its UID frame (feature 1) can be paired with an input.
 */
public class ProximiioEddystone extends ProximiioBLEDevice {
    /**
     * Frame types, as passed to hasFeature.
     */
    static final int FEATURE_UID = 1;
    static final int FEATURE_TLM = 2;
    static final int FEATURE_URL = 3;
    static final int FEATURE_EID = 4;

    public static final Creator<ProximiioEddystone> CREATOR = new Creator<ProximiioEddystone>() {
        @Override
        public ProximiioEddystone createFromParcel(Parcel in) {
            return new ProximiioEddystone(in);
        }

        @Override
        public ProximiioEddystone[] newArray(int size) {
            return new ProximiioEddystone[size];
        }
    };

    // One bit per feature number.
    private int features;
    @Nullable
    private String namespace;
    @Nullable
    private String instanceID;
    private int batteryVoltage;
    private float temperature;
    private long uptime;
    private long adCount;
    private boolean sentTelemetry;

    private ProximiioEddystone(String mac, int rssi, @Nullable String name, int feature) {
        super(mac, rssi, name);
        this.type = ProximiioInput.InputType.EDDYSTONE;
        this.features = 1 << feature;
    }

    // TLM frame: battery in millivolts, temperature in degrees Celsius, uptime and the count of
    // advertisements sent.
    ProximiioEddystone(String mac, int rssi, @Nullable String name, int batteryVoltage, float temperature, long uptime, long adCount) {
        this(mac, rssi, name, FEATURE_TLM);
        this.batteryVoltage = batteryVoltage;
        this.temperature = temperature;
        this.uptime = uptime;
        this.adCount = adCount;
    }

    // UID frame. Identifiers are upper-cased like the filters they are compared with.
    ProximiioEddystone(String mac, int rssi, @Nullable String name, @Nullable String namespace, @Nullable String instanceID, int tx) {
        this(mac, rssi, name, FEATURE_UID);
        this.namespace = namespace != null ? namespace.toUpperCase(Locale.ENGLISH) : null;
        this.instanceID = instanceID != null ? instanceID.toUpperCase(Locale.ENGLISH) : null;
        this.txPower = tx;
    }

    // URL frame. Only its feature and txPower are kept.
    ProximiioEddystone(String mac, int rssi, @Nullable String name, @Nullable URL url, int tx) {
        this(mac, rssi, name, FEATURE_URL);
        this.txPower = tx;
    }

    // EID frame. Only its feature and txPower are kept.
    ProximiioEddystone(String mac, int rssi, @Nullable String name, @Nullable String eid, int tx) {
        this(mac, rssi, name, FEATURE_EID);
        this.txPower = tx;
    }

    // Fields must be read in the order writeToParcel writes them, after the superclass fields.
    private ProximiioEddystone(Parcel in) {
        super(in);
        features = in.readInt();
        namespace = in.readString();
        instanceID = in.readString();
        batteryVoltage = in.readInt();
        temperature = in.readFloat();
        uptime = in.readLong();
        adCount = in.readLong();
        sentTelemetry = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(features);
        dest.writeString(namespace);
        dest.writeString(instanceID);
        dest.writeInt(batteryVoltage);
        dest.writeFloat(temperature);
        dest.writeLong(uptime);
        dest.writeLong(adCount);
        dest.writeInt(sentTelemetry ? 1 : 0);
    }

    boolean hasFeature(int feature) {
        return (features & (1 << feature)) != 0;
    }

    /**
     * The fields of each frame type the update carries replace these; a TLM frame has no txPower,
     * so the one from the other frames stays.
     */
    @Override
    void update(ProximiioBLEDevice update, long delay) {
        if (update instanceof ProximiioEddystone) {
            ProximiioEddystone other = (ProximiioEddystone) update;
            features |= other.features;
            if (other.hasFeature(FEATURE_UID)) {
                namespace = other.namespace;
                instanceID = other.instanceID;
            }
            if (other.hasFeature(FEATURE_TLM)) {
                batteryVoltage = other.batteryVoltage;
                temperature = other.temperature;
                uptime = other.uptime;
                adCount = other.adCount;
            }
            if (other.txPower != null)
                txPower = other.txPower;
        }
        super.update(update, delay);
    }

    boolean hasSentTelemetry() {
        return sentTelemetry;
    }

    void sentTelemetry() {
        sentTelemetry = true;
    }

    @Nullable
    public String getNamespace() {
        return namespace;
    }

    @Nullable
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * @return Battery voltage in millivolts, from the TLM frame.
     */
    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * @return Beacon temperature in degrees Celsius, from the TLM frame.
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * @return Time since the beacon powered on, from the TLM frame.
     */
    public long getUptime() {
        return uptime;
    }

    /**
     * @return Advertisements sent since the beacon powered on, from the TLM frame.
     */
    public long getAdCount() {
        return adCount;
    }
}
