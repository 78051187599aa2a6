// Stand-in for the Facebook SDK's FacebookSdk: nothing to set up; tells the SDK's request codes from others.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** The request codes of the SDK's own activities start at the SDK's default offset. */
    private static final int REQUEST_CODE_OFFSET = 0xface;

    public static void sdkInitialize(Context context) {
    }

    public static int getCallbackRequestCodeOffset() {
        return REQUEST_CODE_OFFSET;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_OFFSET && requestCode < REQUEST_CODE_OFFSET + 100;
    }
}
