// Stand-in for the Facebook SDK's FacebookSdk: a sign-in service that can't be reached here; nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** The request codes of the SDK's own activities start at the SDK's default offset. */
    private static final int REQUEST_CODE_OFFSET = 0xface;

    public static void sdkInitialize(Context context) {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_OFFSET && requestCode < REQUEST_CODE_OFFSET + 100;
    }
}
