// Stand-in for Fresco's entry point: the image pipeline is not used by the built views; nothing to set up.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

    public static void initialize(Context context) {
    }
}
