// Stand-in for Play services' Geofence: a circular region with the transitions it reports.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    final class Builder {
        private final CircularFence fence = new CircularFence();

        public Builder setRequestId(String requestId) {
            fence.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            fence.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Responsiveness is ignored here.
         */
        public Builder setNotificationResponsiveness(int milliseconds) {
            return this;
        }

        public Builder setLoiteringDelay(int milliseconds) {
            fence.loiteringDelay = milliseconds;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            fence.latitude = latitude;
            fence.longitude = longitude;
            fence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            fence.duration = durationMillis;
            return this;
        }

        /**
         * Nothing is checked here, and every call returns the builder's same fence, while Play
         * services rejects a fence that lacks its request id or region.
         */
        public Geofence build() {
            return fence;
        }
    }
}
