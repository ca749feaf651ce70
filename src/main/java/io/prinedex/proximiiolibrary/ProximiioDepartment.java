/*
 * Holds a department's tags and six positioning flags as a network object of type DEPARTMENTS, so
 * it can travel between Android components as a Parcelable. The public constructor and update both
 * go through init, so every path sets all seven fields together. When a parcel is written, the
 * superclass fields go first, then the tags, then the six flags as ints. The private constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * Representation of department in Prinedex.io network: a part of a floor whose flags can change
 * how positioning works inside it. Flags left null by the server count as false.
 */
@SuppressWarnings("WeakerAccess")
public class ProximiioDepartment extends ProximiioNetworkObject {
    /**
     * Android rebuilds departments from a Parcel through this field; newArray only allocates an
     * empty typed array.
     */
    public static final Parcelable.Creator<ProximiioDepartment> CREATOR = new Parcelable.Creator<ProximiioDepartment>() {
        @Override
        public ProximiioDepartment createFromParcel(Parcel in) {
            return new ProximiioDepartment(in);
        }

        @Override
        public ProximiioDepartment[] newArray(int size) {
            return new ProximiioDepartment[size];
        }
    };

    private String[] tags;
    private boolean exclusiveTrilateration;
    private boolean modifyPositioning;
    private boolean eddystones;
    private boolean iBeacons;
    private boolean indoorAtlas;
    private boolean nativePositioning;

    // Fields must be read in the order writeToParcel writes them, after the superclass fields.
    private ProximiioDepartment(Parcel in) {
        super(in);
        tags = in.createStringArray();
        // Any nonzero int reads as true, matching the 1 or 0 that writeToParcel writes for each
        // flag.
        exclusiveTrilateration = in.readInt() != 0;
        modifyPositioning = in.readInt() != 0;
        eddystones = in.readInt() != 0;
        iBeacons = in.readInt() != 0;
        indoorAtlas = in.readInt() != 0;
        nativePositioning = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null array is written so that createStringArray reads it back as null, keeping the
        // tags' presence across the parcel.
        dest.writeStringArray(tags);
        dest.writeInt(exclusiveTrilateration ? 1 : 0);
        dest.writeInt(modifyPositioning ? 1 : 0);
        dest.writeInt(eddystones ? 1 : 0);
        dest.writeInt(iBeacons ? 1 : 0);
        dest.writeInt(indoorAtlas ? 1 : 0);
        dest.writeInt(nativePositioning ? 1 : 0);
    }

    ProximiioDepartment(String name, @Nullable String id, String floorID, String[] tags, @Nullable Boolean exclusiveTrilateration,
                        @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons,
                        @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning) {
        // The id may be null, and it is passed to the superclass unchanged together with the floor
        // and the DEPARTMENTS type.
        super(id, floorID, ObjectType.DEPARTMENTS, name);

        // The nullable Booleans are collapsed here, so init and every getter only ever see
        // primitive flags.
        init(tags, exclusiveTrilateration != null && exclusiveTrilateration, modifyPositioning != null && modifyPositioning,
                eddystones != null && eddystones, iBeacons != null && iBeacons, indoorAtlas != null && indoorAtlas,
                nativePositioning != null && nativePositioning);
    }

    /**
     * Copies department fields only from another ProximiioDepartment; the parent update supplies
     * the result.
     */
    @Override
    boolean update(ProximiioNetworkObject object) {
        // Objects of any other type leave the department fields as they were, but they still reach
        // super.update below.
        if (object instanceof ProximiioDepartment) {
            ProximiioDepartment department = (ProximiioDepartment) object;

            // The other department's tags array is assigned by reference, so both objects share it
            // afterwards.
            init(department.tags, department.exclusiveTrilateration, department.modifyPositioning, department.eddystones,
                    department.iBeacons, department.indoorAtlas, department.nativePositioning);
        }
        return super.update(object);
    }

    private void init(String[] tags, boolean exclusiveTrilateration, boolean modifyPositioning, boolean eddystones, boolean iBeacons,
                      boolean indoorAtlas, boolean nativePositioning) {
        this.tags = tags;
        this.exclusiveTrilateration = exclusiveTrilateration;
        this.modifyPositioning = modifyPositioning;
        this.eddystones = eddystones;
        this.iBeacons = iBeacons;
        this.indoorAtlas = indoorAtlas;
        this.nativePositioning = nativePositioning;
    }

    /**
     * @return Department tags, a copy.
     */
    public String[] getTags() {
        // Callers that edit the returned array cannot change the department's tags, because the
        // copy has the same length and contents but is a separate array.
        return Arrays.copyOf(tags, tags.length);
    }

    /**
     * @return True when trilateration uses only this department's own inputs.
     */
    public boolean isExclusiveTrilateration() {
        return exclusiveTrilateration;
    }

    /**
     * @return True when the flags below replace the application's positioning inside this
     * department.
     */
    public boolean isModifyPositioning() {
        return modifyPositioning;
    }

    /**
     * The four source flags (Eddystones, iBeacons, IndoorAtlas, native) only have the effect
     * described for isModifyPositioning when that flag is true.
     */
    public boolean isEddystones() {
        return eddystones;
    }

    public boolean isIBeacons() {
        return iBeacons;
    }

    public boolean isIndoorAtlas() {
        return indoorAtlas;
    }

    public boolean isNativePositioning() {
        return nativePositioning;
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
