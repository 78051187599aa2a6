package com.cyrevik.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a scan of BeaconService from the scan alarm and after the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BeaconService.class);
        // The same scan action serves both the boot broadcast and the scan alarm.
        service.setAction("com.cyrevik.androidsdk.SCAN");
        context.startService(service);
    }
}
