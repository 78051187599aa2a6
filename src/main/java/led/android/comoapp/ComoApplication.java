/*
 * Sets PushReceiver's notification title, icon and target activity (InspireDPActivity) before the
 * base application's onCreate runs.
 */
package led.android.comoapp;

import app.android.MainApplication;
import app.android.PushReceiver;
import led.android.inspiredp.R;

public class ComoApplication extends MainApplication {
	 
	@Override 
    public void onCreate() { 
		PushReceiver.setPushTitle(getString(R.string.display_name));
		PushReceiver.setPushIcon(R.drawable.ic_launcher);
		PushReceiver.setTargetActivity(led.android.inspiredp.InspireDPActivity.class);
        super.onCreate();
    }
}
