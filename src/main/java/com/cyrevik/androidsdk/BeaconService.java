/*
 * Runs a started service that loads a stored beacon configuration, scans for Bluetooth LE beacons
 * and turns what it sees into local broadcasts, campaign notifications and analytics events.
 * onStartCommand runs on the main thread and mostly turns intent actions into messages for
 * ScanHandler. ScanHandler's background looper does the loading, network fetching, scanning and
 * region processing in queue order. Each scan runs for 2.5 seconds; stopScanAndReport then
 * dispatches campaign rules, evaluates region enter, exit and update triggers, and may queue the
 * next scan. The beacons map is shared by the LE scan callback, that looper and the main thread,
 * so changes to it are made under its lock. While a configuration is loaded, a half-hourly alarm
 * carrying the SCAN action and a screen-on receiver are registered to request further scans.
 */
package com.cyrevik.androidsdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import com.cyrevik.model.proto.BeaconRegionStore.RegionFilter;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction.ActionItem;
import com.cyrevik.androidsdk.ble.EddystoneParser;
import com.cyrevik.androidsdk.net.BeaconLimiter;
import com.cyrevik.androidsdk.net.NetworkHelper;
import com.cyrevik.androidsdk.net.RssiSmoother;

/**
 * <p>Service class for updating and storing CyreVik configurations, scanning for beacons
 * and generating the right CyreVik broadcasts.</p>
 */
public class BeaconService extends GeofenceService {
    // bluetooth
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Known beacons keyed by identity key; entries persist across scans so smoothing and
     * per-beacon state can build up, and are cleared only on APPSTART or when a config fetch is
     * requested.
     */
    private ArrayMap<String, Beacon> beacons = new ArrayMap<>();
    /**
     * Created only by initBluetooth once the adapter is enabled; while it is null, startScan
     * returns early and stopScanAndReport and shutdownScanner skip the scanner.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    private BluetoothManager bluetoothManager;
    /**
     * Decides for each campaign action whether it fires; a result of 0 suppresses the campaign.
     */
    private BeaconLimiter beaconLimiter = new BeaconLimiter();

    /**
     * Each capability state uses 0 for unavailable, 1 for present but not usable and 2 for ready;
     * all three are passed to trackAppStart.
     */
    private int nfcState = 0;
    private int bluetoothState = 0;
    private int locationState = 0;

    // location manager
    private LocationManager locationManager;

    // scan looper
    private Looper scanLooper;
    /**
     * Handler on the BeaconScanning thread; every scan, config fetch and region pass runs through
     * it, one message at a time.
     */
    private ScanHandler scanHandler;

    /**
     * Follow-up scans still to run after the current one; HIGH_POWER_MODE sets 400, LOW_POWER_MODE
     * sets 1, and each finished scan that queues another uses one.
     */
    private int remainingScans;
    /**
     * Wall-clock start of the latest scan; processRegions treats beacons last seen after it as
     * seen in that scan.
     */
    private long lastScanTime;

    // credentials
    private String token;

    // set on app start, cleared after the next scan
    private boolean startPending;

    // flag to sync pending
    private boolean syncPending;

    // data
    private SimpleArrayMap<String, EddystoneParser.TelemetryFrame> pendingTelemetry = new ArrayMap<>();
    /**
     * Parsed configuration; null until loadState or applyContextData sets it, and startScan
     * refuses to scan without it.
     */
    private BeaconCampaignIndex campaignIndex;
    /**
     * Snapshot of the separate context-data preferences, reloaded with each applied config and
     * served to campaigns when the Application is not a ContextProvider.
     */
    private Map<String, ?> contextData;
    /**
     * Wall-clock time of the last sync attempt; 0 makes shouldSync due on the next scan request.
     */
    private long lastSyncTime;

    // callbacks
    private BroadcastReceiver screenReceiver;
    private ContextProvider app;
    private BeaconEventReporter reporter;

