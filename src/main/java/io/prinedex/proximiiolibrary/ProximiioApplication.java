/*
 * Holds one application's positioning settings and carries them between processes as a Parcel. The
 * package-private constructor turns each nullable setting into a concrete value, so the flags,
 * numbers and enums are never null, whatever the server omitted. Parcelling writes sixteen values
 * in a fixed order. The private Parcel constructor reads them back and passes them through that
 * same constructor, with the two enums carried as their toInt numbers. update copies a newer
 * instance's settings into this one in place, so every holder of this reference sees them.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * Representation of application in Prinedex.io network: the positioning settings the SDK runs
 * with. Settings left null by the server take the defaults below.
 */
@SuppressWarnings("WeakerAccess")
public class ProximiioApplication implements Parcelable {
    /**
     * fromInt indexes values(), so each number must equal its declaration position.
     */
    public enum NativeAccuracy {
        /**
         * Each toInt number is what parcels carry, so reordering or inserting constants changes
         * what a parcel decodes to.
         */
        GPS_HIGH_POWER(0),
        WIFI_BALANCED_POWER(1),
        CELLULAR_LOW_POWER(2);

        private final int value;

        NativeAccuracy(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }

        /**
         * Example: fromInt(1) gives WIFI_BALANCED_POWER. A number below 0 or above 2 throws
         * ArrayIndexOutOfBoundsException instead of returning null.
         */
        public static NativeAccuracy fromInt(int value) {
            return NativeAccuracy.values()[value];
        }
    }

    /**
     * When the accelerometer runs: never, while a client is in the foreground, or always.
     */
    public enum AccelerometerMode {
        /**
         * As with NativeAccuracy, the number doubles as the index fromInt reads from values().
         */
        DISABLED(0),
        FOREGROUND(1),
        ALWAYS(2);

        private final int value;

        AccelerometerMode(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }

        /**
         * Example: fromInt(2) gives ALWAYS, and any number outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static AccelerometerMode fromInt(int value) {
            return AccelerometerMode.values()[value];
        }
    }

    /**
     * Used by the constructor when the server leaves the accuracy or the accelerometer mode null.
     */
    public static final NativeAccuracy DEFAULT_NATIVE_ACCURACY = NativeAccuracy.GPS_HIGH_POWER;
    public static final AccelerometerMode DEFAULT_ACCELEROMETER = AccelerometerMode.FOREGROUND;
    // Milliseconds. The network interval matches the network manager's timer without an interval,
    // the activation time the service's fallback without an application.
    static final int DEFAULT_NETWORK_INTERVAL = 300000;
    static final int DEFAULT_NATIVE_ACTIVATION_TIME = 30000;

    /**
     * Required by Parcelable: Android finds this static field by name to rebuild instances, each
     * one through the private Parcel constructor.
     */
    public static final Parcelable.Creator<ProximiioApplication> CREATOR = new Parcelable.Creator<ProximiioApplication>() {
        @Override
        public ProximiioApplication createFromParcel(Parcel in) {
            return new ProximiioApplication(in);
        }

        @Override
        public ProximiioApplication[] newArray(int size) {
            return new ProximiioApplication[size];
        }
    };

    /**
     * Null when the application has no id; the database refuses to store such an application and
     * only logs it.
     */
    @Nullable
    private String id;
    private String name;
    private boolean eddystones;
    private boolean iBeacons;
    private boolean indoorAtlas;
    @Nullable
    private String indoorAtlasApiKey;
    @Nullable
    private String indoorAtlasApiKeySecret;
    private boolean nativePositioning;
    /**
     * Never null after construction; GPS_HIGH_POWER when the server gave none.
     */
    private NativeAccuracy nativeAccuracy;
    private boolean bluetoothTrilateration;
    private boolean remoteMode;
    /**
     * The flag turns interval syncing on, while networkIntervalTime holds the interval itself and
     * is read through getNetworkInterval.
     */
    private boolean networkInterval;
    private int networkIntervalTime;
    private boolean geofencePositioning;
    private int nativeActivationTime;
    private AccelerometerMode accelerometer;

