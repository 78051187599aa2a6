// Stand-in for the Facebook SDK's AppEventsLogger: app-activation analytics that can't be sent here.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void activateApp(Context context, String applicationId) {
    }
}
