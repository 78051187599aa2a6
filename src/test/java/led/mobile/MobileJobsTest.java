/*
 * Starts the app through JobApp with a small document of scope items, then drives the platform
 * with Robolectric shadows: simulated GPS fixes, a camera activity result, camera preview frames
 * and device settings. Each test runs a named action with run and reads back what the document's
 * handlers stored with noted, so each assertion covers the whole path from a platform event
 * through the manager scope item to its handler. The LOCATION document and the op and fix helpers
 * serve both location tests. The picture test adds a media store provider declared here and uses a
 * temporary directory as the local upload root.
 */
package led.mobile;

import static led.mobile.JobApp.note;
import static led.mobile.JobApp.noted;
import static led.mobile.JobApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import app.android.MainActivity;
import ledata.core.FilePaths;

/** Location, camera picture, code scan and device values, each run from a document in the started app. */
@RunWith(RobolectricTestRunner.class)
public class MobileJobsTest {

    /**
     * A location manager "loc" whose OnPosition handler stores the Lat field of each position
     * under "lat", actions "on" and "off" that switch it, and "status", which wraps the status
     * operation in crux.ToISource so its result is stored under "status".
     */
    static final String LOCATION = "<ScopeItem ScopeName=\"loc\" t=\"mobile.LocationManager\">" + note("OnPosition", "lat", "Lat") + "</ScopeItem>"
            + op("on", "mobile.LocationOperation", "Operation=\"turnOn\" LocationManagerName=\"loc\"")
            + op("off", "mobile.LocationOperation", "Operation=\"turnOff\" LocationManagerName=\"loc\"")
            + "<ScopeItem ScopeName=\"status\" t=\"crux.SetVar\" Name=\"{out}status\"><Value t=\"crux.ToISource\"><Action t=\"mobile.LocationOperation\" Operation=\"status\" LocationManagerName=\"loc\"/></Value></ScopeItem>";

    /**
     * attrs is inserted raw, so it must already be quoted attribute text; op("on",
     * "mobile.LocationOperation", "Operation=\"turnOn\"") gives <ScopeItem ScopeName="on"
     * t="mobile.LocationOperation" Operation="turnOn"/>.
     */
    static String op(String name, String type, String attrs) {
        return "<ScopeItem ScopeName=\"" + name + "\" t=\"" + type + "\" " + attrs + "/>";
    }

    /** A GPS fix as the platform delivers it, a few seconds after the last one. */
    static void fix(Context context, double lat) {
        // Moving the main looper clock forward before stamping the fix gives successive fixes
        // increasing elapsed-realtime stamps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Runs the listener callbacks posted to the main looper, so the OnPosition handler has
        // stored its value before the caller calls noted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationTurnsOnAndOffAndStatusStartsTheBeaconSdk() throws Exception {
        MainActivity activity = JobApp.start(LOCATION);
        // A package under the Play services name makes them look installed; the next test leaves
        // it out.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        // The beacon settings file under the APP_CACHE alias must exist before "status" runs,
        // which then starts the beacon SDK service with CommonExtID passed as customId1.
        File settings = new File(FilePaths.getInstance().buildPath("APP_CACHE/beaconSettings.json", false));
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "{\"BeaconProvider\":\"cyreVik\",\"BeaconSDKToken\":\"tok\",\"CommonExtID\":\"ext\"}".getBytes());

