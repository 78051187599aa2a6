/*
 * Keeps one process-wide wrapper around the app's default SharedPreferences and exposes typed
 * getters and setters for a fixed set of keys: a first-launch flag, location id, last load count,
 * user key, two logging switches, an upload-failure flag and two tokens. Each setter writes a
 * single key with apply, which updates the in-memory values at once and persists them in the
 * background. Getters return fixed fallbacks when a key was never written.
 */
package led.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    private static final String TAG = AppPreferences.class.getSimpleName();

    private static AppPreferences instance = null;
    private SharedPreferences prefs = null;


    /**
     * Only the context passed to the first getInstance call is used; later contexts are ignored.
     */
    private AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds the instance on first use; the second check inside the class lock stops a thread that
     * waited on the lock from building another.
     */
    public static AppPreferences getInstance(Context context){
        if(instance == null){
            synchronized (AppPreferences.class){
                if(instance == null){
                    instance = new AppPreferences(context);
                }
            }
        }

        return instance;
    }

    private static final String KEY_FIRST_LAUNCH_ASSETS_FILLED = "key.first.launch.app";
    private static final String KEY_BEACON_INSIDE_TOKEN = "key.beacon.inside.token.";
    private static final String KEY_LOCATION_ID = "key.location.id";
    private static final String KEY_COUNT_LAST_LOAD = "key.count.last.load.success";


    public void setFirstLaunchApp(boolean value) {
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH_ASSETS_FILLED, value).apply();
    }

    public boolean isFirstLaunchApp() {
        // False until setFirstLaunchApp stores a value.
        return prefs.getBoolean(KEY_FIRST_LAUNCH_ASSETS_FILLED, false);
    }

    public void setCyreVikToken(String token) {
        prefs.edit().putString(KEY_BEACON_INSIDE_TOKEN, token).apply();
    }

    public void setLastLoadCount(int lastLoadCount){
        prefs.edit().putInt(KEY_COUNT_LAST_LOAD, lastLoadCount).apply();
    }

    public int getLastLoadCount(){
        // 0 when never written.
        return prefs.getInt(KEY_COUNT_LAST_LOAD, 0);
    }

    public void setLocationId(String locationId) {
        prefs.edit().putString(KEY_LOCATION_ID, locationId).apply();
    }

    public String getLocationId(){
        // The literal UNKNOWN_LOCATION_ID is returned when no id was stored.
        return prefs.getString(KEY_LOCATION_ID, "UNKNOWN_LOCATION_ID");
    }

    private static final String KEY_USER_KEY = "key.user.key";
    private static final String KEY_ENABLE_LOC_LOG = "key.enable.loc.log";
    private static final String KEY_ENABLE_USER_LOG = "key.enable.user.log";
    private static final String KEY_UPLOAD_LOG_FILE_FAILED = "key.upload.log.file.failed";
    private static final String KEY_FCM_TOKEN = "key.fcm.token";

    public void setFcmToken(String token){
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    public String getFcmToken() {
        // Null when no token was stored.
        return prefs.getString(KEY_FCM_TOKEN, null);
    }

    public void setUserKey(String key){
        prefs.edit().putString(KEY_USER_KEY, key).apply();
    }

    public String getUserKey(){
        // The literal UNKNOWN_USER_KEY is returned when no key was stored.
        return prefs.getString(KEY_USER_KEY, "UNKNOWN_USER_KEY");
    }

    public void setLocLogEnabled(boolean value){
        prefs.edit().putBoolean(KEY_ENABLE_LOC_LOG, value).apply();
    }

    public boolean isLocLogEnabled(){
        // Logging switches and the upload-failure flag all default to false.
        return prefs.getBoolean(KEY_ENABLE_LOC_LOG, false);
    }

    public void setUserLogEnabled(boolean value){
        prefs.edit().putBoolean(KEY_ENABLE_USER_LOG, value).apply();
    }

    public boolean isUserLogEnabled(){
        return prefs.getBoolean(KEY_ENABLE_USER_LOG, false);
    }

    public void setUploadLogFileFailed(boolean failed) {
        prefs.edit().putBoolean(KEY_UPLOAD_LOG_FILE_FAILED, failed).apply();
    }

    public boolean isUploadLogFileFailed() {
        return prefs.getBoolean(KEY_UPLOAD_LOG_FILE_FAILED, false);
    }
}
