/*
 * Parses the beacon settings JSON read by BeaconsHelper.loadBeaconSettings. With a JSON object,
 * optString turns each missing key into an empty string, so the getters then return non-null
 * values; with null JSON every field stays null. BeaconsHelper starts the SDK only when the SDK
 * token is non-empty and the provider equals "cyreVik".
 */
package led.beacon;

import led.logging.AppLogger;

import org.json.JSONObject;

public class BeaconSettings {

    public static final String TAG = BeaconSettings.class.getSimpleName();

    private String locationId;
    private String token;
    private String commonExtId;
    private String beaconProvider;
    private String beaconSdkToken;

    public BeaconSettings(JSONObject beaconSettingsJson) {
        AppLogger.getInstance().debug(TAG, "aaa beaconSettingsJson: " + beaconSettingsJson);
        if(beaconSettingsJson != null){
            locationId = beaconSettingsJson.optString("LocationId");
            token = beaconSettingsJson.optString("Token");
            commonExtId = beaconSettingsJson.optString("CommonExtID");
            beaconProvider = beaconSettingsJson.optString("BeaconProvider");
            beaconSdkToken = beaconSettingsJson.optString("BeaconSDKToken");
            AppLogger.getInstance().debug(TAG, "aaa mCommonExtID: " + commonExtId);
        }
    }

    public String getCommonExtId() {
        return commonExtId;
    }

    public String getBeaconSdkToken() {
        return beaconSdkToken;
    }

    public String getBeaconProvider() {
        return beaconProvider;
    }

}
