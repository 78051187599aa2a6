/*
 * Customizes the app's main activity. Before the base onCreate runs, it sets the push token seed,
 * the three compiled start files, optional AppsFlyer tracking and the beacon API token. On each
 * resume it reads the Firebase token and saves a non-empty one to AppPreferences. If the token is
 * missing or shorter than 152 characters, it schedules a repeating task that deletes the Firebase
 * instance ID to force a new token. That task stops once the token stored in AppPreferences, which
 * FirebaseInstanceIDService writes on refresh, is exactly 152 characters long, or after four
 * deletions; onPause cancels it.
 */
package led.android.comoapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import app.android.MainActivity;
import app.android.MainApplication;
import led.android.inspiredp.R;
import led.logging.AppLogger;
import led.preferences.AppPreferences;

public class ComoAppActivity extends MainActivity {

    TimerTask tokenFixTask = null;
    Timer tokenFixTimer = null;
    /**
     * Static, so the attempt count carries over across resumes and activity instances in the same
     * process; it is read and changed only inside the class-locked block below.
     */
    private static int fbTokenAttempts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class sees this value when its own onCreate runs,
        // as it does the start files set next.
        pushToken = getString(R.string.app_name);

        setStartArgs("client_xmls_code_Client_AppCore.led",
                     "led/Compiled/client_xmls_code_common_AppPTBEs.led",
                     "led/Compiled/client_xmls_coreXmls_Common_CruxPTBEs.led");

        try {
            String client_key = getString(R.string.appsflyer_client_key);
            // Tracking starts only for a real key: an empty resource or the literal placeholder
            // text skips it, and any exception is logged as a warning so activity creation goes
            // on.
            if (!TextUtils.isEmpty(client_key) && !"AppsFlyerClientKey".equals(client_key)) {
                com.appsflyer.AppsFlyerLib.setAppsFlyerKey(client_key);
                com.appsflyer.AppsFlyerLib.sendTracking(getApplicationContext());
            }
        } catch (Exception ex) {
            AppLogger.getInstance().warn("ComoAppActivity", "failed to set up AppsFlyer", ex);
        }

        AppPreferences.getInstance(this).setCyreVikToken(getString(R.string.beacon_inside_api_token));

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        //cancel any running timer in case it won't fix the token
        if (tokenFixTask != null)
            tokenFixTask.cancel();
        if (tokenFixTimer != null)
            tokenFixTimer.cancel();

        super.onPause();
    }

    @Override
    protected void onResume() {
        String fbTOKEN = FirebaseInstanceId.getInstance().getToken();

        AppLogger.getInstance().debug("ComoAppActivity", "onResume() called fbTOKEN:: " + fbTOKEN);

        String instanceId = FirebaseInstanceId.getInstance().getId();
        AppLogger.getInstance().debug("ComoAppActivity", "onResume() called fbTOKEN FBID:: " + instanceId);

        // Repair is needed when the token is null, empty or shorter than 152 characters; a token
        // of 152 characters or more is accepted here.
        if (fbTOKEN == null || (fbTOKEN != null && fbTOKEN.isEmpty()) ||
                (fbTOKEN != null && !fbTOKEN.isEmpty() && fbTOKEN.length() < 152)){
            AppLogger.getInstance().debug("ComoAppActivity", "onResume()  fbTOKEN need to fix roken");
            tokenFixTask = new TimerTask() {
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String token = AppPreferences.getInstance(MainApplication.getAppContext()).getFcmToken();
                            AppLogger.getInstance().debug("ComoAppActivity", "fbTOKEN fbCounter::" + fbTokenAttempts);

                            // Each timer tick starts its own thread, so the class lock keeps two
                            // ticks from reading and raising the counter at the same time.
                            synchronized (ComoAppActivity.class) {
                            // Trace with no good token: ticks at 3, 6, 9 and 12 seconds raise the
                            // counter to 4, and the tick at 15 seconds cancels the task.
                            if (fbTokenAttempts == 4) {
                                AppLogger.getInstance().debug("ComoAppActivity", "onResume() fbTOKEN 4 tries are over");
                                tokenFixTask.cancel();
                            }else if (token != null && !token.isEmpty() && token.length() == 152) {
                                AppLogger.getInstance().debug("ComoAppActivity", "onResume() fbTOKEN no need to fix");
                                tokenFixTask.cancel();
                            }else{
                                fbTokenAttempts ++;
                                try {
                                    AppLogger.getInstance().debug("ComoAppActivity", "onResume() called trying to delete fbTOKEN");
                                    // Deleting the instance ID makes Firebase issue a new token,
                                    // which arrives through onTokenRefresh; a failed delete still
                                    // counts as an attempt.
                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                    AppLogger.getInstance().debug("ComoAppActivity", "onResume() called new token in THREAD to trigger RefreshToken fbTOKEN:: " + FirebaseInstanceId.getInstance().getToken());
                                } catch (IOException e) {
                                    AppLogger.getInstance().debug("ComoAppActivity", "onResume() called trying to delete FAILED fbTOKEN:: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            }
                        }
                    }).start();
                }
            };

            tokenFixTimer = new Timer();
            // The first run comes after 3 seconds, then one every 3 seconds until the task is
            // cancelled here or in onPause.
            tokenFixTimer.scheduleAtFixedRate(tokenFixTask, 3000, 3000);
        }

        Log.d("ComoAppActivity", "onResume() called new token fbTOKEN:: " + fbTOKEN);

        // Only a non-empty token is stored, so a token saved earlier is kept while Firebase has
        // none yet.
        if (fbTOKEN != null && !fbTOKEN.isEmpty())
            AppPreferences.getInstance(MainApplication.getAppContext()).setFcmToken(fbTOKEN);

        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        super.onResume();
    }

}
