package led.template.debug;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.UploadTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.android.MainApplication;
import ledata.core.FilePaths;
import led.logging.AppLogger;
import led.preferences.AppPreferences;

/**
 * Singleton class to manage log records
 */
public class LogManager {
    private static final String TAG = LogManager.class.getSimpleName();
    private static final Object lock = new Object();

    private File logDirectory;
    private File logFile;
    /**
     * Created and started once, under the lock, in getInstance().
     */
    private static LogManager instance;
    /**
     * Gates writeLog(); recalculated by updatePendingFlag() from the saved preferences.
     */
    private boolean hasPendingLogs;
    /**
     * Set when an upload starts; cleared only after the database record is written, so a failed
     * upload blocks later uploads in this process.
     */
    private boolean uploading;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAuth auth;

    /**
     * The first call also runs startLogging(), which may start an upload.
     */
    public static LogManager getInstance () {
        if ( instance == null ) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LogManager();
                    instance.startLogging();
                }
            }
        }

        return instance;
    }

    /**
     * Set the information pertaining to this users location and the key that
     * identifies the user
     *
     * @param locationId the id that identifies the users location
     * @param userKey the id that identifies the user
     */
    private void setUserInfo(String locationId, String userKey) {
        setLocationId(locationId);
        setUserKey(userKey);
    }

    private void initAuth() {
        if(auth == null) {
            //Initialize Firebase Auth
            auth = FirebaseAuth.getInstance();
        }

        if(authStateListener == null) {
            authStateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        // User is signed in
                        Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                    } else {
                        // User is signed out
                        Log.d(TAG, "onAuthStateChanged:signed_out");
                    }
                }
            };
        }

        // With no signed-in user, it calls the auth method whose result is ignored by the empty
        // handler.
        if( auth.getCurrentUser() == null ) { // if no user signed in
            FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {

                }
            });
        }
    }

    /**
     * Writes nothing unless logging is pending and external storage is mounted. Each call opens
     * the file, appends one timestamped line and closes it.
     */
    public void writeLog(String tag, String log) {
        if(! hasPendingLogs) {
            return;
        }

        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }

        getLogFile();

        try {
            BufferedWriter bf = new BufferedWriter(new FileWriter(logFile,true));
            // A newline is added only if the text has none, so text with an inner newline but no
            // trailing one gets no end-of-line.
            if(!log.contains("\n")) {
                log += "\n";
            }

            bf.write(Lifecycle.currentTimestamp() + " " + tag + " " + log);
            bf.flush();
            bf.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the information pertaining to this users location and the key that
     * identifies the user and a boolean that represents whether location logs
     * are enabled
     *
     * @param locationId the id that identifies the users location
     * @param userKey the id that identifies the user
     * @param isEnabled true if location logs are enabled
     */
    public void setUserInfoAndLocationLogs(String locationId, String userKey, boolean isEnabled) {
        setUserInfo(locationId, userKey);
        setLocationLogsEnabled(isEnabled);
        updatePendingFlag();
    }

    /**
     * Declare whether the user is now enabled to upload location logs
     *
     * @param enabled true if user is enabled to create location logs
     */
    public void setLocationLogsEnabled(boolean enabled) {
        AppPreferences.getInstance(MainApplication.getAppContext()).setLocLogEnabled(enabled);
    }

    public void startAuthListening() {
        initAuth();

    }


    public void setUserKey(String userKey) {
        if (userKey != null) {
            if (!userKey.isEmpty()) {
                if (!userKey.equals("UNKNOWN_USER_KEY")) {
                }
            }
        }
        AppPreferences.getInstance(MainApplication.getAppContext()).setUserKey(userKey);
    }

    public void setUserInfoAndUpload (String locationId, String userKey) {
        setLocationId(locationId);
        setUserKey(userKey);
        uploadLogFile();
    }

    public void setLoginFailureCount(int count){
        Log.d(TAG,  TAG + " getCountLastLoadSuccessFailed " + AppPreferences.getInstance(MainApplication.getAppContext()).getLastLoadCount());
        Log.d(TAG,  TAG + " setCountLastLoadSuccessFailed " + count);
        AppPreferences.getInstance(MainApplication.getAppContext()).setLastLoadCount(count);
    }

    public void setLocationId(String locationId) {

        if (locationId != null) {
            if (!locationId.isEmpty()) {
                AppPreferences.getInstance(MainApplication.getAppContext()).setLocationId(locationId);
            }
        }

    }

    public void setHasUserInfo(boolean enabled) {
        AppPreferences.getInstance(MainApplication.getAppContext()).setFirstLaunchApp(enabled);
    }

    /**
     * Declare whether the user is now enabled to upload user logs
     *
     * @param enabled true if user is enabled to create user logs
     */
    public void setUserLogsEnabled(boolean enabled) {
        AppPreferences.getInstance(MainApplication.getAppContext()).setUserLogEnabled(enabled);
    }


    /**
     * Set to true if the device could not upload the log file to online storage
     *
     * @param enabled true if the device could not upload the log file to online storage
     */
    public void setUploadPending(boolean enabled) {
        AppPreferences.getInstance(MainApplication.getAppContext()).setUploadLogFileFailed(enabled);
    }


    /**
     * Set the information pertaining to this users location and the key that
     * identifies the user and a boolean that represents whether the user is
     * enabled to create user logs
     *
     * @param locationId the id that identifies the users location
     * @param userKey the id that identifies the user
     * @param isEnabled true if user is enabled to create user logs
     */
    public void setUserInfoAndUserLogs(String locationId, String userKey, boolean isEnabled) {
        setUserInfo(locationId, userKey);
        setUserLogsEnabled(isEnabled);
        updatePendingFlag();
    }


    public boolean isLocationLogsEnabled() {
        return AppPreferences.getInstance(MainApplication.getAppContext()).isLocLogEnabled();
    }

    public boolean isUserLogsEnabled() {
        return AppPreferences.getInstance(MainApplication.getAppContext()).isUserLogEnabled();
    }

    public int getLoginFailureCount(){
        Log.d(TAG,  TAG + " getCountLastLoadSuccessFailed " + AppPreferences.getInstance(MainApplication.getAppContext()).getLastLoadCount());
        return AppPreferences.getInstance(MainApplication.getAppContext()).getLastLoadCount();
    }

    /**
     * Return true if the device could not upload the log file to online storage
     *
     * @return true if the device could not upload the log file to online storage
     */
    public boolean isUploadPending() {
        return AppPreferences.getInstance(MainApplication.getAppContext()).isUploadLogFileFailed();
    }

    /**
     * Return the location id that identifies the users location
     *
     * @return the location id that identifies the users location
     */
    public String getLocationId() {
        return AppPreferences.getInstance(MainApplication.getAppContext()).getLocationId();
    }

    /**
     * Return the key that uniquely identifies the user
     *
     * @return the key that uniquely identifies the user
     */
    public String getUserKey() {

        return AppPreferences.getInstance(MainApplication.getAppContext()).getUserKey();
    }

    public boolean hasUserInfo() {
        return AppPreferences.getInstance(MainApplication.getAppContext()).isFirstLaunchApp();
    }

    public void onResume() {
        auth.addAuthStateListener(authStateListener);
        checkIfUploadLog();
    }

    private void checkIfUploadLog() {
        Log.d(TAG,  "LogManager checkIfUploadLog fromOnResume");
        if(uploading) {
            return;
        }

        // Threshold in KB; 1024 bytes count as 1 KB, so a file becomes due above 307,200 bytes.
        long limitSize = 300; //limit size of 300 Kb

        // The first call only resolves the file; the size is checked from the next call on.
        if (logFile == null) {
            logFile = getLogFile();
        }else{
            long fileSizeInKB = logFile.length() / 1024;
            if (fileSizeInKB > limitSize){
                Log.d(TAG,  "LogManager start upload file len in kb: " + logFile.length() / 1024);
                uploadLogFile();
            }
        }
    }

    /**
     * On first use it only sets the first-launch flag. After that the stored count stays between 0
     * and 3, and reaching 3 starts an upload instead of counting further.
     */
    public void recordLoadFailure(String locationId, String userKey, boolean lastLoadSuccessful) {

        if (!hasUserInfo()) {
            setHasUserInfo(true);
        }else {
            setUserInfo(locationId, userKey);


            int defaultFailCount = 3;
            int currentCount = getLoginFailureCount();

            if (lastLoadSuccessful) {
                // A successful load raises the count only when it is already 1 or 2, so a count of
                // 0 stays at 0.
                if (currentCount > 0 && currentCount < defaultFailCount) {
                    currentCount++;
                    int min = Math.min(defaultFailCount, currentCount);
                    setLoginFailureCount(min);
                } else if (currentCount >= defaultFailCount) {
                    uploadLogFile();
                }
            } else {
                if (currentCount == defaultFailCount) {
                    uploadLogFile();
                } else {
                    currentCount++;
                    int min = Math.min(defaultFailCount, currentCount);
                    setLoginFailureCount(min);
                }
            }
            updatePendingFlag();
        }
    }

    public void onPause() {
        if (authStateListener != null) {
            auth.removeAuthStateListener(authStateListener);
        }
    }

    public void onStop() {
    }

    public void startLogging() {
        initAuth();
        updatePendingFlag();

        // Three recorded failures, or an earlier upload that failed, start an upload at launch.
        if (getLoginFailureCount() >= 3 || isUploadPending()) {
            uploadLogFile();
        }
    }

    /**
     * Updates the 'hasPendingLogs' boolean flag to see if there are any logs that
     * need to be uploaded
     */
    public void updatePendingFlag() {
        // Logging is pending while either switch is on or any failure is counted.
        hasPendingLogs = isLocationLogsEnabled() || isUserLogsEnabled() || (getLoginFailureCount() > 0);
    }
    /**
     * Upload the device's saved logs to online storage
     */
    public void uploadLogFile() {
        // Only one upload runs at a time.
        if(! uploading) {
            uploading = true;
            uploadLogFileToStorage();
        }
    }

    public void uploadLogFileToStorage() {
        if (logFile == null) {
            logFile = getLogFile();
        }

        if (logFile == null || !logFile.exists()) {
            AppLogger.getInstance().warn(TAG, "LogManager - putLogFileInStorage file does not exist");
        }else {
            AppLogger.getInstance().warn(TAG, "LogManager - putLogFileInStorage");

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("text/plain")
                    .build();

            //Upload file
            Log.d(TAG, "LogManager UPLOAD getUserKey " + getUserKey() + " getLocationId: " + getLocationId() );
            final String userKey = getUserKey();
            final  String locationId = getLocationId();
            // Object name is location, user key and a timestamp joined by underscores, with
            // ".log".
            FirebaseStorage.getInstance().getReference().child(locationId + "_" + userKey + "_" + Lifecycle.fileTimestamp() + ".log")
                    .putFile(Uri.fromFile(logFile), metadata)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            setUploadPending(true);
                            AppLogger.getInstance().error(TAG, "LogManager - Log file failed uploading ");
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                            String dateInString = Lifecycle.formatDate(taskSnapshot.getMetadata().getCreationTimeMillis(), "yyyy-MM-dd kk:mm:ss:SSS");

                            Log.d(TAG, "LogManager DATABASE getUserKey " + userKey );
                            FirebaseDatabase.getInstance().getReference()
                                    .child("logs")
                                    .child(locationId)
                                    .child(userKey)
                                    .child(dateInString)
                                    .setValue(new LogRecord(taskSnapshot.getDownloadUrl().toString(), "tbd"))
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            // Only after the database write succeeds does it
                                            // delete the local file, reset the count and clear
                                            // uploading. On database failure, uploading stays
                                            // true.
                                            if (task.isSuccessful()) {
                                                AppLogger.getInstance().debug(TAG, "LogManager - Log file deleted succesfully: " + logFile.delete());
                                                setUploadPending(false);
                                                setLoginFailureCount(0);
                                                updatePendingFlag();
                                                uploading = false;

                                            } else {
                                                setUploadPending(true);
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    public File getLogFile() {
        if(logDirectory == null || !logDirectory.exists()) {
            File directory = new File(FilePaths.getInstance().buildPath("APP_CACHE/logging/", false));
            if(!directory.exists())
                directory.mkdirs();
        }

        // The file is created once and then reused until the instance ends.
        if (logFile == null ) {  {
            createLogFile();
        }
        }

        return logFile;
    }

    private void createLogFile() {
        logFile = new File(FilePaths.getInstance().buildPath("APP_CACHE/logging/", false) + "log.txt");
        if(! logFile.exists()) {
            try {
                logFile.createNewFile();
                Log.d(TAG,  "LogManager - file not exist create new one" );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
