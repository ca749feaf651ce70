package io.prinedex.proximiiolibrary;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

/**
 * Callback for ProximiioFloor.requestFloorPlanImage and requestFloorPlanImageNoTransform. Every
 * callback is a no-op by default, so a subclass overrides only the ones its request reports.
 */
public abstract class ProximiioImageCallback {
    //Transformed floor plan: the bitmap, its size in meters and its pivot in local coordinates
    public void loaded(Bitmap bitmap, float width, float height, @Nullable double[] pivot) { }

    //Untransformed floor plan with the floor's anchor points
    public void loaded(Bitmap bitmap, @Nullable double[][] anchors) { }

    //The image could not be loaded
    public void failed() { }
}
