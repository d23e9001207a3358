// Stand-in for Google Play services location (com.google.android.gms:play-services-location, Geofence),
// which Maven Central does not serve. It holds only the members this SDK calls, plus the region getters the
// real interface has (read by the stand-in GeofencingClient). Builder.build() rejects a geofence without
// request id, region or transition types, as the real one does.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    /** The duration given to the builder: millis from registration, or NEVER_EXPIRE. */
    long getExpirationTime();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private long expirationDuration = Long.MIN_VALUE;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean regionSet;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            if (latitude < -90 || latitude > 90) throw new IllegalArgumentException("invalid latitude: " + latitude);
            if (longitude < -180 || longitude > 180) throw new IllegalArgumentException("invalid longitude: " + longitude);
            if (radius <= 0) throw new IllegalArgumentException("invalid radius: " + radius);
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis < 0 ? NEVER_EXPIRE : durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Unlike Play services, DWELL needs no loitering delay here; the real build rejects DWELL
         * without one.
         */
        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (transitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            if (!regionSet) throw new IllegalArgumentException("Geofence region not set.");
            if (expirationDuration == Long.MIN_VALUE) throw new IllegalArgumentException("Expiration not set.");
            return new CircularFence(requestId, latitude, longitude, radius, transitionTypes, expirationDuration);
        }
    }
}
