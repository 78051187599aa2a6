// Stand-in for Play Services Maps' GoogleMap (not served; draws nothing): keeps the markers, the camera and the
// my-location flag the code sets, and reports each camera change to the listener on a later turn of the main loop.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public final List<Marker> markers = new ArrayList<Marker>();
    public CameraUpdate camera;
    public boolean myLocationEnabled;
    private OnCameraMoveListener cameraMoveListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The map settles on its first camera once it is shown, which is reported as a move. */
    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
        cameraMoved();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        cameraMoved();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once; the real map animates over time.
        moveCamera(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The real map throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    private void cameraMoved() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveListener != null)
                    cameraMoveListener.onCameraMove();
            }
        });
    }
}
