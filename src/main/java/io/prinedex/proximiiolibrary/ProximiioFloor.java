package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Arrays;

/**
 * Representation of floor in Prinedex.io network.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ProximiioFloor extends ProximiioNetworkObject {
    private static final String TAG = "ProximiioFloor";
    private static final boolean LOGGING = false;

    // This is the default bound for both image sides when no size is passed. With onlyScaleDown,
    // larger images are shrunk to fit and smaller ones are loaded as they are.
    private static final int MAX_FLOORPLAN_DIMENSION = 750;

    @Nullable
    private String indoorAtlasFloorPlanID;
    @Nullable
    private String floorPlanURL;
    @Nullable
    private double[][] anchors;
    private boolean floorPlanFlipped;
    private float floorPlanWidth;
    private float floorPlanHeight;
    private float floorPlanHeading;
    private float floorPlanSideWidth;
    private float floorPlanSideHeight;
    @Nullable
    private double[] floorPlanPivot;
    @Nullable
    private Integer floorNumber;

    // Non-null while a load is in flight, and this is the guard that allows only one request per
    // instance. Picasso holds targets weakly, so this field also keeps the anonymous target
    // reachable until one of its callbacks runs.
    @Nullable
    private Target target;

    // Reads the fields in exactly the order writeToParcel writes them, so a change to either
    // method must be made in both. The int read before the pivot and before floorNumber is a
    // presence flag, where 0 means the value is null and nothing follows.
    private ProximiioFloor(Parcel input) {
        super(input);

        this.indoorAtlasFloorPlanID = input.readString();
        this.floorPlanURL = input.readString();
        this.anchors = readMultidimensionalDoubleArray(input);
        this.floorPlanFlipped = input.readInt() != 0;
        this.floorPlanWidth = input.readFloat();
        this.floorPlanHeight = input.readFloat();
        this.floorPlanHeading = input.readFloat();
        this.floorPlanSideWidth = input.readFloat();
        this.floorPlanSideHeight = input.readFloat();
        if (input.readInt() != 0) {
            this.floorPlanPivot = input.createDoubleArray();
        }
        if (input.readInt() != 0) {
            this.floorNumber = input.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        super.writeToParcel(output, flags);
        output.writeString(this.indoorAtlasFloorPlanID);
        output.writeString(this.floorPlanURL);
        writeMultidimensionalDoubleArray(output, this.anchors);
        output.writeInt(this.floorPlanFlipped ? 1 : 0);
        output.writeFloat(this.floorPlanWidth);
        output.writeFloat(this.floorPlanHeight);
        output.writeFloat(this.floorPlanHeading);
        output.writeFloat(this.floorPlanSideWidth);
        output.writeFloat(this.floorPlanSideHeight);
        // A presence flag, 1 or 0, precedes each nullable value so the reader knows whether a
        // value follows.
        if (this.floorPlanPivot != null) {
            output.writeInt(1);
            output.writeDoubleArray(this.floorPlanPivot);
        } else {
            output.writeInt(0);
        }
        if (this.floorNumber != null) {
            output.writeInt(1);
            output.writeInt(floorNumber);
        } else {
            output.writeInt(0);
        }
    }

    /**
     * Get URL for floor plan image.
     * <p/>
     * Note that this method may change without notice since we recommend using the
     * {@link #requestFloorPlanImage(Context, ProximiioImageCallback)} method for getting the floor
     * plan image instead.
     *
     * @return URL for the image of the floor plan associated with this floor.
     */
    @Nullable
    public String getFloorPlanURL() {
        return floorPlanURL;
    }

    /**
     * Get Indoor Atlas floor plan ID.
     * <p/>
     * Note that this method may change without notice since we recommend using the
     * {@link #requestFloorPlanImage(Context, ProximiioImageCallback)} method for getting the floor
     * plan image instead.
     *
     * @return Indoor Atlas floor plan ID or null if not defined.
     */
    @Nullable
    public String getIndoorAtlasFloorPlanID() {
        return indoorAtlasFloorPlanID;
    }

    /**
     * Get anchor points for this floor plan in local Prinedex.io coordinates.
     *
     * @return Double array of local coordinates for defining the image on floor plan.
     */
    @Nullable
    public double[][] getAnchors() {
        // Arrays.copyOf copies only the outer array. The inner coordinate arrays are the ones this
        // floor holds.
        return anchors != null ? Arrays.copyOf(anchors, anchors.length) : null;
    }

    /**
     * Get calculated pivot point for calculated floor plan.
     *
     * @return Local coordinates for pivoting the floor plan to correctly place the image.
     */
    @Nullable
    public double[] getFloorPlanPivot() {
        return floorPlanPivot != null ? Arrays.copyOf(floorPlanPivot, floorPlanPivot.length) : null;
    }

    /**
     * Get calculated side width for 2D transform.
     * Note that this method is not meant for public use and may be removed in future release.
     *
     * @return Width of the image side (A or C) based on anchor points.
     * @hide
     */
    public float getFloorPlanSideWidth() {
        return floorPlanSideWidth;
    }

    /**
     * Get calculated side height for 2D transform.
     * Note that this method is not meant for public use and may be removed in future release.
     *
     * @return Width of the image side (B or D) based on anchor points.
     * @hide
     */
    public float getFloorPlanSideHeight() {
        return floorPlanSideHeight;
    }

    /**
     * Get the calculated width of the floor plan image in meters.
     * Note that this method is not meant for public use and may be removed in future release.
     *
     * @return Calculated width of the floor plan image in meters.
     * @hide
     */
    public float getFloorPlanWidth() {
        return floorPlanWidth;
    }

    /**
     * Get the calculated height of the floor plan image in meters.
     * Note that this method is not meant for public use and may be removed in future release.
     *
     * @return Calculated height of the floor plan image in meters.
     * @hide
     */
    public float getFloorPlanHeight() {
        return floorPlanHeight;
    }

    /**
     * Get the calculated heading of the floor plan image.
     * Note that this method is not meant for public use and may be removed in future release.
     *
     * @return Calculated heading of the floor plan image.
     * @hide
     */
    public float getFloorPlanHeading() {
        return floorPlanHeading;
    }

    /**
     * If the anchors have A and C points swapped we are using mirroring flip.
     * Note that this method is not meant for public use and may be removed in future release.
     *
     * @return True if we are using mirroring flip, false if rotation.
     * @hide
     */
    public boolean getFloorPlanFlipped() {
        return floorPlanFlipped;
    }

    /**
     * Get floor number.
     *
     * @return Floor number if available.
     */
    @Nullable
    public Integer getFloorNumber() {
        return floorNumber;
    }

    /**
     * Make request for the floor plan image.
     * <p/>
     * This is recommended method for getting your floor plan image.
     * Calculated parameters are based on the anchor points.
     * <p/>
     * Only one active request per Floor instance is allowed; while a request is ongoing,
     * new requests are not started.
     *
     * @param context            Context to use for image loading.
     * @param callback Callback for the request.
     * @param size               Maximum bounds for the image.
     * @return True if request was started, false if not.
     */
    public boolean requestFloorPlanImage(Context context, final ProximiioImageCallback callback, int size) {
        // Refuses floors without an image URL or anchors. Also refuses any call while an earlier
        // request on this instance has not yet reported back.
        if (!hasFloorPlan() || this.target != null) {
            return false;
        }

        this.target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                float scaleX;
                float scaleY;
                float aspectMultiplier;

                // Ratio of vertical to horizontal pixels per meter. Example: a 400x300 bitmap with
                // sides of 20 m x 10 m gives 30 px/m over 20 px/m, so the ratio is 1.5. The ratio
                // is taken from the loaded bitmap's own size, so it holds whatever size Picasso
                // delivers.
                aspectMultiplier = bitmap.getHeight() / floorPlanSideHeight / (bitmap.getWidth() / floorPlanSideWidth);
                scaleX = scaleY = 1.0f;
                // Only the over-dense axis is shrunk, and neither axis is ever enlarged. In the
                // example above, scaleY becomes 1/1.5 and the 300 px side becomes 200 px, giving
                // 20 px/m on both axes.
                if (aspectMultiplier > 1) {
                    scaleY /= aspectMultiplier;
                } else {
                    scaleX *= aspectMultiplier;
                }

                Matrix matrix = new Matrix();
                // A negative x scale mirrors the image when the anchors are in reflected order.
                // preScale runs before the rotation added below.
                matrix.preScale((floorPlanFlipped ? -1 : 1) * scaleX, scaleY);

                // Rotation comes after the scale, so the heading turns the already corrected and
                // mirrored image.
                matrix.postRotate(floorPlanHeading);

                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                // Cleared before the callback so the callback itself can start a new request.
                target = null;
                // Width and height are the bounding-box size in meters. The pivot is passed as a
                // copy.
                callback.loaded(scaledBitmap, floorPlanWidth, floorPlanHeight, getFloorPlanPivot());
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                target = null;
                callback.failed();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        Picasso.with(context)
                .load(floorPlanURL)
                .resize(size, size)
                .onlyScaleDown()
                .into(target);

        return true;
    }

    /**
     * Make request for the floor plan image without any transformation.
     * <p/>
     * Note that this method may change without notice since we recommend using the regular
     * request method instead.
     * <p/>
     * Only one active request per Floor instance is allowed; while a request is ongoing,
     * new requests are not started.
     *
     * @param context            Context to use for image loading.
     * @param callback Callback for the request.
     * @param size               Maximum bounds for the image.
     * @return True if request was started, false if not.
     */
    public boolean requestFloorPlanImageNoTransform(Context context, final ProximiioImageCallback callback, int size) {
        // Same guard as the transforming request, and it shares the same target field. While
        // either kind of request is pending, neither kind can start.
        if (!hasFloorPlan() || this.target != null) {
            return false;
        }

        this.target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The image is passed on untransformed, together with a copy of the outer anchors
                // array.
                target = null;
                callback.loaded(bitmap, getAnchors());
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                target = null;
                callback.failed();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        Picasso.with(context)
                .load(floorPlanURL)
                .resize(size, size)
                .onlyScaleDown()
                .into(target);

        return true;
    }

    /**
     * Make request for the floor plan image.
     * <p/>
     * This is recommended method for getting your floor plan image.
     * Calculated parameters are based on the anchor points & image.
     *
     * @param context            Context to use for image loading.
     * @param callback Callback for the request.
     * @return True if request was started, false if not.
     */
    public boolean requestFloorPlanImage(Context context, final ProximiioImageCallback callback) {
        return requestFloorPlanImage(context, callback, MAX_FLOORPLAN_DIMENSION);
    }

    /**
     * Make request for the floor plan image without any transformation.
     * <p/>
     * Note that this method may change without notice since we recommend using the regular
     * request method instead.
     *
     * @param context            Context to use for image loading.
     * @param callback Callback for the request.
     * @return True if request was started, false if not.
     */
    public boolean requestFloorPlanImageNoTransform(Context context, final ProximiioImageCallback callback) {
        return requestFloorPlanImageNoTransform(context, callback, MAX_FLOORPLAN_DIMENSION);
    }

    /**
     * Check if this Floor has a floor plan image.
     *
     * @return True if image can be requested, false if not.
     */
    public boolean hasFloorPlan() {
        // Anchors are required as well as a non-empty URL, because the transform is derived from
        // them.
        return floorPlanURL != null && !floorPlanURL.isEmpty() && anchors != null;
    }

    // The derived fields stay at their defaults (0, false, null pivot) unless updateFloor is set.
    // In that case resolveAnchors computes them and also reorders the passed anchors array in
    // place.
    ProximiioFloor(String name, @Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, String parentID, String uuid, @Nullable double[][] anchors, @Nullable Integer floorNumber, boolean updateFloor) {
        super(uuid,
                parentID,
                ObjectType.FLOORS,
                name);

        init(indoorAtlasFloorPlanID,
                floorPlanURL,
                anchors,
                floorNumber,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
        // Must run at most once per anchors array, because a second run would swap indices 2 and 3
        // back.
        if (updateFloor) {
            resolveAnchors();
        }
    }

    // Takes values that were already derived, so the anchors are stored as given and not
    // reordered.
    ProximiioFloor(String id, String name, String parentID, @Nullable String indoorAtlasFloorPlanID, String floorPlanURL, double[][] anchors, @Nullable Integer floorNumber, boolean floorPlanFlipped, float floorPlanWidth, float floorPlanHeight, float floorPlanHeading, float floorPlanSideWidth, float floorPlanSideHeight, double[] floorPlanPivot) {
        super(id, parentID, ObjectType.FLOORS, name);

        init(indoorAtlasFloorPlanID,
                floorPlanURL,
                anchors,
                floorNumber,
                floorPlanFlipped,
                floorPlanWidth,
                floorPlanHeight,
                floorPlanHeading,
                floorPlanSideWidth,
                floorPlanSideHeight,
                floorPlanPivot);
    }

    // Copies every field from the other floor, the derived ones included. The current pivot is
    // kept if the other floor has none.
    @Override
    boolean update(ProximiioNetworkObject object) {
        if (object instanceof ProximiioFloor) {
            ProximiioFloor floor = (ProximiioFloor) object;
            init(floor.indoorAtlasFloorPlanID,
                    floor.floorPlanURL,
                    floor.anchors,
                    floor.floorNumber,
                    floor.floorPlanFlipped,
                    floor.floorPlanWidth,
                    floor.floorPlanHeight,
                    floor.floorPlanHeading,
                    floor.floorPlanSideWidth,
                    floor.floorPlanSideHeight,
                    floor.floorPlanPivot);
        }

        return super.update(object);
    }

    // The first four values are always overwritten, even with null. For the boxed derived values,
    // null means "keep the current value".
    private void init(@Nullable String indoorAtlasFloorPlanID,
                      @Nullable String floorPlanURL,
                      @Nullable double[][] anchors,
                      @Nullable Integer floorNumber,
                      @Nullable Boolean floorPlanFlipped,
                      @Nullable Float floorPlanWidth,
                      @Nullable Float floorPlanHeight,
                      @Nullable Float floorPlanHeading,
                      @Nullable Float floorPlanSideWidth,
                      @Nullable Float floorPlanSideHeight,
                      @Nullable double[] floorPlanPivot) {
        this.indoorAtlasFloorPlanID = indoorAtlasFloorPlanID;
        this.floorPlanURL = floorPlanURL;
        this.anchors = anchors;
        this.floorNumber = floorNumber;

        if (floorPlanFlipped != null) this.floorPlanFlipped = floorPlanFlipped;
        if (floorPlanWidth != null) this.floorPlanWidth = floorPlanWidth;
        if (floorPlanHeight != null) this.floorPlanHeight = floorPlanHeight;
        if (floorPlanHeading != null) this.floorPlanHeading = floorPlanHeading;
        if (floorPlanSideWidth != null) this.floorPlanSideWidth = floorPlanSideWidth;
        if (floorPlanSideHeight != null) this.floorPlanSideHeight = floorPlanSideHeight;
        if (floorPlanPivot != null) this.floorPlanPivot = floorPlanPivot;
    }

    /**
     * Get the parent place of this floor.
     * <p/>
     * There is no methods for accessing children of a floor.
     *
     * @return The parent of this floor.
     */
    @Nullable
    public ProximiioPlace getPlace() {
        return (ProximiioPlace) getParent();
    }

    /**
     * Calculate floor plan rect data
     *
     * @hide
     */
    private void resolveAnchors() {
        float[] distanceBetween = new float[3];
        float[] sides;
        float[] rects;

        if (this.anchors == null) {
            return;
        }

        // Flip index 2 and 3, so that we:
        // 1. Index 1 & 2 are always on the same side horizontally
        // 2. Index 0 & 1 are always on the same side vertically
        // 3. Rotation from 0 to 1 to 2 to 3 is always clockwise
        double[] b = this.anchors[3];
        // The swap reorders the array object held in this field.
        this.anchors[3] = this.anchors[2];
        this.anchors[2] = b;

        // Calculate anchor points center point
        double totalX = 0, totalY = 0;

        for (double[] anchor : this.anchors) {
            totalX += anchor[0];
            totalY += anchor[1];
        }

        // The pivot is the plain mean of the anchors. Example: (60.0, 24.0), (60.0, 24.2), (60.2,
        // 24.2) and (60.2, 24.0) give (60.1, 24.1).
        double centerX = totalX / this.anchors.length;
        double centerY = totalY / this.anchors.length;

        this.floorPlanPivot = new double[]{centerX, centerY};

        // Calculate bearing from pivot point to first (0, top left) and second (1, top right)
        float bearingFrom1 = 0;
        float bearingFrom2 = 0;

        // distanceBetween fills in the distance in meters, the initial bearing and the final
        // bearing. Averaging the two bearings gives one bearing for the line.
        Location.distanceBetween(centerX, centerY, this.anchors[0][0], this.anchors[0][1], distanceBetween);

        bearingFrom1 = this.getAverage(distanceBetween[1], distanceBetween[2]);

        Location.distanceBetween(centerX, centerY, this.anchors[1][0], this.anchors[1][1], distanceBetween);

        bearingFrom2 = this.getAverage(distanceBetween[1], distanceBetween[2]);

        // Determine if the bearing difference yields reflection or rotation
        this.floorPlanFlipped = this.sanitizeAngle(bearingFrom2 - bearingFrom1) >= 180;

        // Calculate angles from one side to next (A, B, C & D)
        this.floorPlanSideWidth = this.floorPlanSideHeight = this.floorPlanHeading = 0;

        sides = new float[this.anchors.length];

        for (int i = 0; i < this.anchors.length; ++i) {
            // Wraps around so the last side runs back to anchor 0.
            int nextIndex = i + 1 >= this.anchors.length ? 0 : i + 1;

            rects = new float[3];

            Location.distanceBetween(this.anchors[i][0], this.anchors[i][1], this.anchors[nextIndex][0], this.anchors[nextIndex][1], rects);
            if ((i % 2) == 0) {
                // Sides A & C, horizontal
                this.floorPlanSideWidth += rects[0];
            } else {
                // Sides B & D, vertical
                this.floorPlanSideHeight += rects[0];
            }

            // Subtracts each side's expected bearing offset. With four anchors, nextIndex is 1, 2,
            // 3, 0, giving offsets of 90, 180, 270 and 0, so every side yields an estimate of the
            // same heading. In flipped order the even sides point the other way, hence the extra
            // 180.
            int add = (nextIndex * 90);
            if (this.floorPlanFlipped && (i % 2) == 0) {
                add += 180;
            }

            sides[i] = this.getAverage(rects[1], rects[2]) - add;
        }

        // Floor plan side width & height, averaged over opposite sides - in meters
        this.floorPlanSideWidth /= this.anchors.length * 0.5f;
        this.floorPlanSideHeight /= this.anchors.length * 0.5f;

        // Floor plan heading
        float cosTotal = 0, sinTotal = 0;
        // Circular mean. Summing sin and cos keeps bearings of 359 and 1 from averaging to 180.
        // atan2 returns a result in [-180, 180].
        for (int i = 0; i < sides.length; ++i) {
            cosTotal += Math.cos(Math.toRadians(sides[i]));
            sinTotal += Math.sin(Math.toRadians(sides[i]));
        }

        this.floorPlanHeading = (float) Math.toDegrees(Math.atan2(sinTotal, cosTotal));

        // Full image bounds in coordinates
        double minLat = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY;
        double minLon = Double.POSITIVE_INFINITY;
        double maxLon = Double.NEGATIVE_INFINITY;

        for (double[] anchor : this.anchors) {
            if (anchor[0] < minLat) {
                minLat = anchor[0];
            }

            if (anchor[1] < minLon) {
                minLon = anchor[1];
            }

            if (anchor[0] > maxLat) {
                maxLat = anchor[0];
            }

            if (anchor[1] > maxLon) {
                maxLon = anchor[1];
            }
        }

        // Full image dimensions in meters (height & width from anchor coordinates)
        rects = new float[1];
        Location.distanceBetween(minLat, minLon, minLat, maxLon, rects);
        this.floorPlanWidth = rects[0];

        Location.distanceBetween(minLat, minLon, maxLat, minLon, rects);
        this.floorPlanHeight = rects[0];
    }

    private float getAverage(float a, float b){
        return (a + b) * 0.5f;
    }

    // Example: -270 becomes 90, and 725 becomes 5.
    private float sanitizeAngle(float angle) {
        while (angle < 0) {
            angle = 360 + angle;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        return angle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Numbered floors sort ascending. A null floor or a floor without a number sorts before every
    // numbered one, and two unnumbered floors compare equal.
    public static class Comparator implements java.util.Comparator<ProximiioFloor> {
        @Override
        public int compare(@Nullable ProximiioFloor lhs, @Nullable ProximiioFloor rhs) {
            Integer lhsFloorNumber = lhs != null ? lhs.getFloorNumber() : null;
            Integer rhsFloorNumber = rhs != null ? rhs.getFloorNumber() : null;

            if (lhsFloorNumber != null && rhsFloorNumber != null) {
                // Normal behavior
                return lhsFloorNumber - rhsFloorNumber;
            } else if (lhsFloorNumber != null) {
                // Floors without a number sort first
                return 1;
            } else if (rhsFloorNumber != null) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public static final Parcelable.Creator<ProximiioFloor> CREATOR = new Parcelable.Creator<ProximiioFloor>() {
        @Override
        public ProximiioFloor createFromParcel(Parcel source) {
            return new ProximiioFloor(source);
        }

        @Override
        public ProximiioFloor[] newArray(int size) {
            return new ProximiioFloor[size];
        }
    };
}
