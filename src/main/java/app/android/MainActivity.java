/*
 * Hosts the app's GUI. onCreate builds a full-window FrameLayout and registers it and the activity
 * with GuiGlobals. Unless resumeReady is set, loadApp then loads definition assets and a compiled
 * GUI document whose Producer callbacks drive the screen. Push payloads, broadcast messages and
 * launch extras are routed into those callbacks, run between beginCall and endCall on the current
 * ThreadContext. Static flags (resumed, foreground, stopped, destroyed) are shared with the
 * receivers, which either deliver at once or set pending flags that onRestart drains. Fragment
 * transactions committed before resume are parked under stateLock and replayed by resumeApp.
 */
package app.android;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import led.actions.BackgroundActions;
import led.beacon.BeaconsHelper;
import ledata.core.ComponentRegistry;
import ledata.core.DataNode;
import ledata.core.ExecutionContext;
import ledata.core.Producer;
import led.gui.GuiListener;
import led.gui.PageContainer;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.mobile.ScanManager;
import led.mobile.TakePictureManager;
import led.preferences.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Registered")
public class MainActivity extends FragmentActivity {

    /**
     * Last token passed to refreshPushToken, kept static so getPushToken works without an activity
     * instance.
     */
    protected static String pushToken;
    /**
     * GUI document loaded by loadApp; null before that and again after onDestroy.
     * handlePushPayload, handleMessage and registerPush call it directly, so they expect loadApp
     * to have run.
     */
    public static GuiListener appGui;
    /**
     * Index 0 names the compiled GUI document under led/Compiled/, and later entries are asset
     * paths loaded as definitions. setStartArgs must run before onCreate reaches loadApp.
     */
    private static String[] startArgs;
    /**
     * Pages whose viewDidAppear and viewWillDisappear calls wait alongside pendingTransaction
     * until the transaction is committed.
     */
    private static PageContainer pendingGuiShow, pendingGuiHide;
    /**
     * When true, onCreate skips loadApp and onResume takes the resumeActivity branch instead of
     * resumeApp.
     */
    protected static boolean resumeReady = false;
    private static Button backButton = null;
    /**
     * Time in milliseconds of the last on-screen back click, the start of the window in which
     * system back is ignored.
     */
    private static long lastBackPressTime = 0;
    /**
     * Each entry is shut down in onDestroy, after which the field is set to null.
     */
    private static LinkedList<BackgroundActions.BackgroundManager> backgroundActions = new LinkedList<BackgroundActions.BackgroundManager>();
    public static final String[] emptyArgs = {};
    public static boolean foreground = false;
    /**
     * Monitor for resumed and the pending transaction fields; every access to them in this class
     * synchronizes on it.
     */
    public static final Boolean stateLock = false;
    public static boolean resumed = false;
    public static boolean stopped = false;
    /**
     * Starts true, so until an onCreate runs the receivers neither deliver nor set pending flags.
     */
    public static boolean destroyed = true;
    private static Intent pushIntent = null;
    private static Intent messageIntent = null;
    /**
     * Lazily built by hasAsset from the names directly under the led asset folder; only the keys
     * matter, and every value is null.
     */
    private static HashMap<String, String> assetIndex = null;
    private static FragmentTransaction pendingTransaction = null;
    /**
     * Set by PushReceiver when the activity is alive but not in the foreground; onRestart delivers
     * the push and clears it.
     */
    private static boolean pendingPush = false;
    private static boolean pendingMessage = false;
    public static boolean debugFlag = false;
    private AccessTokenTracker accessTokenTracker;
    private BroadcastReceiver beaconReceiver;
    private IntentFilter beaconFilter;
    /**
     * Last launch intent processed, compared by identity so repeated onStart calls with the same
     * intent deliver its extras only once.
     */
    private Intent handledLaunchIntent = null;
    public ScanManager.ScanManagerRunner.ScanDialogListener scanner;
    /**
     * Receives onActivityResult calls made with request code 12, so it must be set before that
     * result arrives.
     */
    public TakePictureManager.CaptureInstance.ResultListener pictureManager;
    private FrameLayout rootLayout;
    /**
     * Starts false; only when true does onCreate copy the led asset tree to the root path.
     */
    public boolean pushEnabled = false;
    /**
     * Registered in both onResume branches and unregistered in onPause, so messages reach it only
     * while the activity is resumed.
     */
    private MessageReceiver messageReceiver = new MessageReceiver();
    private IntentFilter messageFilter = new IntentFilter("led.android.RECIEVE_MESSAGE");


