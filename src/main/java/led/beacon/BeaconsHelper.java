/*
 * Starts the beacon SDK from cached settings and logs beacon region intents. loadBeaconSettings
 * reads APP_CACHE/beaconSettings.json into BeaconSettings. startIfEnabled checks the SDK token and
 * provider and then calls startBeaconService. That method stores the common external id in the
 * singleton and starts BeaconService with the token and that id as custom ID 1. handleBeaconIntent
 * wraps the intent extras in a BeaconEvent and logs enter, update and exit actions; any other
 * action does nothing.
 */
package led.beacon;

import android.content.Context;
import android.content.Intent;

import com.cyrevik.androidsdk.BeaconService;
import com.cyrevik.androidsdk.ServiceConfig;

import java.io.IOException;

import ledata.core.FilePaths;
import led.logging.AppLogger;
import led.util.StringSplitter;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconsHelper {

    /**
     * Created on the first getInstance call and kept for the rest of the process; getInstance uses
     * no locking.
     */
    private static BeaconsHelper instance;
    /**
     * Kept across calls: when startBeaconService gets null settings, the id from an earlier call
     * is still used.
     */
    private String commonExtId;

    private BeaconsHelper() {
    }

    public static BeaconsHelper getInstance() {
        if (instance == null) {
            instance = new BeaconsHelper();
        }
        return instance;
    }

    public static void handleBeaconIntent(Context context, Intent beaconIntent) {

        // Missing int extras default to 0 and missing strings to null; the event is built, and
        // then only the action is logged.
        BeaconEvent beaconEvent = new BeaconEvent(beaconIntent.getStringExtra("proximity"),
                beaconIntent.getStringExtra("BeaconID"),
                beaconIntent.getIntExtra("minor", 0),
                beaconIntent.getIntExtra("major", 0),
                beaconIntent.getStringExtra("uuid"),
                beaconIntent.getIntExtra("rssi",0));

        switch (beaconIntent.getAction()) {
            case "BeaconServiceRegionEnter":
                AppLogger.getInstance().debug("BeaconsHelper", "aaa REGION ENTER " + beaconIntent.getExtras().toString());
                break;
            case "BeaconServiceRegionUpdate":
                AppLogger.getInstance().debug("BeaconsHelper", "aaa REGION UPDATE " + beaconIntent.getExtras().toString());
                break;
            case "BeaconServiceRegionExit":
                AppLogger.getInstance().debug("BeaconsHelper", "aaa REGION EXIT " + beaconIntent.getExtras().toString());
                break;
        }
    }

    public static BeaconSettings loadBeaconSettings() {
        BeaconSettings beaconSettings = null;
        String beaconFileRelativePath = "APP_CACHE/beaconSettings.json";
        String fullPathToFile = FilePaths.getInstance().buildPath(beaconFileRelativePath, false);
        String beaconSettingsStr;
        try {
            beaconSettingsStr = StringSplitter.readFile(fullPathToFile);
            AppLogger.getInstance().debug("BeaconsHelper", "aaa1 beaconSettingsStr " + beaconSettingsStr);
            // An empty file yields null, as do the parse and read failures caught below.
            if (beaconSettingsStr == null || beaconSettingsStr.isEmpty())
                return beaconSettings;
            JSONObject beaconSettingsJson = new JSONObject(beaconSettingsStr);
            beaconSettings = new BeaconSettings(beaconSettingsJson);
            AppLogger.getInstance().debug("BeaconsHelper", "beaconSettings " + beaconSettings);
        } catch (JSONException e) {
            AppLogger.getInstance().logError("BeaconsHelper", "failed to load beacons settings", e);
        } catch (IOException e) {
            AppLogger.getInstance().logError("BeaconsHelper", "failed to load beacons settings", e);
        }
        return beaconSettings;
    }

    public void startIfEnabled(Context context) {
        final BeaconSettings beaconSettings = loadBeaconSettings();
        // Starts only when a non-empty SDK token exists and the provider is exactly
        // "cyreVik", matched with case.
        if (beaconSettings == null || beaconSettings.getBeaconSdkToken().isEmpty() || !beaconSettings.getBeaconProvider().equals("cyreVik")) {
            return;
        }
        String tokenCyreVik = beaconSettings.getBeaconSdkToken();
        startBeaconService(context, beaconSettings, tokenCyreVik);
    }

    public void startBeaconService(Context context, BeaconSettings beaconSettings,  String tokenCyreVik){
        // First of all load the custom id and start the rest of beacon service setup
        if(beaconSettings != null) {
            try {
                commonExtId = beaconSettings.getCommonExtId();
                AppLogger.getInstance().debug("BeaconsHelper", "aaa getCommonExtID " + commonExtId);
            } catch (Exception ex) {
                AppLogger.getInstance().logError("BeaconsHelper", "failed to setup beacons", ex);
            }
        }

        AppLogger.getInstance().debug("BeaconsHelper", "aaa tokenCyreVik " + tokenCyreVik);

        // Only a null id is rejected, so an empty CommonExtID from the file still starts the SDK
        // with an empty custom ID.
        if (tokenCyreVik == null || tokenCyreVik.isEmpty() || commonExtId == null){
            return;
        }

        ServiceConfig beaconServiceConfig = new ServiceConfig();

        beaconServiceConfig.setCustomID1(commonExtId);
        // The SDK receives the token argument, not the token held in the settings object.
        BeaconService.startSdk(context, tokenCyreVik, beaconServiceConfig);
    }
}