    /**
     * Boxed parameters may be null, meaning the server gave no value; primitive ones are required.
     * Example: networkIntervalTime null gives 300000 ms, while a nativeActivationTime of 45000
     * stays 45000.
     */
    ProximiioApplication(@Nullable String id, String name, boolean eddystones, boolean iBeacons, boolean indoorAtlas,
                         @Nullable String indoorAtlasApiKey, @Nullable String indoorAtlasApiKeySecret, boolean nativePositioning,
                         @Nullable NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remoteMode,
                         @Nullable Boolean networkInterval, @Nullable Integer networkIntervalTime, @Nullable Boolean geofencePositioning,
                         @Nullable Integer nativeActivationTime, @Nullable AccelerometerMode accelerometer) {
        this.id = id;
        this.name = name;
        this.eddystones = eddystones;
        this.iBeacons = iBeacons;
        this.indoorAtlas = indoorAtlas;
        this.indoorAtlasApiKey = indoorAtlasApiKey;
        this.indoorAtlasApiKeySecret = indoorAtlasApiKeySecret;
        this.nativePositioning = nativePositioning;
        this.nativeAccuracy = nativeAccuracy != null ? nativeAccuracy : DEFAULT_NATIVE_ACCURACY;
        // Only Boolean.TRUE yields true; null and FALSE both yield false, so an absent flag means
        // off.
        this.bluetoothTrilateration = bluetoothTrilateration != null && bluetoothTrilateration;
        this.remoteMode = remoteMode != null && remoteMode;
        this.networkInterval = networkInterval != null && networkInterval;
        this.networkIntervalTime = networkIntervalTime != null ? networkIntervalTime : DEFAULT_NETWORK_INTERVAL;
        this.geofencePositioning = geofencePositioning != null && geofencePositioning;
        this.nativeActivationTime = nativeActivationTime != null ? nativeActivationTime : DEFAULT_NATIVE_ACTIVATION_TIME;
        this.accelerometer = accelerometer != null ? accelerometer : DEFAULT_ACCELEROMETER;
    }

    // Reads in the order writeToParcel writes.
    private ProximiioApplication(Parcel in) {
        // Booleans arrive as ints, where any nonzero value is true. readInt for the Integer
        // parameters autoboxes, so they are never null here. An enum number outside its range
        // makes fromInt throw.
        this(in.readString(), in.readString(), in.readInt() != 0, in.readInt() != 0, in.readInt() != 0, in.readString(), in.readString(),
                in.readInt() != 0, NativeAccuracy.fromInt(in.readInt()), in.readInt() != 0, in.readInt() != 0, in.readInt() != 0,
                in.readInt(), in.readInt() != 0, in.readInt(), AccelerometerMode.fromInt(in.readInt()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor argument for argument; a new field has to
        // take the same position in both.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(eddystones ? 1 : 0);
        dest.writeInt(iBeacons ? 1 : 0);
        dest.writeInt(indoorAtlas ? 1 : 0);
        dest.writeString(indoorAtlasApiKey);
        dest.writeString(indoorAtlasApiKeySecret);
        dest.writeInt(nativePositioning ? 1 : 0);
        // Enums go out as their toInt numbers; they cannot be null here because the constructor
        // substitutes defaults.
        dest.writeInt(nativeAccuracy.toInt());
        dest.writeInt(bluetoothTrilateration ? 1 : 0);
        dest.writeInt(remoteMode ? 1 : 0);
        dest.writeInt(networkInterval ? 1 : 0);
        dest.writeInt(networkIntervalTime);
        dest.writeInt(geofencePositioning ? 1 : 0);
        dest.writeInt(nativeActivationTime);
        dest.writeInt(accelerometer.toInt());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Takes every setting of the other application; the id stays.
     */
    void update(ProximiioApplication application) {
        // Fields are overwritten one by one on this instance. The other application's id is
        // ignored even if it differs.
        name = application.name;
        eddystones = application.eddystones;
        iBeacons = application.iBeacons;
        indoorAtlas = application.indoorAtlas;
        indoorAtlasApiKey = application.indoorAtlasApiKey;
        indoorAtlasApiKeySecret = application.indoorAtlasApiKeySecret;
        nativePositioning = application.nativePositioning;
        nativeAccuracy = application.nativeAccuracy;
        bluetoothTrilateration = application.bluetoothTrilateration;
        remoteMode = application.remoteMode;
        networkInterval = application.networkInterval;
        networkIntervalTime = application.networkIntervalTime;
        geofencePositioning = application.geofencePositioning;
        nativeActivationTime = application.nativeActivationTime;
        accelerometer = application.accelerometer;
    }

    @Nullable
    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEddystones() {
        return eddystones;
    }

    public boolean isIBeacons() {
        return iBeacons;
    }

    public boolean isIndoorAtlas() {
        return indoorAtlas;
    }

    @Nullable
    public String getIndoorAtlasApiKey() {
        return indoorAtlasApiKey;
    }

    @Nullable
    public String getIndoorAtlasApiKeySecret() {
        return indoorAtlasApiKeySecret;
    }

    public boolean isNativePositioning() {
        return nativePositioning;
    }

    public NativeAccuracy getNativeAccuracy() {
        return nativeAccuracy;
    }

    public boolean isBluetoothTrilateration() {
        return bluetoothTrilateration;
    }

    public boolean isRemoteMode() {
        return remoteMode;
    }

    public boolean isNetworkInterval() {
        return networkInterval;
    }

    /**
     * @return Milliseconds between network syncs when isNetworkInterval().
     */
    public int getNetworkInterval() {
        return networkIntervalTime;
    }

    public boolean isGeofencePositioning() {
        return geofencePositioning;
    }

    /**
     * @return Milliseconds native positioning stays ignored after a beacon, custom or IndoorAtlas
     * position.
     */
    public int getNativeActivationTime() {
        return nativeActivationTime;
    }

    /**
     * Never null; FOREGROUND when the server sent no mode.
     */
    public AccelerometerMode getAccelerometer() {
        return accelerometer;
    }
}