    public MainActivity() {
    }


    /**
     * Get the push token currently received.
     *
     * @return String, this device's push token
     */
    public static String getPushToken() {
        return pushToken;
    }

    public static void setPushIntent(Intent intent) {
        pushIntent = intent;
    }

    public static void setIgnored(boolean x) {

    }

    public static void setStartArgs(String... args) {
        startArgs = args;
    }

    /**
     * When resumed, commits at once with state loss allowed and fires the show and hide callbacks.
     * Otherwise only one transaction is parked: an already parked one is committed with its
     * callbacks before being replaced. Example: calls A then B while paused commit A during B's
     * call, and B waits for resumeApp.
     */
    public static void commitTransaction(FragmentTransaction transaction, PageContainer hide, PageContainer show) {
        Logger2 logger = AppLogger.getInstance();
        logger.info("commit", "commit");
        synchronized (MainActivity.stateLock) {
            if (MainActivity.resumed) {
                logger.info("commit", "resumed");
                transaction.commitAllowingStateLoss();
                if (show != null) {
                    show.viewDidAppear();
                }
                if (hide != null) {
                    hide.viewWillDisappear();
                }
            } else {
                // not resumed yet: keep the transaction until resumeApp() runs
                logger.info("commit", "not resumed");
                if (pendingTransaction != null) {
                    pendingTransaction.commitAllowingStateLoss();
                    if (pendingGuiShow != null) {
                        pendingGuiShow.viewDidAppear();
                    }
                    if (pendingGuiHide != null) {
                        pendingGuiHide.viewWillDisappear();
                    }
                }
                pendingTransaction = transaction;
                pendingGuiShow = show;
                pendingGuiHide = hide;
            }
        }
    }

    /**
     * Returns whether a name exists directly under the led asset folder. The index is built once
     * from GuiGlobals' activity; an IOException leaves it empty and it is never rebuilt. Nested
     * paths never match: if led holds Compiled, hasAsset("Compiled") is true but
     * hasAsset("Compiled/x") is false.
     */
    public static boolean hasAsset(String assetName) {
        if (assetIndex == null) {
            assetIndex = new HashMap<String, String>();
            AssetManager assets = GuiGlobals.getActivity().getAssets();
            try {
                for (String asset : assets.list("led")) {
                    assetIndex.put(asset, null);
                }
            } catch (IOException e) {
            }
        }
        return assetIndex.containsKey(assetName);
    }

    public static void setBackButton(Button button) {
        backButton = button;
    }

    /**
     * Wraps the payload as a PushInfo node and makes it the call input while OnPushReceived runs.
     * endCall sits in finally so the context is popped even if the callback throws. With no
     * callback set, nothing happens.
     */
    public static void handlePushPayload(DataNode json) {
        Producer pushAction = appGui.getOnPushReceived();
        if (pushAction != null) {
            DataNode inPushData = DataNode.wrap(json, "PushInfo", true);
            ExecutionContext pushContext = ledata.core.ThreadContext.current().beginCall(inPushData, false);
            try {
                pushAction.produce();
            } finally {
                ledata.core.ThreadContext.current().endCall(pushContext);
            }
        }
    }

    public static void setMessageIntent(Intent mIntent) {
        messageIntent = mIntent;
    }

    /**
     * Wraps the raw message string as the call input for the OnMessage callback; nothing happens
     * when no callback is set.
     */
    public static void handleMessage(String data) {
        Producer message = appGui.getOnMessage();
        if (message != null) {
            DataNode messageNode = DataNode.wrap(data);
            Logger2 logger = AppLogger.getInstance();
            if (logger.isEnabled())
                logger.debug("MainApplication.didReceiveMessage", messageNode.toString());
            ExecutionContext context = ledata.core.ThreadContext.current().beginCall(messageNode, false);
            try {
                message.produce();
            } finally {
                ledata.core.ThreadContext.current().endCall(context);
            }
        }

    }

    public static void setPendingPush(boolean b) {
        MainActivity.pendingPush = b;
    }

