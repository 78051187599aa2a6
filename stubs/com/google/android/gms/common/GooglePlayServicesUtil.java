// Stand-in for Play services' GooglePlayServicesUtil: available when the Play services app is installed; nothing to repair, so no dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {

    /** SUCCESS when the Play services app is installed, else SERVICE_MISSING (1). */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always null here, unlike Play services for resolvable errors.
        return null;
    }
}
