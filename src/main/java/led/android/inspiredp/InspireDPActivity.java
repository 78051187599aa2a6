/*
 * Concrete activity that takes on all ComoAppActivity behavior and is the target of push
 * notifications.
 */
package led.android.inspiredp;

import led.android.comoapp.ComoAppActivity;

public class InspireDPActivity extends ComoAppActivity {
}