    /**
     * Refresh the push token at the application GUI.
     *
     * @param iToken push token String
     */
    public static void refreshPushToken(String iToken) {
        // The token itself is masked in the log; only whether it is null shows.
        Log.d("MainActivity", "refreshPushToken() called with: iToken fbTOKEN = [" + (iToken == null ? null : "***") + "]");
        Log.d("MainActivity", "refreshPushToken() called with: mAppGUI fbTOKEN = [" + appGui + "]");
        // Stored before the appGui check, so a token arriving before loadApp is still returned by
        // getPushToken.
        pushToken = iToken;
        if (appGui != null) {
            Producer action = appGui.getOnPushTokenRefreshed();
            if (action != null) {
                DataNode tokenNode = DataNode.wrap(iToken);
                Logger2 logger = AppLogger.getInstance();
                if (logger.isEnabled())
                    logger.debug("MainApplication.RefreshPushToken", "***");
                ExecutionContext context = ledata.core.ThreadContext.current().beginCall(tokenNode, false);
                try {
                    action.produce();
                } finally {
                    ledata.core.ThreadContext.current().endCall(context);
                }
            }
        }
    }

    public static void setPendingMessage(boolean b) {
        MainActivity.pendingMessage = b;
    }

    /**
     * Loads definitions first, then the GUI document. Then it runs OnLoad, attaches the page
     * container to the main frame and reloads it, runs OnRootControllerLoaded, commits the
     * fragment transaction and fires viewDidAppear. A failing definition is logged and skipped.
     * Any other exception is logged by the outer catch so onCreate carries on.
     */
    protected void loadApp(Intent intent) {
        try {
            PageContainer pageContainer;
            Producer initialAction;
            int i, len = startArgs.length;
            // Starts at 1 because startArgs[0] is the GUI document loaded below, not a definition
            // file.
            for (i = 1; i < len; i++) {
                try {
                    ComponentRegistry.getInstance().loadDefinitions(startArgs[i], true, getAssets().open(startArgs[i]));
                } catch (Exception e) {
                    Logger2 logger = AppLogger.getInstance();
                    if (logger.isEnabled())
                        logger.error("Cannot load PTBE:", System.getProperty("AndroidRootPath") + startArgs[i]);
                }
            }

            ledata.core.ExecutionContext newContext = ledata.core.ThreadContext.current().beginCall(DataNode.nullNode(), true);
            try {
                appGui = (GuiListener) ledata.core.ThreadContext.current().loadDocument(getAssets().open("led/Compiled/" + startArgs[0]), null);
                appGui.refresh();

                pageContainer = appGui.getPageContainer();
                initialAction = appGui.getOnLoad();
                // OnLoad runs before the page container is attached to the main frame, so its
                // views are not yet on screen.
                if (initialAction != null)
                    initialAction.produce();
                pageContainer.addChildTo(null, GuiGlobals.getMainFrame());
                pageContainer.reload();

                initialAction = appGui.getOnRootControllerLoaded();
                if (initialAction != null)
                    initialAction.produce();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                pageContainer.attachFragmentManager(transaction);
                // A plain commit is used here because loadApp runs from onCreate, before the
                // activity can have saved its state.
                transaction.commit();
                pageContainer.viewDidAppear();
            } finally {
                ledata.core.ThreadContext.current().endCall(newContext);
            }

        } catch (Exception e) {
            AppLogger.getInstance().exception("MainActivity", e);
        }
    }

    /**
     * Copies one asset file to the same relative path under AndroidRootPath, creating parent
     * directories first. The copy goes in 1 KB chunks. An existing file is opened with
     * FileOutputStream and so truncated and overwritten. Failures are only logged.
     */
    private void copyAsset(String tree) {
        AssetManager assets = getAssets();
        InputStream in;
        OutputStream out;
        File newfile;
        try {
            in = assets.open(tree);
            newfile = new File(System.getProperty("AndroidRootPath") + tree);
            newfile.getParentFile().mkdirs();
            if (newfile.exists() || newfile.createNewFile()) {
                out = new FileOutputStream(System.getProperty("AndroidRootPath") + tree);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
            } else {
                AppLogger.getInstance().error("MainActivity", "Could not create new file");
            }
        } catch (Exception e) {
            AppLogger.getInstance().exception("MainActivity", e);
        }


    }

    /**
     * Delivers the push.data JSON of the stored push intent through handlePushPayload. The intent
     * is cleared only when it carried push.data, so a later foreground push or onRestart does not
     * replay the same payload.
     */
    public static void handlePushIntent() {
        Bundle pushData;
        Log.i("MainActivity", "aaa HandlePush");
        if (pushIntent != null && (pushData = pushIntent.getExtras()) != null) {
            String jsonString = pushData.getString("push.data");
            Log.i("MainActivity", "aaa HandlePush jsonString: " + jsonString);
            if (jsonString != null) {
                ledata.core.ExecutionContext pushContext = ledata.core.ThreadContext.current().beginCall(DataNode.nullNode(), true);
                try {
                    handlePushPayload(DataNode.NodeFactory.fromJsonString(jsonString));

                } finally {
                    ledata.core.ThreadContext.current().endCall(pushContext);
                }
                setPushIntent(null);
            }
        }

    }

