/*
 * Represents a positioned signal source with its type, coordinates, optional BLE device filter and
 * height, as one node of the network object tree. Instances come from the package constructor or
 * from a Parcel. update copies another input's fields. The constructor and update both go through
 * init, which applies the default height and rewrites the description. The place, floor and
 * department are read from the parent chain kept by the superclass.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Locale;

//Input created from a signal beacon, with position, height and optional device filter
public class ProximiioInput extends ProximiioNetworkObject {
    final static double DEFAULT_HEIGHT = 2.0;

    /**
     * Each type carries a 1-based integer code, and writeToParcel writes that code.
     */
    public enum InputType {
        IBEACON (1),
        EDDYSTONE (2),
        CUSTOM (3),
        GENERIC_BLE (4);

        private final int value;
        InputType(int value) {
            this.value = value;
        }

        final int toInt() {
            return value;
        }
        static InputType fromInt(int value) {
            // Relies on the declaration order matching the codes. For example, 3 maps to index 2,
            // which is CUSTOM, and a code of 0 or above 4 throws ArrayIndexOutOfBoundsException.
            return InputType.values()[value - 1];
        }
    }

    private InputType type;
    private double lat;
    private double lon;
    private @Nullable ProximiioBLEDeviceFilter deviceFilter;
    private double height;

    private ProximiioInput(Parcel source) {
        // Fields are read in exactly the order writeToParcel writes them, after the superclass's
        // own fields. Changing one side without the other shifts every later value.
        super(source);
        type = InputType.fromInt(source.readInt());
        lat = source.readDouble();
        lon = source.readDouble();
        deviceFilter = source.readParcelable(ProximiioBLEDeviceFilter.class.getClassLoader());
        height = source.readDouble();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(type.toInt());
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeParcelable(deviceFilter, flags);
        dest.writeDouble(height);
    }

    public final static Parcelable.Creator<ProximiioInput> CREATOR =
            new Parcelable.Creator<ProximiioInput>() {

            public final ProximiioInput createFromParcel(Parcel in) {
                return new ProximiioInput(in);
            }

            public final ProximiioInput[] newArray(int size) {
                return new ProximiioInput[size];
            }
        };

    public InputType getInputType() {
        return type;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getHeight() {
        return height;
    }

    public @Nullable ProximiioBLEDeviceFilter getDeviceFilter() {
        return deviceFilter;
    }

    ProximiioInput(String name, @Nullable String departmentID, String id, InputType type, double lat, double lon, @Nullable ProximiioBLEDeviceFilter deviceFilter, @Nullable Double height) {
        super(id, departmentID, ObjectType.INPUTS, name);

        init(type, lat, lon, deviceFilter, height);
    }

    @Override
    boolean update(ProximiioNetworkObject object) {
        // Only another ProximiioInput replaces type, position, filter and height. Any object still
        // goes on to the superclass update, whose result is returned.
        if (object instanceof ProximiioInput) {
            ProximiioInput input = (ProximiioInput)object;

            init(input.type, input.lat, input.lon, input.deviceFilter, input.height);
        }

        return super.update(object);
    }

    /**
     * This also replaces the description with the lowercased type name, for example "ibeacon". A
     * null height becomes 2.0.
     */
    private void init(InputType type, double lat, double lon, @Nullable ProximiioBLEDeviceFilter deviceFilter, @Nullable Double height) {
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.deviceFilter = deviceFilter;
        this.height = height != null ? height : DEFAULT_HEIGHT;
        setDescription(type.toString().toLowerCase(Locale.ENGLISH));
    }

    public @Nullable ProximiioPlace getPlace() {
        // Takes the entry at index 2 of the parent chain as the place. getFloor takes index 1 of a
        // two-level chain, and getDepartment takes the direct parent.
        return (ProximiioPlace)getParents(MAX_PARENTS)[2];
    }

    public @Nullable ProximiioFloor getFloor() {
        return (ProximiioFloor)getParents(2)[1];
    }

    public @Nullable ProximiioDepartment getDepartment() {
        return (ProximiioDepartment)getParent();
    }
}
