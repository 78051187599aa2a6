/*
 * Drives the beacon SDK's service end to end under Robolectric. A local cloud server provides the
 * campaign config and collects uploaded events, and shadowed Bluetooth, location, alarm and
 * notification services stand in for the device. Each test starts the SDK through `startSdk`, then
 * feeds intents, scan sightings, locations or activity results, and checks broadcasts,
 * notifications, scheduling and the events stored in the local cache. `idle` pumps both the SDK's
 * scan thread and the main thread, and the clock is moved with ShadowSystemClock so scan windows
 * open and close on demand.
 */
package com.cyrevik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.model.proto.BeaconRegionStore.BeaconRecord;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction.ActionItem;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction.BeaconTrigger;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion.CampaignAction.RegionRule;
import com.cyrevik.model.proto.BeaconRegionStore.Campaign;
import com.cyrevik.model.proto.BeaconRegionStore.CampaignTarget;
import com.cyrevik.model.proto.BeaconRegionStore.RegionFilter;
import com.cyrevik.androidsdk.activity.ActivityRecognitionIntentService;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.protobuf.nano.MessageNano;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import led.beacon.BeaconsHelper;
import led.util.Converter;
import ledata.core.FilePaths;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.BeaconCloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyrevik.androidsdk") // its System.currentTimeMillis() follows the test clock
public class BeaconServiceTest {
    /**
     * The token keys the config on the server and in the saved preferences, and it is sent with
     * each upload.
     */
    static final String TOKEN = "sdk-token-1";
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    BeaconCloudServer cloud;
    Application app;
    /**
     * Null until startSdk builds it; tearDown destroys it only when it is set.
     */
    ServiceController<BeaconService> service;
    /**
     * Every local broadcast the listen receiver catches, in the order received, across all actions
     * it registered.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Each delivered start command gets the next id, so the service sees separate starts.
     */
    int startId = 1;
    /**
     * The signal strength given to every sighting; a test lowers it to make beacons read as far.
     */
    int rssi = -60;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port.
        cloud = new BeaconCloudServer(0);
        cloud.install();
        cloud.putConfig(TOKEN, MessageNano.toByteArray(config()));
        app = RuntimeEnvironment.getApplication();
        // Sets the shadowed clock to the wall time, so the SDK's currentTimeMillis, which follows
        // the test clock, starts from a realistic time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // This id is what the config request and the uploads send as the device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Grants fine location, declares BLE support and turns the adapter on, so the service can
        // scan and track geofences.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroying the service and idling lets its scan thread stop before the next test.
            service.destroy();
            idle();
        }
        cloud.stop();
    }

    /** An app that gives the SDK its context data, as ContextProvider asks. */
    public static class ContextApp extends Application implements ContextProvider {
        @Override
        public Map<String, ?> getContextData() {
            return Collections.singletonMap("age", 20);
        }
    }

    static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Reads pairs as key then value; an odd count reads past the end and throws.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Builds one rule around the given action and gives the action a single campaign item whose
     * text and target URL carry the rule id, e.g. "Offer c1".
     */
    static BeaconRegion rule(String id, String expression, CampaignAction action) {
        BeaconRegion region = new BeaconRegion();
        region.id = id;
        region.expression = expression;
        region.actions = new CampaignAction[]{action};
        ActionItem item = new ActionItem();
        item.data = map("text", "Offer " + id, "target_url", "http://127.0.0.1/" + id);
        action.campaign = new ActionItem[]{item};
        return region;
    }

    /** Beacon UUID:1:2 is campaign "welcome"; rules c1 (shown when age > 18), c2 (age < 18) and g1 (entering fence "store"). */
    static RegionFilter config() {
        RegionFilter filter = new RegionFilter();
        filter.uuids = new String[]{UUID};
        Campaign campaign = new Campaign();
        CampaignTarget target = new CampaignTarget();
        // Packs major 1 into the high 16 bits and minor 2 into the low 16 bits, 65536 + 2 = 65538,
        // for the beacon the comment names.
        target.indices = new int[]{(1 << 16) + 2};
        campaign.targets = new HashMap<>();
        campaign.targets.put(UUID, target);
        filter.campaigns = new HashMap<>();
        filter.campaigns.put("welcome", campaign);
        BeaconTrigger trigger = new BeaconTrigger();
        trigger.identifiers = new String[]{"welcome"};
        // c1 and c2 fire only when the "welcome" beacon is within this proximity; a far sighting
        // does not trigger them.
        trigger.proximity = 5;
        CampaignAction near = new CampaignAction();
        near.beaconIds = new BeaconTrigger[]{trigger};
        CampaignAction near2 = new CampaignAction();
        // The two actions share one trigger array, so both rules react to the same beacon, and the
        // context expressions decide between them.
        near2.beaconIds = near.beaconIds;
        RegionRule onEnter = new RegionRule();
        onEnter.onEnter = true;
        onEnter.geofenceIds = new String[]{"store"};
        CampaignAction fence = new CampaignAction();
        fence.rules = new RegionRule[]{onEnter};
        // g1 has an empty expression and is triggered only by entering the "store" fence.
        filter.rules = new BeaconRegion[]{rule("c1", "age > 18", near), rule("c2", "age < 18", near2), rule("g1", "", fence)};
        BeaconRecord store = new BeaconRecord();
        store.latitude = 52.0;
        store.longitude = 4.0;
        // A 200 m fence around 52.0, 4.0, which the geofence test enters and leaves by latitude.
        store.radius = 200;
        filter.records = new HashMap<>();
        filter.records.put("store", store);
        return filter;
    }

    static byte[] iBeacon(int major, int minor) {
        // 30 bytes: a 9-byte header, 16 bytes of UUID, 2 bytes each of major and minor, and one
        // trailing byte.
        ByteBuffer b = ByteBuffer.allocate(30);
        b.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 21});
        java.util.UUID uuid = java.util.UUID.fromString(UUID);
        b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // The casts keep the low 16 bits, so values above 65535 wrap.
        b.putShort((short) major).putShort((short) minor).put((byte) -59);
        return b.array();
    }

    /** Eddystone TLM: 3000 mV, 21.5 C, 1000 frames, 1234 (0.1 s). */
    static byte[] eddystoneTlm() {
        return new byte[]{3, 3, (byte) 0xAA, (byte) 0xFE, 17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x20, 0,
                0x0B, (byte) 0xB8, 0x15, (byte) 0x80, 0, 0, 0x03, (byte) 0xE8, 0, 0, 0x04, (byte) 0xD2};
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    void deliver(Intent intent) {
        // The intent becomes onStartCommand's input, and idling runs whatever the command posts or
        // hands to the scan thread.
        service.withIntent(intent).startCommand(0, startId++);
        idle();
    }

    void deliver(String action) {
        deliver(new Intent(app, BeaconService.class).setAction(action));
    }

    /** Ends the running scan window. */
    void endScan() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        idle();
    }

    /** Scans once, during which each of the records is seen. */
    void scan(byte[]... records) {
        deliver("com.cyrevik.androidsdk.SCAN");
        BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:44:55");
        // Moves the clock past the scan start before the sightings arrive.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        for (byte[] record : records) {
            // Each record arrives as its own sighting from the same device address with the
            // current rssi.
            shadowOf(adapter()).getSingleLeScanCallback().onLeScan(device, rssi, record);
        }
        endScan();
    }

    /** Takes the started services up to the next one of the class. */
    Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        do {
            // Discards started services of other classes; if none matches, getNextStartedService
            // yields null and the loop throws.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    /** Feeds a detected activity and runs the recognition service and BeaconService with what follows. */
    void detect(int type, int confidence) {
        // After the result is handed in, the recognition intent service started for it is taken
        // from the queue and run directly.
        ActivityRecognition.ActivityRecognitionApi.deliver(new ActivityRecognitionResult(new DetectedActivity(type, confidence), 0, 0));
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, nextStarted(ActivityRecognitionIntentService.class)).handleIntent();
        // Peeking leaves a start of any other service queued; only a BeaconService start is
        // delivered.
        Intent next = shadowOf(app).peekNextStartedService();
        if (next != null && next.getComponent().getClassName().equals(BeaconService.class.getName())) {
            deliver(shadowOf(app).getNextStartedService());
        }
    }

    /** Runs the analytics task as GcmNetworkManager starts it, then the upload it asks BeaconService for. */
    void sendAnalytics(Intent task) throws InterruptedException {
        // TaskService asks BeaconService for the upload by starting it, and the next line delivers
        // that start.
        Robolectric.buildService(TaskService.class, task).create().startCommand(0, 1);
        deliver(nextStarted(BeaconService.class));
        CountDownLatch uploaded = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this countdown runs, the upload queued
        // before it on the same executor has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(uploaded::countDown);
        assertTrue(uploaded.await(10, TimeUnit.SECONDS));
    }

    boolean scanning() {
        // Any registered LE scan callback counts as an active scan.
        return !shadowOf(adapter()).getLeScanCallbacks().isEmpty();
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // Current time and 10 m accuracy make the fix recent and precise.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    List<String> storedEvents() {
        List<String> events = new ArrayList<>();
        JsonCacheHelper store = new JsonCacheHelper(app);
        Cursor cursor = store.queryAll();
        while (cursor.moveToNext()) {
            // Column 1 holds each cached event's JSON text; every row is read and the cursor and
            // helper are closed.
            events.add(cursor.getString(1));
        }
        cursor.close();
        store.close();
        return events;
    }

    /** The broadcasts received with the action, each as "BeaconID major:minor proximity". */
    List<String> received(String action) {
        List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                // A missing extra reads as null or 0, which is why a beacon outside any campaign
                // shows as "null 7:7".
                list.add(intent.getStringExtra("BeaconID") + " " + intent.getIntExtra("major", 0) + ":"
                        + intent.getIntExtra("minor", 0) + " " + intent.getStringExtra("proximity"));
            }
        }
        return list;
    }

    /** Starts the SDK as the app does, from the beacon settings in the app's cache. */
    void startSdk() {
        // FilePaths builds paths from this property, so the settings file lands under the app's
        // files directory.
        System.setProperty("AndroidRootPath", app.getFilesDir() + "/");
        try {
            // The settings choose the provider, carry the SDK token and an external id that later
            // shows up in uploads as cid1.
            Converter.writeText(FilePaths.getInstance().buildPath("APP_CACHE/beaconSettings.json", false),
                    "{\"BeaconProvider\":\"cyreVik\",\"BeaconSDKToken\":\"" + TOKEN + "\",\"CommonExtID\":\"ext-1\"}");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        BeaconsHelper.getInstance().startIfEnabled(app);
        // startIfEnabled only starts the service; the test then creates it from that intent and
        // delivers the same intent as its first command.
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BeaconService.class, intent).create();
        // Runs the work onCreate posts before the first start command arrives.
        idle();
        deliver(intent);
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A local broadcast receiver, so it catches only broadcasts sent through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs the scan thread and the main thread until both are idle. */
    void idle() {
        // Three rounds let work that one thread hands to the other, and back again, finish within
        // one idle call.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only the scan thread's looper, and only while its thread still runs, so a looper
                // left by a destroyed service is skipped.
                if (looper.getThread().getName().equals("BeaconScanning") && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitMeanwhile) {
                        // the scan thread of a destroyed service has ended
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startFetchesAndAppliesConfigAndSetsAlarm() {
        listen("com.cyrevik.UPDATE");
        startSdk();
        // Exactly one config fetch, carrying the token in the path and the device id set up in
        // setUp.
        assertEquals("[/v5/configs/" + TOKEN + "?u=device-1]", cloud.configRequests().toString());
        assertEquals(1, received.size());
        // The fetched config is saved Base64-encoded under the token with a "-v4" suffix and must
        // equal what the server served.
        String saved = app.getSharedPreferences("beaconservice_data", 0).getString(TOKEN + "-v4", null);
        assertEquals(Base64.encodeToString(MessageNano.toByteArray(config()), Base64.NO_WRAP), saved);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().size() == 1);
        // A half-hourly repeating alarm sends SCAN to BootReceiver, which restarts scanning
        // without the app.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.cyrevik.androidsdk.SCAN", alarmIntent.getAction());
        assertEquals(BootReceiver.class.getName(), alarmIntent.getComponent().getClassName());
        // The first cached event records the app start.
        assertTrue(storedEvents().get(0).contains("\"n\":\"appstart\",\"at\""));
    }

    @Test
    public void scannedBeaconsEnterUpdateAndExitTheirRegion() {
        listen("BeaconServiceRegionEnter", "BeaconServiceRegionUpdate", "BeaconServiceRegionExit");
        Robolectric.buildActivity(led.android.inspiredp.InspireDPActivity.class).setup();
        startSdk();
        // Closes the scan window opened at start, so the next scan begins a fresh window.
        endScan();
        // The TLM frame reports telemetry and creates no region, and 7:7 matches no campaign
        // target; only 1:2 maps to "welcome".
        scan(eddystoneTlm(), iBeacon(1, 2), iBeacon(7, 7));
        assertEquals("[welcome 1:2 near, null 7:7 near]", received("BeaconServiceRegionEnter").toString());
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("BeaconsHelper").stream().anyMatch(l -> l.msg.contains("REGION ENTER")));
        scan(iBeacon(1, 2));
        assertEquals("[welcome 1:2 near]", received("BeaconServiceRegionUpdate").toString());
        // Eleven seconds pass without sightings, and two empty scans follow, after which both
        // beacons exit.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        scan();
        scan();
        assertEquals("[welcome 1:2 near, null 7:7 near]", received("BeaconServiceRegionExit").toString());
        String tlm = storedEvents().toString();
        // The "up" value comes from 1234 tenths of a second, stored as whole seconds: 123.
        assertTrue(tlm, tlm.contains("\"tlm\":{\"vol\":3000,\"cnt\":1000,\"up\":123,\"temp\":21.5}"));
    }

    @Test
    @Config(application = ContextApp.class)
    public void matchingCampaignNotifiesAndItsTapOpensWebActivity() {
        listen("CampaignNotification", "CampaignConversion");
        startSdk();
        endScan();
        scan(iBeacon(1, 2));
        scan(iBeacon(1, 2));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification notification = shadowOf(nm).getNotification("c1", 0);
        assertEquals("Offer c1", shadowOf(notification).getContentText());
        // Delivering the notification's tap intent to the service makes it start WebActivity with
        // the campaign's target URL.
        deliver(shadowOf(notification.contentIntent).getSavedIntent());
        Intent web = shadowOf(app).getNextStartedActivity();
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals("http://127.0.0.1/c1", shadowOf((WebView) activity.findViewById(R.id.biWebView)).getLastLoadedUrl());
        // One CampaignNotification when shown and one CampaignConversion when tapped, both for c1.
        assertEquals(2, received.size());
        assertEquals("c1", received.get(0).getStringExtra("CampaignID"));
        assertEquals("Offer c1", received.get(0).getStringExtra("text"));
        assertEquals("CampaignConversion", received.get(1).getAction());
        assertEquals("c1", received.get(1).getStringExtra("CampaignID"));
        String events = storedEvents().toString();
        assertTrue(events, events.contains("\"n\":\"notification\"") && events.contains("\"n\":\"conversion\""));
    }

    @Test
    public void withoutAContextAppARuleSeesTheContextDataSavedInTheSdkPrefs() {
        RegionFilter filter = config();
        // The expression uses keys from the saved prefs rather than ContextApp's age.
        filter.rules[0].expression = "visits > 2 AND member = TRUE";
        cloud.putConfig(TOKEN, MessageNano.toByteArray(filter));
        // commit writes synchronously, so the values are there before the service starts.
        app.getSharedPreferences("beaconservice_context_data", 0).edit().putInt("visits", 3).putBoolean("member", true).commit();
        startSdk();
        endScan();
        scan(iBeacon(1, 2));
        scan(iBeacon(1, 2));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Offer c1", shadowOf(shadowOf(nm).getNotification("c1", 0)).getContentText());
    }

    @Test
    public void enteringANearbyFenceIsTrackedAndTriggersItsCampaign() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 52.01 is about 1.1 km north of the store, outside its 200 m radius.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(52.01, 4.0));
        startSdk();
        // 52.0005 is about 56 m from the centre, inside the fence, which counts as entering it.
        shadowOf(lm).simulateLocation(location(52.0005, 4.0));
        idle();
        // Fence entry starts BeaconService, and that start must be delivered before g1 fires.
        deliver(nextStarted(BeaconService.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Offer g1", shadowOf(shadowOf(nm).getNotification("g1", 0)).getContentText());
        String events = storedEvents().toString();
        assertTrue(events, events.contains("{\"t\":\"enter\",\"n\":\"geofence\",\"id\":\"store\""));
        assertTrue(events, events.contains("\"gid\":\"store\""));
    }

    @Test
    public void movingSwitchesToHighPowerScanningAndStillBackToLow() {
        startSdk();
        endScan();
        // In the default mode the first scan window closes with no new scan.
        assertTrue(!scanning());
        detect(3, 90); // still: first result, only stored
        detect(2, 80); // on foot: high power mode, scan after scan
        endScan();
        endScan();
        // Two window ends later a scan is still running, since high power mode starts scan after
        // scan.
        assertTrue(scanning());
        detect(3, 40); // not confident enough
        endScan();
        assertTrue(scanning());
        detect(3, 90); // still: low power mode, one more scan
        endScan();
        endScan();
        assertTrue(!scanning());
    }

    @Test
    public void cachedEventsArePostedGzippedAndDeletedOnlyOnSuccess() throws Exception {
        startSdk();
        Intent task = nextStarted(TaskService.class);
        String eventsUrl = System.getProperty("cyrevik.events.url");
        // Sends the upload to port 9 on loopback, where it fails, and the event must stay cached.
        System.setProperty("cyrevik.events.url", "http://127.0.0.1:9/v1/capture");
        sendAnalytics(task);
        assertEquals(1, storedEvents().size());
        // Restoring the saved URL sends the second upload to the local server.
        System.setProperty("cyrevik.events.url", eventsUrl);
        sendAnalytics(task);
        assertTrue(storedEvents().isEmpty());
        JSONObject payload = new JSONObject(cloud.events().get(0));
        assertEquals(TOKEN, payload.getString("t"));
        assertEquals("device-1", payload.getString("u"));
        assertEquals("appstart", payload.getJSONArray("p").getJSONObject(0).getString("n"));
        // The payload carries the token, the device id, the event list and the external id from
        // the settings.
        assertEquals("ext-1", payload.getJSONObject("cids").getString("cid1"));
    }

    @Test
    public void bootStartsTheServiceAgainAndTerminateStopsIt() {
        startSdk();
        service.destroy();
        idle();
        // BootReceiver answers the boot broadcast by starting BeaconService with SCAN.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent boot = nextStarted(BeaconService.class);
        assertEquals("com.cyrevik.androidsdk.SCAN", boot.getAction());
        service = Robolectric.buildService(BeaconService.class, boot).create();
        idle();
        deliver(boot);
        assertTrue(scanning());
        // Still one fetch: the restart does not request the config again.
        assertEquals(1, cloud.configRequests().size());
        // TERMINATE stops the service, disables BootReceiver and cancels the alarm, as the asserts
        // below check.
        deliver("com.cyrevik.androidsdk.TERMINATE");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        service.destroy();
        service = null;
        idle();
        // After termination an activity result starts no service.
        shadowOf(app).clearStartedServices();
        ActivityRecognition.ActivityRecognitionApi.deliver(new ActivityRecognitionResult(new DetectedActivity(2, 90), 0, 0));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withBluetoothOffTheConfigIsStillFetchedButNothingIsScanned() {
        shadowOf(adapter()).setEnabled(false);
        startSdk();
        assertEquals(1, cloud.configRequests().size());
        assertTrue(!scanning());
        // The stored start event flags the Bluetooth state; the config fetch still happens.
        assertTrue(storedEvents().get(0).contains("\"ble\":1"));
    }

    @Test
    @Config(application = ContextApp.class)
    public void aFarBeaconEntersButDoesNotSetOffANearCampaignAndBrokenRecordsAreSkipped() {
        listen("BeaconServiceRegionEnter", "CampaignNotification");
        startSdk();
        endScan();
        // At -85 the same beacon reads as far, below the near trigger of c1 and c2.
        rssi = -85;
        // The first two records are cut short and must be skipped without breaking the scan of the
        // third.
        scan(new byte[]{26, (byte) 0xFF, 0x4C}, new byte[]{4, 0x16, (byte) 0xAA}, iBeacon(1, 2));
        assertEquals("[welcome 1:2 far]", received("BeaconServiceRegionEnter").toString());
        assertEquals(1, received.size());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
