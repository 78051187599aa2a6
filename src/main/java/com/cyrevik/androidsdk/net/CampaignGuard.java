package com.cyrevik.androidsdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyrevik.androidsdk.ContextProvider;
import com.cyrevik.androidsdk.expression.ExpressionEvaluator;
import com.cyrevik.androidsdk.expression.ExpressionParser;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion;

import java.util.Collections;
import java.util.Map;

/**
 * Decides whether a campaign may be shown: its context expression must hold for the app's context
 * data, and it is shown once, or again after its display interval (seconds) has passed.
 */
public class CampaignGuard {

    private static SharedPreferences prefs(Context context) {
        // Times are kept in private preferences, so they survive a restart of the process.
        return context.getSharedPreferences("campaign_guard", Context.MODE_PRIVATE);
    }

    public static void recordDisplay(Context context, BeaconRegion region) {
        // Keyed by the rule id, so rules sharing an id share one display time.
        prefs(context).edit().putLong(region.id, System.currentTimeMillis()).apply();
    }

    public static boolean canDisplay(Context context, BeaconRegion region) {
        // 0 means the campaign was never shown, so the first display is always allowed.
        long last = prefs(context).getLong(region.id, 0);
        // With an interval of 0 or less a campaign shows only once. Example: interval 3600 after a
        // display at t ms allows it again from t + 3,600,000 ms.
        return last == 0 || (region.displayInterval > 0 && System.currentTimeMillis() >= last + region.displayInterval * 1000L);
    }

    /**
     * A rule without an expression always matches. Without a provider the expression is
     * evaluated against empty context data.
     */
    public static boolean matchesProvider(BeaconRegion region, ContextProvider provider) {
        if (TextUtils.isEmpty(region.expression)) {
            return true;
        }
        Map<String, ?> data = provider != null ? provider.getContextData() : null;
        // A provider may return null; empty data is used then.
        if (data == null) {
            data = Collections.emptyMap();
        }
        // The expression is parsed afresh on every call.
        ExpressionParser.ParseResult parsed = ExpressionParser.parse(region.expression.getBytes());
        return new ExpressionEvaluator(parsed, data).evaluate();
    }
}