    /**
     * Walks the asset tree depth first, treating any path whose listing is empty as a file.
     * Example: if led lists Compiled and x.png, it creates the led directory and recurses into
     * led/Compiled and led/x.png. led/x.png lists nothing, so copyAsset copies it.
     */
    private void copyAssetTree(String tree) throws IOException {
        String[] assets = getAssets().list(tree);
        if (assets.length == 0) {
            copyAsset(tree);
        } else {
            File dirHandle = new File(System.getProperty("AndroidRootPath") + tree);
            if (!dirHandle.exists()) {
                dirHandle.mkdir();
            }
            for (int i = 0; i < assets.length; ++i) {
                copyAssetTree(tree + "/" + assets[i]);
            }
        }
    }

    /**
     * Passes the string stored under GuiGlobals.MESSAGE_ACTION in the message intent to
     * handleMessage, inside its own call context.
     */
    public static void handleMessageIntent() {
        if (messageIntent != null) {
            Bundle messageData = messageIntent.getExtras();
            Logger2 logger;
            if (messageData != null) {
                String jsonString = messageData.getString(GuiGlobals.MESSAGE_ACTION);
                logger = AppLogger.getInstance();
                logger.error("MainActivity.HandleMessage:", jsonString);
                ledata.core.ExecutionContext messageContext = ledata.core.ThreadContext.current().beginCall(DataNode.nullNode(), true);
                try {
                    MainActivity.handleMessage(jsonString);
                } finally {
                    ledata.core.ThreadContext.current().endCall(messageContext);
                }

            }
        }
    }

