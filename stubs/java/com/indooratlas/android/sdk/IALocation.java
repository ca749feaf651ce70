// Stand-in: IndoorAtlas is a cloud positioning service that is not served here. A run makes one
// with the Builder and hands it to IALocationManager.deliver.
package com.indooratlas.android.sdk;

public final class IALocation {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final IARegion region;

    private IALocation(double latitude, double longitude, float accuracy, IARegion region) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.region = region;
    }

    /** A location that only names a floor plan or venue, as pushed through setLocation. */
    public static IALocation from(IARegion region) {
        return new IALocation(0, 0, 0f, region);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public IARegion getRegion() {
        return region;
    }

    public static final class Builder {
        private double latitude;
        private double longitude;
        private float accuracy;

        public Builder withLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder withLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder withAccuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public IALocation build() {
            return new IALocation(latitude, longitude, accuracy, null);
        }
    }
}
