/*
 * Stores each received message intent on MainActivity and handles it at once when the activity is
 * in the foreground. When the activity is alive but stopped, it flags the message for onRestart.
 */
package app.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import led.logging.AppLogger;

public class MessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.getInstance().debug("MessageReciever", "onRecieve");
        MainActivity.setMessageIntent(intent);
        if (MainActivity.foreground) {
            MainActivity.handleMessageIntent();
        } else if (!MainActivity.destroyed) {
            MainActivity.setPendingMessage(true);
        }
    }
}
