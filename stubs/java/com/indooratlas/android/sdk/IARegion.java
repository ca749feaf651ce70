// Stand-in: IndoorAtlas is a cloud positioning service that is not served here. Only the members
// the SDK calls.
package com.indooratlas.android.sdk;

public final class IARegion {
    public static final int TYPE_FLOOR_PLAN = 1;
    public static final int TYPE_VENUE = 2;

    private final String id;
    private final int type;

    private IARegion(String id, int type) {
        this.id = id;
        this.type = type;
    }

    public static IARegion floorPlan(String id) {
        return new IARegion(id, TYPE_FLOOR_PLAN);
    }

    public static IARegion venue(String id) {
        return new IARegion(id, TYPE_VENUE);
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public interface Listener {
        void onEnterRegion(IARegion region);

        void onExitRegion(IARegion region);
    }
}