    /**
     * Ignored campaigns are broadcast by id only and displayed ones with their first item's data;
     * shouldDisplay reports startPending, which is true from APPSTART until the end of the next
     * finished scan.
     */
    CampaignHandler campaignHandler = new CampaignHandler() {

        @Override
        public void onIgnored(BeaconRegion r) {
            broadcastNotification(r);
        }

        @Override
        public void onDisplay(BeaconRegion r, ActionItem[] items) {
            broadcastNotificationWithData(r, items);
        }

        @Override
        public boolean shouldDisplay() {
            return startPending;
        }
    };

    /**
     * Runs one campaign action: it looks for an in-range beacon among the action's ids, asks
     * beaconLimiter whether to fire, and queues the event JSON built by handleCampaign.
     */
    CampaignHandler.Callback actionHandler = new CampaignHandler.Callback() {

        @Override
        public void onAction(CampaignHandler handler, BeaconRegion region, CampaignAction action,
                                  BeaconEventReporter reporter) {
            Beacon beacon;
            // Locked because the scan callback may add beacons while this lookup runs.
            synchronized (beacons) {
                beacon = BeaconMatcher.findMatchingBeacon(action.beaconIds, beacons);
            }
            boolean inRange = beacon != null;

            // Evaluated even when no beacon matches, so the limiter also sees out-of-range cases;
            // 0 means skip.
            int strategy = beaconLimiter.evaluate(region, inRange);

            if (strategy != 0) {
                JSONObject data = handler.handleCampaign(getApplicationContext(), region, action.campaign, inRange);
                if (data != null) {

                    // beacon is null here whenever inRange is false.
                    BeaconEventReporter.putBeaconFields(data, beacon);

                    reporter.enqueue(data);
                    reporter.startTaskService(getApplicationContext());
                }
            }
        }
    };

    /**
     * Per-identity-key RSSI history that gives each beacon its proximity.
     */
    private final RssiSmoother rssiSmoother = new RssiSmoother();

    public BeaconService() {
    }