        assertNull(run("on"));
        fix(activity, 1.5);
        // The latitude is noted with eight decimals: 1.5 becomes "1.50000000".
        assertEquals("1.50000000", noted("lat"));
        run("status");
        assertEquals("true", noted("status"));
        Intent sdk = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.cyrevik.androidsdk.APPSTART", sdk.getAction());
        assertEquals("ext", sdk.getStringExtra("customId1"));
        // After "off", a fix at 2.5 must leave "lat" at 1.5, which shows the position listener was
        // removed.
        run("off");
        fix(activity, 2.5);
        assertEquals("1.50000000", noted("lat"));
    }

    @Test
    public void withoutPlayServicesThePlatformGivesThePositions() {
        // No Play services package is installed here, so positions come from the platform location
        // manager alone.
        MainActivity activity = JobApp.start(LOCATION);
        assertNull(run("on"));
        fix(activity, 3.5);
        assertEquals("3.50000000", noted("lat"));
        run("off");
        fix(activity, 4.5);
        assertEquals("3.50000000", noted("lat"));
    }

    /** The media store the platform asks to scan a file:// picture target. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Answers any method by returning a bundle whose EXTRA_STREAM is the file URI built from
         * arg; the other members return null, zero or true, so only call carries data.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pictureIsStoredUploadedAndNamedUnlessCancelled() throws Exception {
        // The temporary directory serves as s3.local.root; uploads are expected under
        // applications-files/<LocationID>/camera_uploads inside it, which is shop1 here.
        File s3 = Files.createTempDirectory("s3").toFile();
        System.setProperty("s3.local.root", s3.getPath());
        MainActivity activity = JobApp.start("<ScopeItem ScopeName=\"cam\" t=\"mobile.TakePictureManager\" LocationID=\"shop1\">"
                + note("OnGetPicture", "picture", null) + "</ScopeItem>"
                + op("take", "mobile.TakePictureOperation", "Operation=\"takeAPicture\" TakePictureManagerName=\"cam\""));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Without a resolve entry for ACTION_IMAGE_CAPTURE, no activity would answer the capture
        // intent that "take" starts.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File uploads = new File(s3, "applications-files/shop1/camera_uploads");

        run("take");
        // A cancelled capture must note no picture and must not create the uploads directory.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(noted("picture"));
        assertFalse(uploads.exists());

        run("take");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Writes three bytes to the EXTRA_OUTPUT file, as a camera app would, before answering
        // RESULT_OK.
        Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        String name = noted("picture");
        // The upload finishes asynchronously, so the loop polls up to 100 times at 20 ms each
        // (about two seconds), idling the main looper so posted callbacks can run.
        for (int i = 0; i < 100 && !new File(uploads, name + ".jpeg").exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The noted name is the file's base name, and a length of 3 matches the bytes written.
        assertEquals(3, new File(uploads, name + ".jpeg").length());
    }

    @Test
    public void scannedQrCodeReachesOnGetScan() throws Exception {
        MainActivity activity = JobApp.start("<ScopeItem ScopeName=\"scanner\" t=\"mobile.ScanManager\" Title=\"Scan\">"
                + note("OnGetScan", "scanned", null) + "</ScopeItem>"
                + op("scan", "mobile.ScanOperation", "Operation=\"decode\" ScanManagerName=\"scanner\""));
        // Registers one camera, id 0, with the shadow so the scan dialog has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        run("scan");
        // The scan dialog is found by the tag "dialog", and the preview is the first child of its
        // root view.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        CameraPreview preview = (CameraPreview) ((ViewGroup) dialog.getView()).getChildAt(0);
        // The window gives the preview its surface, and the camera starts.
        SurfaceHolder holder = preview.getHolder();
        Surface surface = new Surface(new SurfaceTexture(false));
        // This proxy returns a real Surface from getSurface and forwards every other call to the
        // preview's own holder; it replaces the private "holder" field and is passed to
        // surfaceChanged.
        SurfaceHolder ready = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (p, m, args) -> m.getName().equals("getSurface") ? surface : m.invoke(holder, args));
        ReflectionHelpers.setField(preview, "holder", ready);
        preview.surfaceChanged(ready, 0, 640, 480);

        Camera camera = ReflectionHelpers.getField(dialog, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Sized as a YUV 4:2:0 frame: width*height luma bytes plus half as many chroma bytes, e.g.
        // 640x480 gives 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // An all-zero frame holds no code, so nothing is noted; the clone keeps the later edits of
        // frame out of the buffer already passed.
        shadowOf(camera).invokePreviewCallback(frame.clone());
        assertNull(noted("scanned"));
        // Sets the luma plane to white, then draws each dark QR module as 0 at x+200, y+100;
        // module (0,0) lands at index 100*width+200, so the preview must be at least 400 by 300.
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("TABLE-7", BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (code.get(x, y))
                    frame[(y + 100) * size.width + x + 200] = 0;
        // A decoded frame must reach OnGetScan with the text and close the dialog, so isAdded is
        // false afterwards.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TABLE-7", noted("scanned"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void deviceValuesNeedNoPhonePermission() {
        MainActivity activity = JobApp.start("<ScopeItem ScopeName=\"device\" t=\"crux.Actions\">"
                + "<Action t=\"crux.SetVar\" Name=\"{out}uid\"><Value t=\"mobile.DeviceUID\"/></Action>"
                + "<Action t=\"crux.SetVar\" Name=\"{out}info\"><Value t=\"mobile.DeviceInfo\"/></Action></ScopeItem>");
        // With phone state permission denied, DeviceUID must still come from ANDROID_ID and
        // DeviceInfo from MODEL, DEVICE and MANUFACTURER joined by spaces.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertNull(run("device"));
        assertEquals("9774d56d682e549c", noted("uid"));
        assertEquals(android.os.Build.MODEL + " " + android.os.Build.DEVICE + " " + android.os.Build.MANUFACTURER, noted("info"));
    }
}