    /**
     * Replays a token saved in AppPreferences first, so OnPushTokenRefreshed runs before
     * OnPushRegistered. The registration callback's input is the literal string deviceToken, not
     * the token. Exceptions, including those from a missing appGui, are logged.
     */
    public static void registerPush() {

        AppPreferences prefs = AppPreferences.getInstance(MainApplication.getAppContext());
        String restoredToken = prefs.getFcmToken();
        Log.d(MainActivity.class.getName(), "aaa restoredToken " + (restoredToken == null ? null : "***"));
        if (restoredToken != null) {
            MainActivity.refreshPushToken(restoredToken);
        }

        try {
            AppLogger.getInstance().info("MainActivity", "RegisterPush ");
            if (appGui.shouldRegisterForPush()) {
                Producer registerPush = appGui.getOnPushRegistered();
                if (registerPush != null) {
                    ledata.core.ExecutionContext registerContext = ledata.core.ThreadContext.current().beginCall(DataNode.wrap("deviceToken"), false);
                    try {
                        registerPush.produce();
                    } finally {
                        ledata.core.ThreadContext.current().endCall(registerContext);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().exception("MainActivity", e);
        }
    }

    /**
     * Builds the filter for the three beacon region actions and a receiver that passes each one to
     * BeaconsHelper. onStart registers them with LocalBroadcastManager, so this must run first, as
     * onCreate does.
     */
    private void initBeaconReceiver() {
        beaconFilter = new IntentFilter();
        beaconFilter.addAction("BeaconServiceRegionEnter");
        beaconFilter.addAction("BeaconServiceRegionExit");
        beaconFilter.addAction("BeaconServiceRegionUpdate");
        beaconReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("MainActivity", "aaa on Receive  " + intent.getAction());
                BeaconsHelper.handleBeaconIntent(context, intent);
            }
        };

    }


    /**
     * Turns the launch intent's extras into a push payload. Example: a pushdata extra of {"id":5}
     * gives {"pushdata":{"id":5},"applicationState":"inactive"}. Without pushdata, any intent with
     * extras still delivers {"applicationState":"inactive"}. Invalid pushdata JSON throws before
     * handlePushPayload, so no callback runs.
     */
    private void handleLaunchIntent() {
        Log.d("MainActivity", "aaa onstart extras" + getIntent().getExtras());
        Intent launchIntent;
        if ((launchIntent = getIntent()) != null && launchIntent != handledLaunchIntent && launchIntent.getExtras() != null) {
            handledLaunchIntent = launchIntent;
            try {
                String pushdataAsString = launchIntent.getStringExtra("pushdata");
                JSONObject launchJSON = new JSONObject();
                if (pushdataAsString != null && !pushdataAsString.isEmpty()) {
                    JSONObject pushDataAsObject = new JSONObject(pushdataAsString);
                    launchJSON.put("pushdata", pushDataAsObject);
                }

                launchJSON.put("applicationState", "inactive");

                ledata.core.ExecutionContext pushContext = ledata.core.ThreadContext.current().beginCall(DataNode.nullNode(), true);
                try {
                    handlePushPayload(DataNode.NodeFactory.fromJsonString(launchJSON.toString()));

                } finally {
                    ledata.core.ThreadContext.current().endCall(pushContext);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void copyAssetsOnce() {
        try {
            // The marker file name combines AssetCopied, a colon and the app's versionName.
            File assetComplete = new File(System.getProperty("AndroidRootPath") + "AssetCopied" + ":" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
            // The marker is created only after the whole tree copies, because an exception skips
            // createNewFile.
            copyAssetTree("led");
            assetComplete.createNewFile();
        } catch (Exception e) {
            AppLogger.getInstance().logError("MainActivity", "handleAssets error", e);
        }
    }

    /**
     * onResume does not call super itself, so each branch must call super.onResume or Android
     * throws SuperNotCalledException.
     */
    protected void resumeActivity() {
        super.onResume();
        registerReceiver(messageReceiver, messageFilter);
        led.template.debug.LogManager.getInstance().onStop();
    }

    /**
     * Runs OnWillEnterForeground first in its own call context; its exceptions are printed and
     * swallowed so resume still happens. Then it calls super.onResume and registers the message
     * receiver. Last, under stateLock, it marks the activity resumed, commits any parked
     * transaction and fires the parked page callbacks.
     */
    protected void resumeApp() {
        ledata.core.ExecutionContext resumeContext = ledata.core.ThreadContext.current().beginCall(DataNode.nullNode(), true);
        try {
            flushGuiActions();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            ledata.core.ThreadContext.current().endCall(resumeContext);
        }

        super.onResume();
        registerReceiver(messageReceiver, messageFilter);
        led.template.debug.LogManager.getInstance().onStop();

        synchronized (MainActivity.stateLock) {
            MainActivity.resumed = true;
            if (pendingTransaction != null) {
                pendingTransaction.commit();
                // Cleared right after commit so the next paused commitTransaction parks a fresh
                // transaction instead of committing this one again.
                pendingTransaction = null;
                if ((pendingGuiShow != null) || (pendingGuiHide != null)) {
                    ledata.core.ExecutionContext newContext = ledata.core.ThreadContext.current().beginCall(DataNode.nullNode(), true);
                    try {
                        if (pendingGuiShow != null) {
                            pendingGuiShow.viewDidAppear();
                            pendingGuiShow = null;
                        }
                        if (pendingGuiHide != null) {
                            pendingGuiHide.viewWillDisappear();
                            pendingGuiHide = null;
                        }
                    } catch (Exception e) {
                        AppLogger.getInstance().exception("MainActivity", e);
                    } finally {
                        ledata.core.ThreadContext.current().endCall(newContext);
                    }
                }

            }
        }


    }

    /**
     * Opens no call context of its own; resumeApp wraps it in one.
     */
    public void flushGuiActions() {
        if (appGui != null) {
            Producer action = appGui.getOnWillEnterForeground();
            if (action != null) {
                action.produce();
            }

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12 goes to pictureManager. Facebook login results go to the SDK callback
        // manager when GuiGlobals has a Facebook helper, and anything else is only logged.
        if (requestCode == 12) {
            pictureManager.onActivityResult(requestCode, resultCode, data);
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            if (GuiGlobals.getFacebook() != null) {
                GuiGlobals.getFacebook().createCallbackManager().onActivityResult(requestCode, resultCode, data);
            } else {
                AppLogger.getInstance().debug("MainActivity", "onActivityResult getFacebookManager == null ; requestCode " + requestCode + " ,resultCode " + resultCode + " data " + data);
            }
        } else {
            AppLogger.getInstance().debug("MainActivity", "onActivityResult  requestCode " + requestCode + " ,resultCode " + resultCode + " data " + data);
        }
    }


    @Override
    public void onBackPressed() {
        // a visible on-screen back button takes the press; the system back
        // is ignored for two seconds after that
        if (backButton != null && backButton.getVisibility() == View.VISIBLE) {
            backButton.performClick();
            lastBackPressTime = new Date().getTime();
        } else if (new Date().getTime() > lastBackPressTime + 2000) {
            super.onBackPressed();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fresco and the app-events logger are started before super.onCreate, so they are ready
        // before any fragment is restored.
        Fresco.initialize(this);

        AppEventsLogger.activateApp(this);
        super.onCreate(savedInstanceState);
        // From here the receivers treat the activity as alive and set pending flags when it is not
        // in the foreground.
        MainActivity.destroyed = false;
        FacebookSdk.sdkInitialize(getApplicationContext());
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                Log.d("Facebook", " oldAccessToken" + oldAccessToken + "; currentAccessToken" + currentAccessToken + " getCurrTok" + AccessToken.getCurrentAccessToken());

            }
        };

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.getWindow().setBackgroundDrawable(null);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootLayout = new FrameLayout(this);
        rootLayout.setId(1048576);
        this.setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Intent pushIntent = getIntent();
        // Lifts all StrictMode checks for this thread, so disk and network work on the main
        // thread, such as asset copying and loadApp, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (pushEnabled) {
            copyAssetsOnce();
        }
        // GuiGlobals must hold the frame and activity before loadApp, which attaches the page
        // container to the main frame.
        GuiGlobals.setMainFrame(rootLayout);
        GuiGlobals.setPushIntent(pushIntent);
        GuiGlobals.setActivity(this);
        if (!resumeReady) {
            loadApp(pushIntent);
        }
        initBeaconReceiver();

        led.template.debug.LogManager.getInstance().startAuthListening();


    }

    /**
     * Shuts down background managers, resets globals and thread contexts, then ends the process
     * with System.exit. No static state survives into a new activity instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.destroyed = true;
        accessTokenTracker.stopTracking();
        if (backgroundActions != null) {
            for (BackgroundActions.BackgroundManager action : backgroundActions) {
                action.shutdown();
            }
        }
        backgroundActions = null;
        GuiGlobals.reset();
        rootLayout = null;
        ledata.core.ThreadContext.clearAll();
        appGui = null;
        backButton = null;
        System.exit(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes the next onStart's handleLaunchIntent see this intent; it passes the
        // identity check because it differs from handledLaunchIntent.
        setIntent(intent);
        Log.d("MainActivity", "aaa onNewIntent" + intent.getExtras());
        super.onNewIntent(intent);
    }


    @Override
    protected void onPause() {
        // Unregistered first, matching the registration in both onResume branches.
        unregisterReceiver(messageReceiver);
        if (appGui != null) {

            try {
                ledata.core.ExecutionContext context = ledata.core.ThreadContext.current().beginCall(DataNode.nullNode(), true);
                try {
                    Producer action = appGui.getOnDidEnterBackground();
                    if (action != null)
                        action.produce();
                } finally {
                    ledata.core.ThreadContext.current().endCall(context);
                }
            } catch (Exception e) {
                AppLogger.getInstance().exception("MainActivity", e);
            }

        }

        AppLogger.getInstance().info("onPause", "onPause ended");
        super.onPause();
        synchronized (MainActivity.stateLock) {
            // Cleared after super.onPause, so commitTransaction parks transactions from here until
            // the next resumeApp.
            MainActivity.resumed = false;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Delivers a push or message that arrived while the activity was alive but stopped, then
        // clears each flag so it is handled once.
        if (pendingPush) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            handlePushIntent();
            pendingPush = false;
        }
        if (pendingMessage) {
            handleMessageIntent();
            pendingMessage = false;
        }
    }

    @Override
    protected void onResume() {
        if (resumeReady) {
            resumeActivity();
        } else {
            resumeApp();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Launch extras are handled before foreground is set, so a broadcast arriving meanwhile is
        // still flagged as pending rather than delivered at once.
        handleLaunchIntent();
        LocalBroadcastManager.getInstance(this).registerReceiver(beaconReceiver, beaconFilter);
        led.template.debug.LogManager.getInstance().onResume();
        MainActivity.stopped = false;
        MainActivity.foreground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconReceiver);
        // The debug log manager is paused and resumed with the activity's start and stop.
        led.template.debug.LogManager.getInstance().onPause();
        MainActivity.stopped = true;
        MainActivity.foreground = false;
    }
}