    /**
     * With no URL, opens the app's launcher activity. A URL starting with "http" (https included)
     * opens in WebActivity. Any other scheme goes to ACTION_VIEW for the system to resolve.
     */
    private Intent createLaunchIntent(String url) {
        Intent intent;

        if (TextUtils.isEmpty(url)) {
            PackageManager pm = getPackageManager();
            intent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        } else {
            if (!url.startsWith("http")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", url);
            }
        }

        // Needed because the activity is started from a service context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Application app = getApplication();
        // When the Application implements ContextProvider it supplies campaign context; otherwise
        // campaigns read the contextData snapshot this service loads from preferences.
        if (app instanceof ContextProvider) {
            this.app = (ContextProvider) app;
            campaignHandler.setContextProvider(this.app);
        } else {
            campaignHandler.setContextProvider(new ContextProvider() {

                @Override
                public Map<String, ?> getContextData() {
                    return contextData;
                }
            });
        }

        this.reporter = new BeaconEventReporter(this);
        // Stores the 0/1/2 Bluetooth state; the call also fills bluetoothAdapter and scanCallback
        // through initBluetooth.
        this.bluetoothState = createGeofencePendingIntent();
        this.nfcState = getNfcState();

        // Scans and config fetches run on this background thread, so network calls and 2.5 s scans
        // stay off the main thread.
        final HandlerThread handlerThread = new HandlerThread("BeaconScanning", Process.THREAD_PRIORITY_BACKGROUND);

        handlerThread.start();
        this.scanLooper = handlerThread.getLooper();
        this.scanHandler = new ScanHandler(scanLooper);

        // Queued in onCreate, before onStartCommand can post anything, so loadState runs first on
        // the looper and later START_SCAN or FETCH_CONFIG messages see the stored token and
        // config.
        scanHandler.sendEmptyMessage(SCAN_HANDLER_INIT);

        // Enabled on every create and disabled only by the TERMINATE action.
        setBootReceiverEnabled(true);

        // attempt to create location manager
        if (hasLocationPermission()) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (locationManager != null) {
                // 1 when no location provider is enabled, 2 when at least one is; stays 0 without
                // permission or manager.
                locationState = locationManager.getProviders(true).size() == 0 ? 1 : 2;
            }
        }
    }

    private boolean hasLocationPermission() {
        return checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void setBootReceiverEnabled(boolean b) {
        ComponentName component = new ComponentName(this, BootReceiver.class);
        int action = b ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        getPackageManager().setComponentEnabledSetting(component, action, PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns the Bluetooth state code: 0 without the BLE feature, 1 when initBluetooth fails (API
     * below 18, no manager or adapter, or adapter off), 2 when a scan callback is ready.
     */
    private int createGeofencePendingIntent() {
        PackageManager packageManager = getPackageManager();

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return 0;
        }

        if (!initBluetooth()) {
            return 1;
        }

        return 2;
    }

    @Override
    public void onDestroy() {
        // The scan thread stops any scan and quits its looper when it reaches this message, after
        // messages already queued ahead of it.
        if (scanHandler != null) {
            scanHandler.sendEmptyMessage(SCAN_STOP_LOOPER);
        }

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this sticky service without a pending
        // command, so there is nothing to act on.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // Geofence intents are handled first, independently of the action checks below.
        CampaignHandler.Callback callback = prepareGeofenceCallback(intent);

        if (callback != null) {
            campaignHandler.dispatch(callback, campaignIndex, reporter);
            handleGeofenceIntent(intent, campaignIndex, reporter);
        }

        final String action = intent.getAction();

        // TERMINATE undoes the boot receiver and scan alarm, then stops the service.
        if ("com.cyrevik.androidsdk.TERMINATE".equals(action)) {
            setBootReceiverEnabled(false);
            setScanAlarm(false);

            stopSelf();

            return START_NOT_STICKY;
        } else if ("com.cyrevik.androidapp.VIEW".equals(action)) {
            handleNotificationTap(intent);
            return START_STICKY;
        }

        // No return here, so token extras and scan actions below are still processed after the
        // upload.
        if ("com.cyrevik.androidsdk.SEND_ANALYTICS".equals(action)) {
            reporter.uploadPendingEvents(this);
        }

        final boolean fetchConfigScheduled;

        // APPSTART resets the session: known beacons are dropped, startPending allows display
        // during the next scan, and syncPending makes a sync due once 60 s have passed since the
        // last one.
        if ("com.cyrevik.androidsdk.APPSTART".equals(action)) {
            clearBeacons();
            reporter.trackAppStart(bluetoothState, nfcState, locationState);
            startPending = true;
            syncPending = true;
            fetchConfigScheduled = false;
        } else {
            fetchConfigScheduled = "com.cyrevik.androidsdk.UPDATE".equals(action);
        }

        String token, customId1, customId2;
        boolean configError = false;

        if (intent.hasExtra("token")) {
            token = intent.getStringExtra("token");

            customId1 = intent.getStringExtra("customId1");
            customId2 = intent.getStringExtra("customId2");

            reporter.setCampaignIds(token, customId1, customId2);
            // Saving zeroes lastSyncTime, so the next START_SCAN finds a sync due and fetches
            // config instead of scanning.
            saveCredentials(token, customId1, customId2);

            configError = token != null && !token.equals(this.token);
        }

        // Without a scan handler no scan or fetch can run, so the service only starts the task
        // service and stops.
        if (scanHandler == null) {
            reporter.startTaskService(this);
            stopSelf();

            return START_NOT_STICKY;
        }

        final boolean fetchConfig = configError || fetchConfigScheduled;

        // Known beacons are dropped and the fetch is queued behind any earlier messages on the
        // scan thread.
        if (fetchConfig) {
            clearBeacons();
            scanHandler.sendEmptyMessage(SCAN_HANDLER_FETCH_CONFIG);
        }

        // APPSTART and SCAN both request a scan; shouldSync may turn that request into a config
        // fetch.
        if ("com.cyrevik.androidsdk.SCAN".equals(action) || "com.cyrevik.androidsdk.APPSTART".equals(action)) {
            scanHandler.sendEmptyMessage(SCAN_HANDLER_START_SCAN);
        } else {
            if ("com.cyrevik.androidsdk.HIGH_POWER_MODE".equals(action)) {
                scanHandler.sendEmptyMessage(SCAN_HANDLER_HIGH_POWER_MODE);
            } else if ("com.cyrevik.androidsdk.LOW_POWER_MODE".equals(action)) {
                scanHandler.sendEmptyMessage(SCAN_HANDLER_LOW_POWER_MODE);
            }
        }

        return START_STICKY;
    }

    /**
     * Called from the LE scan callback for each parsed beacon: the new sample updates the smoothed
     * RSSI, which sets proximity, and the beacon is then merged into the known entry or stored as
     * new.
     */
    public void onBeaconDetected(Beacon beacon) {
        final String identityKey = beacon.getIdentityKey();

        rssiSmoother.addSample(identityKey, beacon.rssi, beacon.txPower + 41);
        rssiSmoother.recalculate(identityKey);

        beacon.setProximity(rssiSmoother.getSmoothedValue(identityKey));

        synchronized (beacons) {
            final Beacon knownBeacon = beacons.get(identityKey);

            // The stored object is kept and refreshed from the sample, so whatever it holds
            // between scans survives; only new beacons get a label from campaignIndex.
            if (knownBeacon != null) {
                knownBeacon.updateFrom(beacon);
            } else {
                // set the beacon label
                beacon.setLabel(campaignIndex.getCampaignId(beacon));
                beacons.put(identityKey, beacon);
            }
        }
    }

    /**
     * Each screen-on broadcast requests one scan, which still goes through shouldSync and
     * startScan's guards.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                scanHandler.sendEmptyMessage(SCAN_HANDLER_START_SCAN);
            }
        }
    }

    private final class ScanHandler extends Handler {

        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void handleMessage(Message msg) {
            // Runs on the BeaconScanning thread, so these cases never run concurrently with each
            // other.
            switch (msg.what) {
                case SCAN_HANDLER_INIT:
                    initialize();
                    break;

                case SCAN_HANDLER_HIGH_POWER_MODE:
                    // Sets 400 follow-up scans and falls through to start the first; 401 scans of
                    // 2.5 s each come to about 1000 s of scan time.
                    remainingScans = 400;
                    // fall through
                case SCAN_HANDLER_START_SCAN:
                    // When a sync is due, shouldSync queues FETCH_CONFIG and this scan is skipped;
                    // refreshBeacons requests a new scan afterward if a config is loaded.
                    if (!shouldSync()) {
                        startScan();
                    }
                    break;

                case SCAN_HANDLER_FETCH_CONFIG:
                    refreshBeacons();
                    break;

                case SCAN_STOP_LOOPER:
                    shutdownScanner();
                    break;

                // stop scanning message
                case SCAN_STOP_SCANNING:
                    stopScanAndReport();
                    break;

                case SCAN_HANDLER_LOW_POWER_MODE:
                    // Only trims the count to one follow-up scan; it starts nothing itself.
                    remainingScans = 1;
                    break;
            }
        }

        /**
         * Clears campaign seen state and fetches config synchronously on this thread. It then sets
         * up the screen receiver and alarm if needed and requests a scan when a config is loaded.
         */
        private void refreshBeacons() {

            if(campaignHandler != null) {
                campaignHandler.clearSeen();
            }

            fetchConfig();

            if (updateScreenReceiver()) {
                sendEmptyMessage(SCAN_HANDLER_START_SCAN);
            }
        }

        private void initialize() {

            loadState();

            if (campaignIndex != null) {
                registerScreenReceiver();
                setScanAlarm(true);

                // scan
                sendEmptyMessage(SCAN_HANDLER_START_SCAN);
            }
        }

        /**
         * After quit, no further messages are handled on this thread.
         */
        private void shutdownScanner() {

            // stop scanning
            if (bluetoothAdapter != null && scanCallback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    } catch (Exception ignored) {
                    }
                }
            }

            if (scanLooper != null) {
                scanLooper.quit();
            }
        }

        /**
         * Starts one 2.5 s LE scan. Returns early when a scan is running (its STOP is queued),
         * when another start is queued, or when Bluetooth, the callback or the config is missing.
         */
        private void startScan() {

            // make sure we can actually scan
            if (hasMessages(SCAN_STOP_SCANNING) || hasMessages(SCAN_HANDLER_START_SCAN) || bluetoothAdapter == null ||
                    scanCallback == null || !bluetoothAdapter.isEnabled() || campaignIndex == null) {
                return;
            }

            // LE scanning needs API level 18
            boolean scan = false;

            // Recorded before the scan starts, so beacons seen during it get a later last-seen
            // time.
            lastScanTime = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    scan = bluetoothAdapter.startLeScan(scanCallback);
                } catch (Exception ignored) {
                }
            }

            // Only a successful start schedules the stop, so a failed start ends the scan chain
            // until another START_SCAN arrives.
            if (scan) {
                this.sendEmptyMessageDelayed(SCAN_STOP_SCANNING, 2500);
            }
        }

        /**
         * A sync is due when the last one is over 86,400,000 ms (24 h) old, or when syncPending is
         * set and it is over 60 s old. Example: lastSyncTime 0 after saveCredentials is always
         * due. After APPSTART with a sync 30 s ago nothing is due yet, and syncPending stays set
         * for a later request. A due sync clears syncPending, stamps lastSyncTime and queues
         * FETCH_CONFIG.
         */
        private boolean shouldSync() {
            // re-sync every 24-hours
            boolean sync = ((lastSyncTime + (24 * 60 * 60 * 1000)) < System.currentTimeMillis()) ||
                    (syncPending && lastSyncTime + 60000 < System.currentTimeMillis());

            if (sync) {
                syncPending = false;
                lastSyncTime = System.currentTimeMillis();
                sendEmptyMessage(SCAN_HANDLER_FETCH_CONFIG);
            }

            return sync;
        }

        /**
         * Ends the current scan and dispatches campaign rules when any beacon is known. It then
         * clears startPending, processes regions under the beacons lock and queues the next scan
         * while remainingScans is positive.
         */
        private void stopScanAndReport() {
            if (bluetoothAdapter != null && scanCallback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    } catch (Exception ignored) {
                    }
                }

                // check for actions
                if (campaignIndex != null && campaignIndex.getRules() != null) {
                    if (!beacons.isEmpty()) {
                        campaignHandler.dispatch(actionHandler, campaignIndex, reporter);
                    }
                }

                // Clearing here limits startPending, and so shouldDisplay, to the first scan
                // finished after APPSTART.
                if (startPending) {
                    startPending = false;
                }

                synchronized (beacons) {
                    processRegions();
                }

                // Example: remainingScans 1 after LOW_POWER_MODE queues one more scan and drops to
                // 0, so the chain stops after that scan.
                if (remainingScans > 0) {
                    sendEmptyMessage(SCAN_HANDLER_START_SCAN);
                    remainingScans--;
                }
            }
        }
    }

    /**
     * A config that fails to parse leaves campaignIndex and contextData unchanged.
     */
    private void applyContextData(byte[] data) {
        BeaconCampaignIndex config = BeaconCampaignIndex.parse(data);

        if (config != null) {
            campaignIndex = config;
            onConfigLoaded(config);

            contextData = loadContextMap();
        }
    }

    /**
     * Returns the passive provider's cached fix, or null without a manager or on
     * SecurityException.
     */
    private Location getLastKnownLocation() {
        Location location = null;

        if (locationManager != null) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException ignored) {
            }
        }

        return location;
    }

    /**
     * Caller must hold the beacons lock. Reporting needs a reporter and a non-empty token. Beacons
     * whose uuid is not configured are only scan-tracked; configured ones are broadcast as enter
     * (trigger 1), exit (2) or update (0, only if seen in this scan).
     */
    private void processRegions() {
        if (campaignIndex != null) {
            boolean reportingEnabled = reporter != null && !TextUtils.isEmpty(token);
            Location loc = null;

            if (reportingEnabled) {
                loc = getLastKnownLocation();
            }

            boolean needsReport = false;

            for (int i = 0; i < beacons.size(); i++) {
                Beacon item = beacons.valueAt(i);
                final String uuid = item.getUuid();

                // Only beacons seen during the scan just ended are scan-tracked.
                if (reportingEnabled && item.getLastSeenTime() > lastScanTime) {
                    reporter.trackScan(item, loc);
                }

                // Both checks must pass for region events; otherwise only the scan report above
                // applies.
                if (!campaignIndex.hasKey(uuid) || !campaignIndex.containsId(uuid)) {
                    continue;
                }

                // Trigger values other than 0, 1 and 2 produce no broadcast or report.
                final int trigger = item.evaluateTrigger();

                if (trigger == 1) {
                    broadcastBeaconEvent(item, new Intent("BeaconServiceRegionEnter"));

                    if (reportingEnabled && item.hasLabel()) {
                        needsReport = true;
                        reporter.trackBeacon(item, loc, trigger);
                    }
                } else if (trigger == 2) {
                    broadcastBeaconEvent(item, new Intent("BeaconServiceRegionExit"));

                    if (reportingEnabled && item.hasLabel()) {
                        needsReport = true;
                        reporter.trackBeacon(item, loc, trigger);
                    }
                } else if (trigger == 0) {
                    // Unchanged beacons are reported only when they carry a label and
                    // shouldRefresh is true.
                    if (reportingEnabled && item.hasLabel() && item.shouldRefresh()) {
                        needsReport = true;
                        reporter.trackBeacon(item, loc, trigger);
                    }

                    if (item.getLastSeenTime() > lastScanTime) {
                        broadcastBeaconEvent(item, new Intent("BeaconServiceRegionUpdate"));
                    }
                }
            }

            // The task service is started at most once per pass, after all events are queued.
            if (needsReport) {
                reporter.startTaskService(BeaconService.this);
            }
        }
    }

    /**
     * Broadcasts the conversion locally and records it with its trigger time. It then opens the
     * target chosen by createLaunchIntent, or shows a toast when no activity can handle it.
     */
    private void handleNotificationTap(Intent intent) {
        sendCampaignConversion(this, intent.getStringExtra("id"));

        if (reporter != null) {
            reporter.trackConversion(intent.getStringExtra("id"), intent.getStringExtra("trigger_time"));
            reporter.startTaskService(this);
        }

        Intent startIntent = createLaunchIntent(intent.getStringExtra("url"));

        try {
            startActivity(startIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Could not start: " + intent.getStringExtra("url"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs API 18 and an enabled adapter; when the adapter is off here, no scan callback is
     * created and the state is recorded as 1.
     */
    private boolean initBluetooth() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("BeaconService", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("BeaconService", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }

        // Each scan record either parses as a beacon or is tried as an Eddystone telemetry frame;
        // frames are kept per device address until a beacon frame from that address arrives.
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                Beacon beacon = Beacon.fromScanRecord(bytes, rssi);

                if (beacon != null) {
                    onBeaconDetected(beacon);

                    String address = bluetoothDevice.getAddress();
                    // The stored frame is reported once with that beacon and then removed.
                    if (pendingTelemetry.containsKey(address)) {
                        reporter.trackTlm(beacon, pendingTelemetry.get(address));
                        pendingTelemetry.remove(address);
                    }
                } else {
                    EddystoneParser.TelemetryFrame telemetryFrame = EddystoneParser.parse(bytes);

                    if (telemetryFrame != null) {
                        pendingTelemetry.put(bluetoothDevice.getAddress(), telemetryFrame);
                    }
                }
            }
        };

        return true;
    }

    /**
     * Without a token only the sync time is stamped, which puts off the next due sync by 24 h.
     * Otherwise it requests the config for the token and device, adding the location when one is
     * known.
     */
    private void fetchConfig() {
        if (token == null) {
            recordSyncTime();
            return;
        }

        reporter.startTaskService(this);

        // The base URL can be replaced through the cyrevik.config.url system property.
        String url = System.getProperty("cyrevik.config.url", "https://api.config-service.example/v5/configs/") + token + "?u=" + BeaconEventReporter.getAndroidId(this);

        Location loc = getLastKnownLocation();

        if (loc != null) {
            // Locale.US keeps a dot as the decimal separator; %.1f rounds, so latitude 48.137
            // becomes 48.1.
            url += String.format(Locale.US, "&lat=%.1f&lon=%.1f", loc.getLatitude(),
                    loc.getLongitude());
        }

        byte[] data = NetworkHelper.fetchWithCache(this, url);

        // Success stores and applies the data. Failure still stamps lastSyncTime, so a failing
        // fetch is not retried until the next due sync.
        if (data != null) {
            saveConfigData(data);
            applyContextData(data);
        } else {
            recordSyncTime();
        }

        // The UPDATE broadcast is sent whether or not the fetch succeeded.
        Intent intent = new Intent("com.cyrevik.UPDATE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Restores token, custom ids, saved config and lastSyncTime from the beaconservice_data
     * preferences.
     */
    private void loadState() {
        SharedPreferences prefs = getSharedPreferences("beaconservice_data", Context.MODE_PRIVATE);

        token = prefs.getString("token", null);

        String customId1 = prefs.getString("customId1", null), customId2 = prefs.getString("customId2", null);

        if (token != null) {
            reporter.setCampaignIds(token, customId1, customId2);

            // Only the "-v4" entry written by saveConfigData is read back here.
            final String strippedConfig = prefs.getString(token + "-v4", null);

            if (strippedConfig != null) {
                byte[] configData = Base64.decode(strippedConfig, Base64.NO_WRAP);
                applyContextData(configData);
            }
        } else {
            // Without a token, a built-in filter with one fixed UUID becomes the config, so
            // startScan can scan before any credentials exist.
            RegionFilter filter = new RegionFilter();
            filter.uuids = new String[]{"f0018b9b-7509-4c31-a905-1a27d39c003c"};

            campaignIndex = new BeaconCampaignIndex(filter);
        }

        // A missing date reads as 0, which makes the first shouldSync due.
        lastSyncTime = prefs.getLong("date", 0);
    }

    private void recordSyncTime() {
        SharedPreferences.Editor editor = getSharedPreferences("beaconservice_data", Context.MODE_PRIVATE).edit();

        lastSyncTime = System.currentTimeMillis();

        editor.putLong("date", lastSyncTime);
        // commit blocks until written; its only caller, fetchConfig, runs on the scan thread.
        editor.commit();
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);

        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Returns true whenever a config is loaded; the receiver and alarm are set up only if not yet
     * registered, and torn down when no config exists.
     */
    private boolean updateScreenReceiver() {
        if (campaignIndex != null) {
            if (screenReceiver == null) {
                registerScreenReceiver();
                setScanAlarm(true);
            }
            return true;
        } else {
            // unregister
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
                screenReceiver = null;
                setScanAlarm(false);
            }
        }

        return false;
    }

    private void setScanAlarm(boolean b) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this, BootReceiver.class);
        intent.setAction("com.cyrevik.androidsdk.SCAN");

        // Request code 0 plus the same component and action make setting and cancelling refer to
        // the same PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);

        if (b) {
            // Inexact half-hour repeats starting now; RTC_WAKEUP lets the alarm fire while the
            // device sleeps.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    AlarmManager.INTERVAL_HALF_HOUR, pi);
        } else {
            am.cancel(pi);
        }
    }

    /**
     * Stores the Base64 config under both the token and the token plus "-v4" and stamps
     * lastSyncTime, writing synchronously with commit.
     */
    private void saveConfigData(byte[] data) {
        String strippedData = Base64.encodeToString(data, Base64.NO_WRAP);
        SharedPreferences.Editor editor = getSharedPreferences("beaconservice_data", Context.MODE_PRIVATE).edit();

        lastSyncTime = System.currentTimeMillis();

        editor.putLong("date", lastSyncTime);

        editor.putString(token, strippedData);

        if (strippedData != null) {
            editor.putString(token + "-v4", strippedData);
        }

        editor.commit();
    }

    private void clearBeacons() {
        synchronized (beacons) {
            beacons.clear();
        }
    }

    private Map<String, ?> loadContextMap() {
        SharedPreferences prefs = getSharedPreferences("beaconservice_context_data", Context.MODE_PRIVATE);
        return prefs.getAll();
    }

    /**
     * Returns 0 without NFC or on any exception, 1 when the adapter is off, 2 when it is on.
     */
    private int getNfcState() {
        int state = 0;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                final PackageManager pm = getPackageManager();
                if (pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
                    NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);

                    NfcAdapter adapter = manager.getDefaultAdapter();

                    state = adapter.isEnabled() ? 2 : 1;
                }
            }
        } catch (Exception ignored) {
        }

        return state;
    }

    // -- public apis ---


    /**
     * Initializes the BeaconService and refreshes local configs and starts scanning as required.
     */
    public static void startSdk(Context context, String token, ServiceConfig config) {
        Intent service = new Intent(context.getApplicationContext(), BeaconService.class);
        service.setAction("com.cyrevik.androidsdk.APPSTART");
        service.putExtra("token", token);

        if (config != null) {
            service.putExtra("customId1", config.getCustomId1());
            service.putExtra("customId2", config.getCustomId2());
        }

        context.getApplicationContext().startService(service);
    }

    private static void sendCampaignConversion(Context context, String id) {
        Intent intent = new Intent("CampaignConversion");
        intent.putExtra("CampaignID", id);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Package-private entry that TaskService uses to run an upload inside this service.
     */
    static void sendAnalytics(Context context) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("com.cyrevik.androidsdk.SEND_ANALYTICS");

        context.startService(intent);
    }

    // local broadcasting

    private void broadcastNotification(BeaconRegion r) {
        // _type 2 marks a campaign notification without data; broadcastNotificationWithData uses
        // 1.
        final Intent intent = new Intent("com.cyrevik.NOTIFICATION");
        intent.putExtra("_type", 2);
        intent.putExtra("campaignId", r.id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastNotificationWithData(BeaconRegion r, ActionItem[] standardNotifications) {
        final Intent intent = new Intent("com.cyrevik.NOTIFICATION");
        intent.putExtra("_type", 1);
        intent.putExtra("campaignId", r.id);

        // Only the first action item's data is copied, each entry as a string extra.
        for (Map.Entry<String, String> entry : standardNotifications[0].data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastBeaconEvent(Beacon item, Intent intent) {
        intent.putExtra("uuid", item.getUuid());
        intent.putExtra("major", item.getMajor());
        intent.putExtra("minor", item.getMinor());
        intent.putExtra("rssi", item.getRssi());
        intent.putExtra("proximity", item.getProximityName());

        if (campaignIndex != null) {
            // Campaign extras from the config are added after the fixed beacon fields and override
            // any with the same key.
            Bundle b = campaignIndex.buildBundle(item);

            if (b != null) {
                intent.putExtras(b);
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Stores the token and custom ids with apply, which writes asynchronously. It zeroes
     * lastSyncTime only in memory, so the next scan request fetches config while the saved date
     * stays as it is.
     */
    private void saveCredentials(String data, String main, String alt) {
        token = data;

        lastSyncTime = 0;

        SharedPreferences pref = getSharedPreferences("beaconservice_data", MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", data);
        editor.putString("customId1", main);
        editor.putString("customId2", alt);
        editor.apply();
    }

    /**
     * Message codes for ScanHandler; they must stay distinct so each switch case matches one
     * request.
     */
    private static final int SCAN_HANDLER_INIT = 7;
    private static final int SCAN_HANDLER_START_SCAN = 2;
    private static final int SCAN_HANDLER_FETCH_CONFIG = 3;
    private static final int SCAN_STOP_LOOPER = 4;
    private static final int SCAN_STOP_SCANNING = 1;
    private static final int SCAN_HANDLER_HIGH_POWER_MODE = 5;
    private static final int SCAN_HANDLER_LOW_POWER_MODE = 6;
}
