// Part of the Play services stand-in: the fence that Geofence.Builder builds, with its tracked state.
package com.google.android.gms.location;

final class CircularFence implements Geofence {
    String requestId;
    int transitionTypes;
    int loiteringDelay;
    double latitude;
    double longitude;
    float radius;
    long duration = -1;

    // tracking state: null unknown, then inside or not
    Boolean inside;
    long enteredAt;
    boolean dwelt;
    long expiresAt;

    @Override
    public String getRequestId() {
        return requestId;
    }
}
