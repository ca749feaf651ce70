/*
 * Base for places, floors, departments, inputs and geofences, holding an ID, name, descriptions, a
 * parent ID and the resolved parent and child tree. JSON conversion is sent to ProximiioJSONHelper
 * by ObjectType, so a subclass must match its type. Parcelling writes linked parents and children
 * recursively. A static set of already written objects makes each link be written once and lets
 * the cycles end. The parcel constructor rebuilds both link directions.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProximiioNetworkObject implements Parcelable {
    public static final int MAX_PARENTS = 3;

    private String id;
    private String name;
    private String parentID;
    private String description;
    private String extraDescription;
    private ObjectType type;

    private @Nullable
    ProximiioNetworkObject parent;
    private ArrayList<ProximiioNetworkObject> children;

    // Objects already written during the current parcel pass, so parent/child links are not written twice
    private static HashSet<ProximiioNetworkObject> PARCEL_OBJECTS = new HashSet<>();
    /**
     * True while an outermost writeToParcel call is running; shared by all instances.
     */
    private static boolean PARCEL_BEGIN = false;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the outermost call clears the static state at the end; nested calls for parents and
        // children leave it in place.
        boolean finish = !PARCEL_BEGIN;
        if (!PARCEL_BEGIN) PARCEL_BEGIN = true;
        PARCEL_OBJECTS.add(this);
        dest.writeString(id);
        // A parent already written is skipped with flag 0. For a floor F under place P, writing F
        // writes P, and P's child list leaves out F because F is already in the set.
        if (parent != null && !PARCEL_OBJECTS.contains(parent)) {
            dest.writeInt(1);
            dest.writeParcelable(parent, flags);
        } else dest.writeInt(0);
        ArrayList<ProximiioNetworkObject> buffer = new ArrayList<>(children.size());
        for (ProximiioNetworkObject ch : children) {
            if (!PARCEL_OBJECTS.contains(ch)) buffer.add(ch);
        }
        // Field order here must match the read order in the Parcel constructor.
        dest.writeList(buffer);
        dest.writeString(parentID);
        dest.writeInt(type.toInt());
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(extraDescription);
        if (finish) {
            PARCEL_OBJECTS.clear();
            PARCEL_BEGIN = false;
        }
    }

    ProximiioNetworkObject(Parcel in) {
        this.id = in.readString();
        if (in.readInt() != 0) {
            this.parent = in.readParcelable(ProximiioNetworkObject.class.getClassLoader());
            // The parent was written without this child, so the link is added back here; setParent
            // on children does the same downward.
            this.parent.addChild(this);
        }
        this.children = new ArrayList<>();
        in.readList(this.children, ProximiioNetworkObject.class.getClassLoader());
        for (ProximiioNetworkObject child : this.children) {
            child.setParent(this);
        }
        this.parentID = in.readString();
        this.type = ObjectType.fromInt(in.readInt());
        this.name = in.readString();
        this.description = in.readString();
        this.extraDescription = in.readString();
    }

    ProximiioNetworkObject(String id, @Nullable String parentID, ObjectType type, String name) {
        this.id = id;
        this.name = name;
        this.parentID = parentID;
        this.type = type;
        this.children = new ArrayList<>();
    }

    void setExtraDescription(String extraDescription) {
        this.extraDescription = extraDescription;
    }

    void setDescription(@Nullable String description) {
        this.description = description;
    }

    public @Nullable
    String getDescription() {
        // Joins the two parts with ", ": "Lobby" and "Wing B" give "Lobby, Wing B", and only "Wing
        // B" gives "Wing B"; null when both are absent or empty.
        StringBuilder b = new StringBuilder();
        if (description != null) b.append(description);
        if (extraDescription != null) {
            if (b.length() != 0) b.append(", ");
            b.append(extraDescription);
        }
        if (b.length() != 0) return b.toString();
        else return null;
    }

    public @Nullable
    String getJSON() {
        JSONObject out = null;
        // Each cast assumes the subclass matches type; a type with no case gives null.
        switch (type) {
            case PLACES: {
                out = ProximiioJSONHelper.getPlaceJSON((ProximiioPlace) this);
                break;
            }
            case FLOORS: {
                out = ProximiioJSONHelper.getFloorJSON((ProximiioFloor) this);
                break;
            }
            case DEPARTMENTS: {
                out = ProximiioJSONHelper.getDepartmentJSON((ProximiioDepartment) this);
                break;
            }
            case INPUTS: {
                out = ProximiioJSONHelper.getInputJSON((ProximiioInput) this);
                break;
            }
            case GEOFENCES: {
                out = ProximiioJSONHelper.getGeofenceJSON((ProximiioGeofence) this);
                break;
            }
        }
        if (out != null) return out.toString();
        else return null;
    }

    public @Nullable
    static ProximiioNetworkObject fromJSON(String json, ObjectType type) {
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
        ProximiioNetworkObject out = null;
        switch (type) {
            case PLACES: {
                out = ProximiioJSONHelper.getPlace(obj);
                break;
            }
            case FLOORS: {
                out = ProximiioJSONHelper.getFloor(obj);
                break;
            }
            case DEPARTMENTS: {
                out = ProximiioJSONHelper.getDepartment(obj);
                break;
            }
            case INPUTS: {
                out = ProximiioJSONHelper.getInput(obj);
                break;
            }
            case GEOFENCES: {
                out = ProximiioJSONHelper.getGeofence(obj);
                break;
            }
        }
        return out;
    }

    public ObjectType getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public @Nullable
    String getParentID() {
        return parentID;
    }

    void setParent(@Nullable ProximiioNetworkObject parent) {
        this.parent = parent;
    }

    public @Nullable
    ProximiioNetworkObject getParent() {
        return parent;
    }

    void addChild(ProximiioNetworkObject child) {
        children.add(child);
    }

    void removeChild(ProximiioNetworkObject child) {
        children.remove(child);
    }

    public ArrayList<ProximiioNetworkObject> getChildren() {
        return new ArrayList<>(children);
    }

    boolean update(ProximiioNetworkObject object) {
        boolean result = false;
        // A changed parent ID, or none at all, counts as a move: the object leaves its old parent,
        // drops extraDescription and returns true. Only parentID and name are copied.
        if (parentID == null || !parentID.equals(object.parentID)) {
            result = true;
            if (parent != null) {
                parent.removeChild(this);
                parent = null;
            }
            extraDescription = null;
        }
        parentID = object.parentID;
        name = object.name;
        return result;
    }

    public ProximiioNetworkObject[] getParents(int limit) {
        // Fills slots from the nearest parent upward and stops at limit. A floor under one place
        // with limit 3 gives [place, null, null].
        return getParents(limit, 0, new ProximiioNetworkObject[limit], this);
    }

    private static ProximiioNetworkObject[] getParents(int limit, int i, ProximiioNetworkObject[] parents, ProximiioNetworkObject object) {
        ProximiioNetworkObject parent = object.getParent();
        if (parent != null) {
            parents[i] = parent;
            i++;
            if (i < limit) getParents(limit, i, parents, parent);
        }
        return parents;
    }

    public ArrayList<ProximiioNetworkObject> getAllChildren() {
        return getAllChildren(new ArrayList<ProximiioNetworkObject>(), this);
    }

    /**
     * Depth-first, so each child comes just before its own descendants.
     */
    private static ArrayList<ProximiioNetworkObject> getAllChildren(ArrayList<ProximiioNetworkObject> all, ProximiioNetworkObject object) {
        for (ProximiioNetworkObject child : object.getChildren()) {
            all.add(child);
            getAllChildren(all, child);
        }
        return all;
    }

    public enum ObjectType {
        PLACES(0), FLOORS(1), DEPARTMENTS(2), INPUTS(3), GEOFENCES(4);

        private int i;

        ObjectType(int i) {
            this.i = i;
        }

        final int toInt() {
            return i;
        }

        static ObjectType fromInt(int i) {
            return ObjectType.values()[i];
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name);
        if (description != null) {
            builder.append(", ");
            builder.append(description);
        }
        if (extraDescription != null) {
            builder.append(", ");
            builder.append(extraDescription);
        }
        return builder.toString();
    }

    @Nullable
    double[][] readMultidimensionalDoubleArray(Parcel parcel) {
        // A count of -1 stands for a null array, matching writeMultidimensionalDoubleArray; each
        // row is read back with its own length.
        final int N = parcel.readInt();
        double[][] array = null;
        if (N >= 0) {
            array = new double[N][];
            for (int i = 0; i < N; i++) {
                array[i] = parcel.createDoubleArray();
            }
        }
        return array;
    }

    void writeMultidimensionalDoubleArray(Parcel parcel, @Nullable double[][] val) {
        if (val != null) {
            parcel.writeInt(val.length);
            for(double[] array : val) {
                parcel.writeDoubleArray(array);
            }
        } else {
            parcel.writeInt(-1);
        }
    }
}
