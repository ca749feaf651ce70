package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of geofence in Prinedex.io network.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ProximiioGeofence extends ProximiioNetworkObject {
    private static final String TAG = "ProximiioGeofence";
    // Hysteresis as a fraction of the radius. With a 50 m radius, an entered fence exits on
    // accuracy once accuracy minus distance exceeds 60. Entering with a known accuracy requires
    // accuracy minus distance to be at most 40.
    private static final double ACCURACY_TOLERANCE_MULTIPLIER = 0.2;

    public static final Parcelable.Creator<ProximiioGeofence> CREATOR = new Parcelable.Creator<ProximiioGeofence>() {
        @Override
        public ProximiioGeofence createFromParcel(Parcel source) {
            return new ProximiioGeofence(source);
        }

        @Override
        public ProximiioGeofence[] newArray(int size) {
            return new ProximiioGeofence[size];
        }
    };

    public enum EventType {
        BEACON,
        INDOORATLAS,
        DISCONNECT,
        NATIVE,
        DELETED,
        TRILATERATED,
        CUSTOM,
    }

    public enum Event {
        ENTER,
        EXIT
    }

    enum EnterState {
        ENTER,
        EXIT,
        NO_CHANGE
    }

    private double lat;
    private double lon;
    private double radius;
    @Nullable
    private double[][] polygon;
    @Nullable
    private String enterID;
    @Nullable
    private String exitID;
    @Nullable
    private Long enterTime;
    @Nullable
    private String address;
    @Nullable
    private JSONObject metadata;

    // Field order must mirror writeToParcel exactly. An int flag of 0 before enterTime or metadata
    // means null.
    private ProximiioGeofence(Parcel input) {
        super(input);

        this.lat = input.readDouble();
        this.lon = input.readDouble();
        this.radius = input.readDouble();
        this.polygon = readMultidimensionalDoubleArray(input);
        this.enterID = input.readString();
        this.exitID = input.readString();
        if (input.readInt() != 0) {
            this.enterTime = input.readLong();
        }
        this.address = input.readString();
        // Metadata is parcelled as JSON text. If parsing fails, the metadata is left null and the
        // rest of the object still loads.
        if (input.readInt() != 0) {
            try {
                this.metadata = new JSONObject(input.readString());
            } catch (JSONException e) {
                Log.w(TAG, "Failed to parse parcel!", e);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        super.writeToParcel(output, flags);
        output.writeDouble(lat);
        output.writeDouble(lon);
        output.writeDouble(radius);
        writeMultidimensionalDoubleArray(output, polygon);
        output.writeString(enterID);
        output.writeString(exitID);
        if (enterTime != null) {
            output.writeInt(1);
            output.writeLong(enterTime);
        } else {
            output.writeInt(0);
        }
        output.writeString(address);
        if (metadata != null) {
            output.writeInt(1);
            output.writeString(metadata.toString());
        } else {
            output.writeInt(0);
        }
    }

    /**
     * Check if player is currently in this geofence.
     *
     * @return True if player is in this geofence, false if not.
     */
    public boolean isEntered() {
        // The entered state is tracked solely by enterID being set.
        return enterID != null;
    }

    /**
     * Get geofence enter ID.
     * <p/>
     * Enter ID is automatically generated when player enters the geofence.
     * If player is not currently in geofence, this value will always be null.
     *
     * @return ID connected with ongoing geofence activation.
     */
    @Nullable
    String getEnterID() {
        return enterID;
    }

    /**
     * Get geofence exit ID.
     * <p/>
     * Exit ID is automatically generated when player enters the geofence.
     * If player is not currently in geofence, this value will always be null.
     *
     * @return ID connected with ending the current geofence activation.
     */
    @Nullable
    String getExitID() {
        return exitID;
    }

    /**
     * Get geofence enter time.
     * <p/>
     * Enter time is automatically generated when player enters the geofence.
     * If player is not currently in geofence, this value will always be null.
     *
     * @return Time when current geofence activation did start.
     */
    @Nullable
    Long getEnterTime() {
        return enterTime;
    }

    /**
     * Set if user is currently inside this geofence.
     *
     * @param isEntered Boolean value will generate new enter ID or remove it on falsy values.
     * @param database  Database object used (if any).
     * @hide
     */
    void setEntered(boolean isEntered, ProximiioDatabase database) {
        // Only real transitions change state and reach the database, so repeating the same value
        // is a no-op. Both IDs are created on entry, so the exit ID is already known while inside.
        if (isEntered && enterID == null) {
            enterTime = System.currentTimeMillis();
            enterID = UUID.randomUUID().toString();
            exitID = UUID.randomUUID().toString();
            if (database != null) {
                database.updateGeofenceEntered(this);
            }
        } else if (!isEntered && enterID != null) {
            enterTime = null;
            enterID = null;
            exitID = null;
            if (database != null) {
                database.updateGeofenceEntered(this);
            }
        }
    }

    /**
     * Get the latitude of this geofence.
     *
     * @return Latitude of geofence coordinate.
     */
    public double getLat() {
        return this.lat;
    }

    /**
     * Get the longitude of this geofence.
     *
     * @return Longitude of geofence coordinate.
     */
    public double getLon() {
        return this.lon;
    }

    /**
     * Get radius of this geofence.
     *
     * @return Circular geofence radius.
     */
    public double getRadius() {
        return this.radius;
    }

    /**
     * Get the polygon coordinates of this geofence.
     *
     * @return Coordinates for polygon, null on circular geofence.
     */
    @Nullable
    public double[][] getPolygon() {
        return polygon == null ? null : Arrays.copyOf(this.polygon, polygon.length);
    }

    /**
     * Get address for this geofence.
     *
     * @return Assigned address of geofence, null if not assigned.
     */
    @Nullable
    public String getAddress() {
        return this.address;
    }

    /**
     * Get metadata for this geofence.
     *
     * @return Assigned metadata of geofence, null if not assigned.
     */
    @Nullable
    public JSONObject getMetadata() {
        return this.metadata;
    }

    ProximiioGeofence(String name, String uuid, @Nullable String departmentID, double lat, double lon, double radius, @Nullable double[][] polygon, @Nullable String address, @Nullable String enterID, @Nullable Long enterTime, @Nullable JSONObject metadata, @Nullable String exitID) {
        super(uuid,
                departmentID,
                ObjectType.GEOFENCES,
                name);

        init(lat,
                lon,
                radius,
                polygon,
                address,
                enterID,
                enterTime,
                metadata,
                exitID);
    }

    // Does not change any state. It returns the change the caller should apply, for example
    // through setEntered. Polygon vertices are [lat, lon] and containment uses a winding number,
    // where non-zero means inside. Distance to the center is computed for polygons too, because
    // the accuracy tolerance uses it.
    EnterState checkEntered(double lat, double lon, @Nullable Double accuracy) {
        float distance;
        distance = getDistance(lat, lon);
        if (polygon == null) {
            return checkEntered(lat, lon, accuracy, distance <= radius, distance);
        } else {
            int i;
            int wn = 0;
            for (i = 0; i < polygon.length; ++i) {
                double[] a = polygon[i];
                double[] b = polygon[(i == polygon.length - 1) ? 0 : i + 1];
                // An upward edge crossing with the point to its west adds one. A downward crossing
                // with the point to its east subtracts one.
                if (a[0] <= lat) {
                    if (b[0] > lat && isWest(a, b, lat, lon) > 0) {
                        wn++;
                    }
                } else {
                    if (b[0] <= lat && isWest(a, b, lat, lon) < 0) {
                        wn--;
                    }
                }
            }

            return checkEntered(lat, lon, accuracy, wn != 0, distance);
        }
    }

    // When already entered, leaving by geometry always exits, whatever the accuracy. With no
    // accuracy, entry follows geometry alone.
    private EnterState checkEntered(double lat, double lon, @Nullable Double accuracy, boolean newIsEntered, float distance) {
        if (isEntered()) {
            if (!newIsEntered) {
                return EnterState.EXIT;
            }
            if (accuracy != null) {
                // Have accuracy and inside geofence
                // When out geofence with accuracy a tolerance where we keep it entered if, with respect
                // to the radius, the maximum distance between the radius and our distance to do exit
                if (accuracy - distance > this.radius + (this.radius * ACCURACY_TOLERANCE_MULTIPLIER)) {
                    return EnterState.EXIT;
                }
            }
        } else {
            if (newIsEntered) {
                if (accuracy != null) {
                    // Have accuracy and outside geofence
                    // When we want to enter geofence with accuracy, a tolerance where we keep it
                    // exited if, with respect to the radius, the maximum distance of the radius
                    // and our distance to do enter
                    if (accuracy - distance <= this.radius - (this.radius * ACCURACY_TOLERANCE_MULTIPLIER)) {
                        return EnterState.ENTER;
                    }
                } else {
                    return EnterState.ENTER;
                }
            }
        }
        return EnterState.NO_CHANGE;
    }

    // Cross product with lon as x and lat as y. It is positive when the point lies left of the
    // directed edge a to b, and zero when the point is on that edge's line.
    private double isWest(double[] a, double[] b, double lat, double lon) {
        return ((b[1] - a[1]) * (lat - a[0]) - (lon - a[1]) * (b[0] - a[0]));
    }

    private float getDistance(double lat, double lon) {
        float[] distanceData;
        distanceData = new float[1];
        Location.distanceBetween(lat, lon, this.lat, this.lon, distanceData);
        return distanceData[0];
    }

    // Index 1 of the parent chain is the floor, as in getFloor. A geofence with no floor parent
    // matches any floor, null included.
    boolean atFloor(@Nullable ProximiioFloor floor) {
        ProximiioNetworkObject[] parents = getParents(2);
        ProximiioNetworkObject parent = parents[1];
        return (floor == parent || parent == null);
    }

    // Keeps its own enter and exit IDs and enter time, so refreshed data does not reset presence.
    @Override
    boolean update(ProximiioNetworkObject object) {
        if (object instanceof ProximiioGeofence) {
            ProximiioGeofence geofence = (ProximiioGeofence) object;
            init(geofence.lat,
                    geofence.lon,
                    geofence.radius,
                    geofence.polygon,
                    geofence.address,
                    enterID,
                    enterTime,
                    geofence.metadata,
                    exitID);
        }

        return super.update(object);
    }

    private void init(double lat, double lon, double radius, @Nullable double[][] polygon, @Nullable String address, @Nullable String enterID, @Nullable Long enterTime, @Nullable JSONObject metadata, @Nullable String exitID) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.polygon = polygon;
        this.address = address;
        this.enterID = enterID;
        this.enterTime = enterTime;
        this.metadata = metadata;
        this.exitID = exitID;

        // The address also serves as the description.
        setDescription(address);
    }

    /**
     * Get the parent place of this geofence.
     *
     * @return The parent place of this geofence.
     */
    @Nullable
    public ProximiioPlace getPlace() {
        ProximiioNetworkObject[] parents = getParents(MAX_PARENTS);
        return (ProximiioPlace) parents[2];
    }

    /**
     * Get the parent floor of this geofence.
     *
     * @return The parent floor of this geofence.
     */
    @Nullable
    public ProximiioFloor getFloor() {
        ProximiioNetworkObject[] parents = getParents(2);
        return (ProximiioFloor) parents[1];
    }

    /**
     * Get the parent department of this geofence.
     *
     * @return The parent department of this geofence.
     */
    @Nullable
    public ProximiioDepartment getDepartment() {
        return (ProximiioDepartment) getParent();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
