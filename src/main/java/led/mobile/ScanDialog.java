/*
 * Opens the device camera, passes each preview frame to a ZBar ImageScanner, and reports a decoded
 * barcode to the static scanListener before closing. onCreate opens the camera and configures the
 * scanner, onCreateView wraps a CameraPreview in a frame layout, and onDestroy releases the
 * camera. Autofocus repeats once a second through the handler for as long as previewActive stays
 * true. A hit clears that flag, stops the preview and dismisses the dialog.
 */
package led.mobile;

import android.app.DialogFragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.android.GuiGlobals;
import led.logging.AppLogger;
import led.logging.Logger2;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class ScanDialog extends DialogFragment {

    /**
     * Opened in onCreate. It is null when no camera could be opened, and releaseCamera sets it
     * back to null.
     */
    private Camera camera;
    ImageScanner scanner;
    private Handler handler;

    /**
     * Static, so one listener is shared by every dialog. It must be assigned before a barcode is
     * decoded.
     */
    public static ScanManager.ScanManagerRunner.ScanResultListener scanListener;
    /**
     * Controls the repeating focus loop. Once it is false, the posted runnable stops asking for
     * focus again.
     */
    private boolean previewActive = true;
    private String title;

    /**
     * Posted one second after each focus pass completes, so focus is retried every second while
     * the preview runs.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (previewActive){
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 is 8-bit grayscale. The camera's default NV21 preview frame begins with a
            // width*height luminance plane, and ZBar reads that plane.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);
            // scanImage returns the number of symbols it decoded in the frame.
            int result = scanner.scanImage(barcode);
            if(result != 0){
                // Clearing the flag and the callback first stops both the focus loop and further
                // frames while this result is handled.
                previewActive = false;
                ScanDialog.this.camera.setPreviewCallback(null);
                ScanDialog.this.camera.stopPreview();

                // Keep the last symbol found
                Symbol sym = null;
                for(Symbol s : scanner.getResults()){
                    sym = s;
                    Logger2 logger = AppLogger.getInstance();
                    if (logger.isEnabled()) {
                        logger.info("ScanDialog","barcode result " + s.getData());
                    }
                }
                if (sym != null ){
                    // scanListener must be set at this point, or this call throws.
                    ScanDialog.scanListener.onScanned(sym.getData());
                }
                // Close the dialog.
                ScanDialog.this.dismiss();
           }
       }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Runs whether or not focusing succeeded, and schedules the next attempt 1000 ms
            // later.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    /**
     * Lets the framework recreate the fragment. title then stays null.
     */
    public ScanDialog(){
    }

    public ScanDialog(String title){
        this.title = title;
    }

    /**
     * Camera.open() opens the first back-facing camera. A missing camera, or one already in use,
     * gives null here instead of an exception.
     */
    public static Camera openCamera(){
        Camera cam = null;
        try {
            cam =  Camera.open();
        }
        catch (Exception e){
            Logger2 logger = AppLogger.getInstance();
            if (logger.isEnabled()) {
                logger.info("ScanDialog","camera unavailable " + e);
            }
        }
        return cam;
    }

    /**
     * Does nothing when no camera is held. The preview callback is cleared before release so that
     * no frame reaches a released camera.
     */
    private void releaseCamera(){
        if(camera != null){
            previewActive = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        handler = new Handler();
        camera = openCamera();
        scanner = new ImageScanner();
        // Symbology 0 applies the setting to every symbology. A density of 3 makes ZBar scan every
        // third pixel row and column, which trades accuracy for speed.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the title of the dialog window
        getDialog().setTitle(title);
        // If openCamera failed there is nothing to show, so the dialog closes itself and returns
        // no view.
        if (camera == null) {
            dismiss();
            return null;
        }
        // The preview shares this dialog's camera and callbacks, and starts the preview once its
        // surface is ready.
        CameraPreview preview = new CameraPreview(GuiGlobals.getActivity().getBaseContext(), camera, previewCallback, autoFocusCallback);
        FrameLayout previewPane = new FrameLayout(getActivity());
        previewPane.addView(preview);
        return previewPane;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseCamera also clears previewActive, which ends the autofocus loop.
        releaseCamera();
    }

}
