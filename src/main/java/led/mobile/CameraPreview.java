/*
 * Shows a live camera preview on a SurfaceView and drives that preview through the surface
 * lifecycle. The constructor registers the view as its own holder callback. surfaceCreated
 * attaches the camera to the surface, and surfaceChanged restarts the preview with the supplied
 * frame callback and focus callback. The Camera object comes from the caller, and nothing in this
 * class opens or releases it.
 */
package led.mobile;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import led.logging.AppLogger;
import led.logging.Logger2;

/**
 * The android.hardware.Camera API and SURFACE_TYPE_PUSH_BUFFERS are both deprecated, which is why
 * the warnings are suppressed.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    private SurfaceHolder holder;

    private Camera.PreviewCallback previewCallback;

    private Camera.AutoFocusCallback autoFocusCallback ;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCb;
        this.autoFocusCallback = autoFocusCb;
        this.holder = getHolder();
        this.holder.addCallback(this);
        // Camera preview needs push buffers on old Android releases. Newer releases set the type
        // themselves and ignore this call.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Only binds the display. The preview itself starts in surfaceChanged, which Android
            // calls at least once after the surface is created.
            camera.setPreviewDisplay(holder);
        }
        catch (IOException e) {
            Logger2 logger = AppLogger.getInstance();
            if (logger.isEnabled()) {
                logger.debug("CameraPreview","Error setting camera preview: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If there is no surface, there is nothing to draw on, so the restart is skipped.
        if (this.holder.getSurface() == null){
            return;
        }
        try {
            // The preview must be stopped before the orientation or display is changed. The
            // exception is ignored because the preview may not be running yet, for example on the
            // first call.
            camera.stopPreview();
        }
        catch (Exception e){
        }
        try {
            // Rotates only what is shown, for portrait use. The bytes delivered to the preview
            // callback keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(this.holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Starts the first focus pass; the supplied callback decides whether focusing repeats.
            // autoFocus has to come after startPreview, or the camera throws.
            camera.autoFocus(autoFocusCallback);
        }
        catch (Exception e){
            Logger2 logger = AppLogger.getInstance();
            if (logger.isEnabled()) {
                logger.debug("CameraPreview","Error starting camera preview: " + e.getMessage());
            }
        }
    }
}
