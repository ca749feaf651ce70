/*
 * Represents a place with coordinates, tags, an optional address and an optional IndoorAtlas venue
 * id. It is built from its package constructor or from a Parcel. init sets these fields both at
 * construction and on update, and copies the address into the inherited description. Its own
 * fields are written to the Parcel after the superclass fields, in one fixed order.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class ProximiioPlace extends ProximiioNetworkObject {
    private double lat;
    private double lon;
    private String[] tags;
    @Nullable private String address;
    @Nullable private String indoorAtlasVenueID;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its fields first, which matches super(in) reading them first in
        // the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeStringArray(tags);
        dest.writeString(address);
        dest.writeString(indoorAtlasVenueID);
    }

    private ProximiioPlace(Parcel in) {
        super(in);
        lat = in.readDouble();
        lon = in.readDouble();
        tags = in.createStringArray();
        address = in.readString();
        indoorAtlasVenueID = in.readString();
    }

    public static final Parcelable.Creator<ProximiioPlace> CREATOR = new Parcelable.Creator<ProximiioPlace>() {
        @Override
        public ProximiioPlace createFromParcel(Parcel in) {
            return new ProximiioPlace(in);
        }

        @Override
        public ProximiioPlace[] newArray(int size) {
            return new ProximiioPlace[size];
        }
    };

    /**
     * @return Place address.
     */
    @Nullable
    public String getAddress() {
        return address;
    }

    /**
     * @return Place latitude.
     */
    public double getLat() {
        return lat;
    }

    /**
     * @return Place longitude.
     */
    public double getLon() {
        return lon;
    }

    /**
     * @return Place tags.
     */
    public String[] getTags() {
        // Returns a copy so callers cannot change the stored array; tags must be non-null or this
        // throws NullPointerException.
        return Arrays.copyOf(tags, tags.length);
    }

    /**
     * @return Place IndoorAtlas Venue Id.
     */
    @Nullable
    public String getIndoorAtlasVenueID() {
        return indoorAtlasVenueID;
    }

    ProximiioPlace(String name, double lat, double lon, String id, @Nullable String address, @Nullable String indoorAtlasVenueID, String[] tags) {
        super(id, null, ProximiioNetworkObject.ObjectType.PLACES, name);

        init(lat, lon, address, indoorAtlasVenueID, tags);
    }

    /**
     * Place fields are copied only from another ProximiioPlace. super.update runs for every
     * object, and its result is returned.
     */
    @Override
    boolean update(ProximiioNetworkObject object) {
        if (object instanceof ProximiioPlace) {
            ProximiioPlace place = (ProximiioPlace) object;

            init(place.lat, place.lon, place.address, place.indoorAtlasVenueID, place.tags);
        }
        return super.update(object);
    }

    private void init(double lat, double lon, @Nullable String address, @Nullable String indoorAtlasVenueID, String[] tags) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.indoorAtlasVenueID = indoorAtlasVenueID;
        // Stores the given array itself; only getTags makes a copy.
        this.tags = tags;

        // The description always receives the address, even when the address is null.
        setDescription(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
