/*
 * Gives floor-3 a PNG floor plan in a temp file and four corner anchors on the server, logs in,
 * and requests the plan through the SDK three times. The first, transformed request is scaled to
 * equal metres per pixel across and down, and comes back with the plan's size in metres and a
 * pivot. The second, untransformed request returns the bitmap as stored along with the anchors.
 * The last request runs after the file is deleted and ends in failed. setUp saves floor-3 as
 * seeded, and tearDown writes it back and removes the image.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {
    /**
     * One entry per callback: "loaded" or "failed" first, then the callback's arguments in order.
     */
    private final List<Object[]> results = new ArrayList<>();
    private String floor3;
    private File image;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        // Saved before the test rewrites floor-3, so tearDown can restore it for the other test
        // classes that share the server.
        floor3 = ReplacementServer.rest("GET", "floors/floor-3", null);
    }

    @After
    public void tearDown() throws Exception {
        Host.destroyService();
        ReplacementServer.rest("PUT", "floors/floor-3", floor3);
        if (image != null)
            image.delete();
    }

    @Test
    public void floorPlanImageLoadsTransformedAndAsItIsAndFailsWithoutTheImage() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // A 120 x 90 px plan of the Tampere floor, 53 m wide and 67 m high: anchors top left, top
        // right, bottom left, bottom right.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        image = File.createTempFile("floorplan", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONArray anchors = new JSONArray()
                .put(new JSONObject().put("lat", 61.4981).put("lng", 23.7605)).put(new JSONObject().put("lat", 61.4981).put("lng", 23.7615))
                .put(new JSONObject().put("lat", 61.4975).put("lng", 23.7605)).put(new JSONObject().put("lat", 61.4975).put("lng", 23.7615));
        // The image URL is a file: URI to the temp PNG, and the anchors are the four corners in
        // the order given above.
        ReplacementServer.rest("PUT", "floors/floor-3", new JSONObject(floor3).put("floorplan_image_url", image.toURI().toString()).put("anchors", anchors).toString());
        // One-element array so the anonymous listener can hand out the floor-3 object.
        ProximiioFloor[] floor = new ProximiioFloor[1];
        Recorder recorder = new Recorder() {
            @Override
            public void addedFloor(ProximiioFloor added) {
                if (added.getID().equals("floor-3"))
                    floor[0] = added;
            }
        };
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        assertTrue(Host.logIn(api, recorder));

        assertTrue(floor[0].requestFloorPlanImage(application, callback()));
        // Refused while the first request is still pending, and this refused request adds no
        // result.
        assertFalse(floor[0].requestFloorPlanImageNoTransform(application, callback())); // one request at a time
        assertTrue(Host.runUntil(() -> results.size() == 1, 10000));
        Bitmap loaded = (Bitmap) results.get(0)[1];
        // The height stays at 90 px; only the width is rescaled to even out metres per pixel.
        assertEquals(90, loaded.getHeight());
        // Scaled so that a pixel covers as many metres across as down.
        assertEquals(floor[0].getFloorPlanSideWidth() / loaded.getWidth(), floor[0].getFloorPlanSideHeight() / loaded.getHeight(), 0.02);
        assertEquals(53.3f, (float) results.get(0)[2], 0.5f);
        assertEquals(66.8f, (float) results.get(0)[3], 0.5f);
        // The pivot is the centre of the anchors: (61.4981 + 61.4975) / 2 = 61.4978 and (23.7605 +
        // 23.7615) / 2 = 23.761.
        assertArrayEquals(new double[]{61.4978, 23.761}, (double[]) results.get(0)[4], 1e-9);

        assertTrue(floor[0].requestFloorPlanImageNoTransform(application, callback()));
        assertTrue(Host.runUntil(() -> results.size() == 2, 10000));
        assertEquals("loaded 120x90", results.get(1)[0] + " " + ((Bitmap) results.get(1)[1]).getWidth() + "x" + ((Bitmap) results.get(1)[1]).getHeight());
        assertArrayEquals(floor[0].getAnchors(), (double[][]) results.get(1)[2]);

        assertTrue(image.delete());
        // With the image file gone, the request is still accepted but then reports failed.
        assertTrue(floor[0].requestFloorPlanImage(application, callback(), 100));
        assertTrue(Host.runUntil(() -> results.size() == 3, 10000));
        assertEquals("failed", results.get(2)[0]);
    }

    private ProximiioImageCallback callback() {
        return new ProximiioImageCallback() {
            @Override
            public void loaded(Bitmap bitmap, float width, float height, double[] pivot) {
                results.add(new Object[]{"loaded", bitmap, width, height, pivot});
            }

            @Override
            public void loaded(Bitmap bitmap, double[][] anchors) {
                results.add(new Object[]{"loaded", bitmap, anchors});
            }

            @Override
            public void failed() {
                results.add(new Object[]{"failed"});
            }
        };
    }
}
