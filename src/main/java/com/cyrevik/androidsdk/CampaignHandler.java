/*
 * Turns campaign rules into actions and notifications, and leaves it to subclasses to decide what
 * happens on display or ignore. dispatch walks the rules of a BeaconCampaignIndex, keeps those
 * CampaignGuard accepts for the current ContextProvider, and passes each of their actions to a
 * Callback. handleCampaign asks the BeaconLimiter for an event type and shows the action items
 * through buildMessageJson. That method records the display, broadcasts it in-process, posts a
 * notification and builds a report, after which onDisplay or onIgnored is called.
 */
package com.cyrevik.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction.ActionItem;
import com.cyrevik.androidsdk.net.BeaconLimiter;
import com.cyrevik.androidsdk.net.CampaignGuard;

import java.util.Map;

import org.json.JSONObject;

public abstract class CampaignHandler {
    private ContextProvider contextProvider;
    private BeaconLimiter beaconLimiter = new BeaconLimiter();

    public interface Callback {
        void onAction(CampaignHandler campaignHandler, BeaconRegion beaconRegion, CampaignAction campaignAction, BeaconEventReporter beaconEventReporter);
    }

    public abstract void onDisplay(BeaconRegion beaconRegion, ActionItem[] actionItemArr);

    public abstract void onIgnored(BeaconRegion beaconRegion);

    public abstract boolean shouldDisplay();

    /**
     * Null or empty values are left out of the intent, and LocalBroadcastManager delivers it only
     * to receivers registered in this process.
     */
    private static void broadcastCampaign(Context context, String id, Map<String, String> pairs) {
        Intent intent = new Intent("CampaignNotification");
        intent.putExtra("CampaignID", id);
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            if (!TextUtils.isEmpty(pair.getValue())) {
                intent.putExtra(pair.getKey(), pair.getValue());
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Records the display with CampaignGuard before anything is shown. It then reports the screen
     * state at the time the notification was posted, together with the notification id.
     */
    private JSONObject buildMessageJson(Context context, BeaconRegion region, ActionItem action) {
        CampaignGuard.recordDisplay(context, region);
        broadcastCampaign(context, region.id, action.data);
        String notificationId = NotificationHelper.showNotification(context, region, action);
        PowerManager pm = (PowerManager) context.getSystemService("power");
        boolean screenOn = pm.isScreenOn();
        JSONObject obj = BeaconEventReporter.buildNotificationJson(region.id, screenOn, notificationId);
        return obj;
    }

    protected JSONObject handleSingle(Context context, BeaconRegion region, ActionItem action) {
        JSONObject json = buildMessageJson(context, region, action);
        return json;
    }

    /**
     * Event type comes from beaconLimiter: 2 always calls onDisplay, 1 calls it only if
     * shouldDisplay(), and 3 calls onIgnored and returns early. Any other value does neither.
     */
    protected JSONObject handleCampaign(Context context, BeaconRegion region, ActionItem[] actions, boolean reportToServer) {
        JSONObject json = null;
        int eventType = this.beaconLimiter.evaluate(region, reportToServer);
        // This display path does not depend on eventType, so the notification is posted even when
        // the limiter's result leads to onIgnored. The loop stops at the first item that yields a
        // report.
        if (actions != null && CampaignGuard.canDisplay(context, region)) {
            for (ActionItem action : actions) {
                json = handleSingle(context, region, action);
                if (json != null) {
                    break;
                }
            }
        }
        boolean notifyListener = 2 == eventType;
        boolean display = false;
        if (notifyListener) {
            display = true;
        } else if (3 == eventType) {
            onIgnored(region);
            return json;
        } else if (1 == eventType) {
            display = true & shouldDisplay();
        }
        if (display) {
            onDisplay(region, actions);
        }
        return json;
    }

    public void setContextProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Returns false only when there is no index or it has no rules; a true result does not mean
     * any action ran.
     */
    public boolean dispatch(Callback actionHandler, BeaconCampaignIndex campaignIndex, BeaconEventReporter reporter) {
        if (campaignIndex == null || campaignIndex.getRules() == null) {
            return false;
        }
        for (BeaconRegion rule : campaignIndex.getRules()) {
            if (CampaignGuard.matchesProvider(rule, this.contextProvider) && rule.actions.length != 0) {
                for (CampaignAction campaignAction : rule.actions) {
                    actionHandler.onAction(this, rule, campaignAction, reporter);
                }
            }
        }
        return true;
    }

    public void clearSeen() {
        this.beaconLimiter.clear();
    }
}
