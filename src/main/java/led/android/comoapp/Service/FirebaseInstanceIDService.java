/*
 * Receives Firebase token refreshes. A non-null, non-empty token is stored in AppPreferences,
 * where ComoAppActivity's repair task reads it, and is then passed to
 * MainActivity.refreshPushToken; a null or empty token is ignored.
 */
package led.android.comoapp.Service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import app.android.MainActivity;
import app.android.MainApplication;
import led.logging.AppLogger;
import led.preferences.AppPreferences;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLogger.getInstance().debug("FirebaseIDService", "aaa Refreshed token: " + refreshedToken);
        if (refreshedToken != null && !refreshedToken.isEmpty()) {
            AppPreferences.getInstance(MainApplication.getAppContext()).setFcmToken(refreshedToken);
            saveToken(refreshedToken);
        }
    }

    /**
     * Hands the token to MainActivity only after it is already saved in preferences.
     */
    private void saveToken(String refreshedToken) {
        MainActivity.refreshPushToken(refreshedToken);
    }

}
