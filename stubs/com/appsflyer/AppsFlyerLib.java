// Stand-in for AppsFlyer's AppsFlyerLib (an ad-attribution service that can't be reached here): it keeps the key and sends nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static String appsFlyerKey;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void sendTracking(Context context) {
    }
}
