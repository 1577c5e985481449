/*
 * Hosts the browser-based receiver screen and groups its features into named helpers, each holding
 * named modules. The base activity's callbacks loadEarly and onLibraryLoaded register the helpers
 * in a fixed order. onCreate and finishInitialization then call onBrowserStarting and
 * onBrowserReady on each helper in that order. Key, touch and generic motion events go first to
 * dispatcher modules from the input helper and fall through to the browser when not handled.
 * Leaving the foreground posts an exit that logs the session length, stops the HTTP server and
 * ends the process, guarded by a token that onResume bumps to cancel it.
 */
package org.chromium.caster_receiver_apk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.snowman.R;

import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.seldanix.service_client.ReadXmlSettings;
import com.trans.gamelauncher.GameLauncher;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chromium.base.CommandLine;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.InputModule.TouchDispatcher;
import org.chromium.caster_receiver_apk.SubModule.AdotHelper;
import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.chromium.caster_receiver_apk.SubModule.HttpServerHelper;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.content_shell_apk.ContentShellActivity;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class TvMainActivity extends ContentShellActivity {
    private static final String TAG = "TvMainActivity";

    /**
     * Registry of modules keyed by name. A module stored with putModule(Object) is keyed by its
     * fully qualified class name, so the Class overload of getModule finds it. A module stored
     * under a short name is found only by the String overload. Subclasses fill the registry in
     * their constructor and in the two lifecycle hooks.
     */
    public static class ModulesHelper {
        private HashMap<String, Object> modules_list_ = new HashMap<String, Object>();
        protected TvMainActivity tv_main_activity_ = null;

        public ModulesHelper(TvMainActivity main_activity) {
            tv_main_activity_ = main_activity;
        }

        /**
         * Returns null and logs an error when the name is absent; a name mapped to null also
         * yields null, but without the log.
         */
        public Object getModule(String module_name) {
            Object module;
            if (!modules_list_.containsKey(module_name)) {
                Log.e(TAG, "getModule(): no contains module name=" + module_name);
                module = null;
            } else {
                module = modules_list_.get(module_name);
            }

            return module;
        }

        /**
         * Looks up by fully qualified class name, so it finds only modules stored through
         * putModule(Object) or under that exact string; the cast is unchecked, so a wrong type
         * surfaces at the caller's assignment.
         */
        @SuppressWarnings("unchecked")
        public <T> T getModule(Class<T> module_clazz) {
            if (!modules_list_.containsKey(module_clazz.getName())) {
                return null;
            }
            return (T) modules_list_.get(module_clazz.getName());
        }

        /**
         * No-op by default; TvMainActivity calls this from onCreate and onBrowserReady from
         * finishInitialization, on each helper in creation order.
         */
        public void onBrowserStarting() {
        }

        public void onBrowserReady() {
        }

        /**
         * Overwrites any module already stored under the same name.
         */
        protected void putModule(String module_name, Object module) {
            modules_list_.put(module_name, module);
        }

        /**
         * Keys by the runtime class, so a subclass instance is not found through its superclass's
         * Class.
         */
        protected void putModule(Object module) {
            String module_name = module.getClass().getName();
            Log.i(TAG, "putModule(): Object name=" + module_name);
            modules_list_.put(module_name, module);
        }
    }

    // util handler on main thread
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    // object to handle keyboard & touch msg
    private KeyboardDispatcher mKeyboardDispatcher;
    private TouchDispatcher mTouchDispatcher;

    /**
     * Set by directLaunchSubActivity from a VIEW intent's data or an html5 game extra, either of
     * which can be null; null or empty makes finishInitialization go to the home page.
     */
    private String mStartupUrl = "";
    /**
     * Elapsed-realtime base for the session length reported in prepareToExit.
     */
    private long mActivityStartTime;

    /**
     * Bumped by onResume and prepareToExit; a posted exit runs only if the value it captured is
     * still current, so a later resume or exit request cancels an earlier pending one.
     */
    int mTimeoutShutDownToken = 0;
    /**
     * Set by keepAliveWhenPaused; while false, onSaveInstanceState schedules an exit.
     */
    boolean mNeedKeepAlive = false;
    /**
     * When set, exitSeldaNix calls finish before ending the process.
     */
    boolean mRemoveFromActivityStackWhenClose = false;
    private boolean mIsActivityReadyToUse = false;
    private boolean mActivityIsPaused = true;

    /**
     * Helpers by name for direct lookups; the list below holds the same helpers in creation order,
     * the order used for lifecycle hooks and by quickGet.
     */
    public HashMap<String, ModulesHelper> mModulesHelperMap = new HashMap<String, ModulesHelper>();
    public ArrayList<ModulesHelper> mModuleHelperListInOrder = new ArrayList<ModulesHelper>();

    /**
     * Builds a loopback URL to the game page under the app's data directory and sets it as the
     * game home page on the browser navigation module.
     */
    public Runnable mStartGameCallback = new Runnable() {
        public void run() {
            String url = "http://127.0.0.1:9820/data/data/" + getPackageName() + "/asset_res/game/game.html";
            Log.d(TAG, "start game url=" + url);

            BrowserNavigationDelegate browser_nav_delegate = (BrowserNavigationDelegate) getModule(
                    "BrowserHelper", "BrowserNavigationDelegate");
            browser_nav_delegate.setGameHomePage(url);
        }
    };

    /**
     * quickGet cache keyed by class name; this class only adds entries, so a module later replaced
     * inside its helper is still returned from here.
     */
    private HashMap<String, Object> mModuleQuickGetMap = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken first so the reported duration includes startup.
        mActivityStartTime = SystemClock.elapsedRealtime();
        mSkipLaunchBrowser = false;
        // A native-game launch skips the fullscreen flag and the helper hooks, and
        // mSkipLaunchBrowser keeps onResume, onPause and onStop from touching helpers.
        if (directLaunchSubActivity()) {
            mSkipLaunchBrowser = true;
            super.onCreate(savedInstanceState);
        }else{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
            super.onCreate(savedInstanceState);
            // Calls onBrowserStarting on every helper in the ordered list, first to last.
            for(int i = 0; i < mModuleHelperListInOrder.size(); i++) {
                Log.i(TAG, "onCreate(): onBrowserStarting class="+mModuleHelperListInOrder.get(i));
                mModuleHelperListInOrder.get(i).onBrowserStarting();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        MobclickAgent.onResume(this);
        mActivityIsPaused = false;
        // Cancels any exit posted by prepareToExit that has not run yet, so returning before then
        // keeps the process alive.
        mTimeoutShutDownToken++;

        // Receivers registered here are unregistered in onPause, so they are active only while the
        // activity is in the foreground.
        if(!mSkipLaunchBrowser){
			AdotHelper adot_helper = (AdotHelper) getHelper(
					"ThirdPartyHelper").getModule(
					"AdotHelper");
			if (adot_helper != null) {
				adot_helper.registerStatusReceiver();
			}

			NetworkStatusUi network_status_ui = (NetworkStatusUi) getHelper(
					"UiHelper").getModule(
					"NetworkStatusUi");
			if (network_status_ui != null) {
				network_status_ui.registerStatusReceiver();
			}
		}
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        mActivityIsPaused = true;
        
        // Both branches report the pause to the analytics agent after super.onPause; the browser
        // branch first releases the receivers registered in onResume.
        if(mSkipLaunchBrowser){
            super.onPause();
            MobclickAgent.onPause(this);
        }else{
            AdotHelper adot_helper = (AdotHelper) getHelper(
                    "ThirdPartyHelper").getModule("AdotHelper");
            if (adot_helper != null) {
                adot_helper.unregisterStatusReceiver();
            }

            NetworkStatusUi network_status_ui = (NetworkStatusUi) getHelper(
                    "UiHelper").getModule("NetworkStatusUi");
            if (network_status_ui != null) {
                network_status_ui.unregisterStatusReceiver();
            }

            super.onPause();
            MobclickAgent.onPause(this);
        }
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Unless keepAliveWhenPaused was called, saving state counts as leaving and schedules an
        // exit.
        if (!mNeedKeepAlive) {
            mNeedKeepAlive = false;
            prepareToExit();
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        
        if(mSkipLaunchBrowser){
            super.onStop();
        }else{
            // A browser launch stops its HTTP server on every stop and then schedules the process
            // exit, which a resume before the posted runnable runs can still cancel.
            HttpServerHelper http_server = (HttpServerHelper) getHelper(
                    "UtilsHelper").getModule("HttpServerHelper");
            if (http_server != null){
                http_server.stopHttpServer();
            }
            super.onStop();
            prepareToExit();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Ends the whole process after super.onDestroy, so no static state survives into a later
        // launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void keepAliveWhenPaused() {
        mNeedKeepAlive = true;
    }

    public void removeFromActivityStackWhenClose() {
        mRemoveFromActivityStackWhenClose = true;
    }

    /**
     * Returns null for an unknown name; getModule and the other lookups below dereference the
     * result, so callers must pass a registered helper name, while hasModule checks it.
     */
    public ModulesHelper getHelper(String helper_name) {
        return mModulesHelperMap.get(helper_name);
    }

    public Object getModule(String helper_name, String module_name) {
        return getHelper(helper_name).getModule(module_name);
    }

    /**
     * Same as the String lookup but keyed by class name, and logs a stack trace on a miss to show
     * the calling site.
     */
    public <T> T getModule(String helper_name, Class<T> module_clazz) {
        T obj = getHelper(helper_name).getModule(module_clazz);
        if (obj == null) {
            Log.e(TAG, "getModule(): no contains helper=" + helper_name + " module name="
                    + module_clazz.getName(), new Throwable());
        }

        return obj;
    }

    /**
     * Searches helpers in creation order and returns the first module stored under the class's
     * full name, caching the hit; misses are not cached, so a module added later by a hook is
     * found on the next call.
     */
    public <T> T quickGet(Class<T> clazz) {
        if (!mModuleQuickGetMap.containsKey(clazz.getName())) {
            for (int i = 0; i < mModuleHelperListInOrder.size(); i++) {
                Object module = mModuleHelperListInOrder.get(i).getModule(clazz);
                if (module != null) {
                    mModuleQuickGetMap.put(clazz.getName(), module);

                    @SuppressWarnings("unchecked")
                    T t = (T) module;
                    return t;
                }
            }

            Log.e(TAG, "quickGet(): no contains module name=" + clazz.getName(), new Throwable());
            return null;
        } else {
            Object module = mModuleQuickGetMap.get(clazz.getName());
            @SuppressWarnings("unchecked")
            T t = (T) module;
            return t;
        }
    }

    /**
     * Unlike getModule, tolerates an unknown helper and returns false instead of failing.
     */
    public boolean hasModule(String helper_name, String module_name) {
        ModulesHelper helper = getHelper(helper_name);
        return helper != null && helper.getModule(module_name) != null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the keyboard dispatcher reports the key as processed, its consumed flag becomes the
        // result and the browser never sees the key; otherwise the event goes to the superclass.
        KeyboardDispatcher.InputProcessResult process_result = new KeyboardDispatcher.InputProcessResult();
        if (getKeyboardDispatcher() != null) {
            boolean key_processed = getKeyboardDispatcher().dispatchKeyEvent(event,
                    process_result);
            if (key_processed) {
                return process_result.input_consumed_;
            }
        }

        Log.i(TAG, "dispatchKeyEvent(): to browser keycode=" + event.getKeyCode() + " keyaction="
                + event.getAction());
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A true result from the touch dispatcher consumes the event; otherwise the browser
        // handles it.
        if (getTouchDispatcher() != null && getTouchDispatcher().dispatchTouchEvent(event)) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (getTouchDispatcher() != null && getTouchDispatcher().dispatchGenericMotionEvent(event)) {
            return true;
        }

        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void loadEarly() {
        // Sets the main layout, registers BaseHelper so it leads the ordered list, and shows the
        // startup cover through UiHelper before any other helper exists.
        setContentView(R.layout.main_activity);

        // create basehelper
        mModulesHelperMap.put("BaseHelper", new BaseHelper(this));
        mModuleHelperListInOrder.add(getHelper("BaseHelper"));

        UiHelper.loadEarly(this);
    }

    @Override
    protected void onLibraryLoaded() {
        // Inflates the content view into its container at full size, then creates the remaining
        // helpers.
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout content_view_container = (FrameLayout) this
                .findViewById(R.id.content_view_container);
        FrameLayout content_whole_layout = (FrameLayout) inflater.inflate(R.layout.content_view,
                null);
        content_view_container.addView(content_whole_layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        initialHelpers();
    }

    @Override
    protected void finishInitialization(Bundle savedInstanceState) {
        Log.i(TAG, "finishInitialization(): command line=" + CommandLine.getInstance().getNativeCommandLineString());


        //fane feature, retrive information from intent
        try {
            // Runs only when the manifest channel metadata matches one specific channel, ignoring
            // case. Without the KeyString extra, the app hands off to a specific external launcher
            // activity if that package is installed, passing its own process name, and exits
            // either way. With the extra it carries on.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            String channel_name = info.metaData.getString("UMENG_CHANNEL");
            if(!channel_name.equals("")){
                if(channel_name.equalsIgnoreCase("tianwei")){
                    String key_string = getIntent().getStringExtra("KeyString");
                    if (key_string == null) {
                        //User start me
                        Log.w(TAG, "User Lanucher it");

                        boolean faneinstalled = false;

                        // Linear scan of installed packages for that exact package name, stopping
                        // at the first match.
                        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
                        for(int count=0; count < packages.size(); count++) {
                            PackageInfo packageInfo = packages.get(count);
                            if(packageInfo.packageName.equals("com.TDiJoy.fane")) {
                                faneinstalled = true;
                                Log.w(TAG, "faneinstalled");
                                break;
                            }
                        }
                        if (faneinstalled) {
                            ComponentName comp = new ComponentName("com.TDiJoy.fane", "com.TDiJoy.fane.LoadActivity");
                            Intent fane_intent = new Intent();
                            fane_intent.setComponent(comp);
                            Log.e(TAG, this.getApplicationInfo().processName);
                            fane_intent.putExtra("APPString", this.getApplicationInfo().processName);
                            Log.w(TAG, "Will Exit");

                            startActivity(fane_intent);
                            // exitSeldaNix ends the process, so nothing after this in
                            // finishInitialization runs on this path.
                            this.exitSeldaNix();
                        } else {
                            this.exitSeldaNix();
                        }


                    } else {
                        //Fane start me
                        Log.w(TAG, String.format("Get String form Intent:%s",key_string));
                        Log.w(TAG, "Fane Lanuch me");
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get apllication fail");
            e.printStackTrace();
        }

        // Helpers get onBrowserReady in creation order, so a later helper can use modules an
        // earlier helper added.
        for(int i = 0; i < mModuleHelperListInOrder.size(); i++) {
            Log.i(TAG, "finishInitialization(): onBrowserReady class="+mModuleHelperListInOrder.get(i));
            mModuleHelperListInOrder.get(i).onBrowserReady();
        }

        // load url, if we have
        if (mStartupUrl == null || mStartupUrl.isEmpty()) {
            ((BrowserNavigationDelegate) getModule("BrowserHelper",
                    "BrowserNavigationDelegate")).navBackToHomePage();
        } else {
            ((BrowserNavigationDelegate) getModule("BrowserHelper",
                    "BrowserNavigationDelegate")).navToNewUrl(mStartupUrl);
            // the first page of a start from an address counts as the main page
            final SystemJsDelegate js_delegate = (SystemJsDelegate) getModule("UtilsHelper", "SystemJsDelegate");
            js_delegate.addDOMContentLoadedListener(new SystemJsDelegate.DOMContentLoadedListener() {
                public void onEventFired() {
                    js_delegate.removeDOMContentLoadedListener(this);
                    ((StartupScreenControl) getModule("UiHelper", "StartupScreenControl")).startupMainpageLoadDone();
                }

                // Accepts every tab, so the first event from any tab counts.
                public boolean tabFilter(String tab_name) {
                    return true;
                }
            });
        }

        // The start log is sent five seconds (5000 ms) later on the main thread, not during
        // initialization.
        mMainThreadHandler.postDelayed(new Runnable() {
            public void run() {
                String content_id = ReadXmlSettings.getContentId(TvMainActivity.this);
                Log.i(TAG, "finishInitialization(): send start log contentId=" + content_id);
                UserLog.packUserLogMessage(UserLog.USER_ACTION_START_SELDANIX, 0f, "", content_id, "", true);
            }
        }, 5000);

        Log.i(TAG, "finishInitialization(): done");
    }

    /**
     * Fetched on first use and cached; a null result is looked up again on the next event.
     */
    private KeyboardDispatcher getKeyboardDispatcher() {
        if (mKeyboardDispatcher == null) {
            mKeyboardDispatcher = (KeyboardDispatcher) getModule("InputHelper",
                    "KeyboardDispatcher");
        }

        return mKeyboardDispatcher;
    }

    private TouchDispatcher getTouchDispatcher() {
        if (mTouchDispatcher == null) {
            mTouchDispatcher = (TouchDispatcher) getModule("InputHelper",
                    "TouchDispatcher");
        }

        return mTouchDispatcher;
    }

    /**
     * A null intent gives null; otherwise the intent's data URI as a string, which may itself be
     * null.
     */
    private static String getUrlFromIntent(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }

    /**
     * Reads the launch intent before the browser starts. A VIEW action supplies its data as the
     * startup URL, and a TYPE of html5 then replaces it with the GAME extra. A TYPE of native
     * parses GAME as JSON with packageName, gameName and controllerUrl, starts the game launcher
     * activity and returns true. Malformed JSON or a missing key only prints the stack trace and
     * returns false, so the browser starts as usual.
     */
    private boolean directLaunchSubActivity(){
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.d(TAG, "zyl: action="+action+",type="+ type);
        String gametype = intent.getStringExtra("TYPE");
        String game = intent.getStringExtra("GAME");

        Log.d(TAG, "dxy: game=" + game + ", type = " + gametype + ",  intent = " + intent.toString());

        if (action != null && action.equals("android.intent.action.VIEW")) {
            mStartupUrl = getUrlFromIntent(intent);
            Log.d(TAG, "zyl: url received is:" + mStartupUrl);
        }

        if (gametype != null && gametype.equals("html5")) {
            mStartupUrl = game;
            Log.d(TAG, "dxy: mStartupUrl = " + mStartupUrl);
        }

        if (gametype != null && gametype.equals("native")) {
            Log.d(TAG, "dxy: TRANSMENSION NATIVE GAME HAS STARTED");
             try {
                 JSONObject data_obj = new JSONObject(game);
                 Intent nativeIntent = new Intent(this, GameLauncher.class);
                 nativeIntent.putExtra("packageName", data_obj.getString("packageName"));
                 nativeIntent.putExtra("gameName", data_obj.getString("gameName"));
                 nativeIntent.putExtra("controllerUrl", data_obj.getString("controllerUrl"));
                 nativeIntent.putExtra("seldanixVersion", CurrentAppVersion.getVerName(this));
                 startActivity(nativeIntent);
                 Log.d(TAG, "dxy: TRANSMENSION NATIVE GAME HAS STARTED");
                 return true;
             }catch (JSONException e){
                 e.printStackTrace();
             }
        }
        return false;
    }

    /**
     * Set by outside callers; this class never clears it.
     */
    public void setActivityIsReadyToUse() {
        mIsActivityReadyToUse = true;
    }

    public boolean isActivityReadyToUse() {
        return mIsActivityReadyToUse;
    }

    public boolean isActivityPaused() {
        return mActivityIsPaused;
    }

    /**
     * Captures a fresh token and posts the exit to the main thread; if onResume or another
     * prepareToExit bumps the token first, the run does nothing. Example: token 3 is captured,
     * onResume makes it 4, and the runnable sees 3 != 4 and returns.
     */
    public void prepareToExit() {
        Log.i(TAG, "prepareToExit");
        mTimeoutShutDownToken++;
        final int timeout_token = mTimeoutShutDownToken;
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                if (timeout_token == mTimeoutShutDownToken) {
                    // Duration is logged in minutes: 90000 ms gives 90000 / 1000 / 60 = 1.5.
                    long duration = SystemClock.elapsedRealtime() - mActivityStartTime;
                    String content_id = ReadXmlSettings
                            .getContentId(TvMainActivity.this);
                    Log.i(TAG, "prepareToExit(): send end log contentId=" + content_id);

                    UserLog.packUserLogMessage(UserLog.USER_ACTION_EXIT_SELDANIX,
                            (duration / 1000f / 60), "", content_id, "",
                            true);
                    // Blocks the main thread for one second between queuing the exit log and
                    // ending the process.
                    SystemClock.sleep(1000);
                    exitSeldaNix();
                }
            }
        });
    }

    /**
     * Stops the HTTP server, tells the bridge client the shutdown is deliberate, finishes the
     * activity if requested, then calls System.exit, so it does not return.
     */
    private void exitSeldaNix() {
        Log.i(TAG, "exitSeldaNix");

        // stop http server
        HttpServerHelper http_server = (HttpServerHelper) getHelper(
                "UtilsHelper").getModule("HttpServerHelper");
        if (http_server != null) {
            http_server.stopHttpServer();
        }

        if (getModule("CastLinkerHelper", "SeldaNixTvBridgeClient") != null) {
            ((SeldaNixTvBridgeClient) getModule("CastLinkerHelper",
                    "SeldaNixTvBridgeClient")).indicateActivityShutDownWithoutCrash();
        }

        if (mRemoveFromActivityStackWhenClose) {
            this.finish();
        }

        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Creation order, after BaseHelper from loadEarly, fixes the hook and quickGet order: browser,
     * input, utils, cast link, UI, third party. The names must match the strings that lookups
     * elsewhere use.
     */
    private void initialHelpers() {
        // create browser helper
        mModulesHelperMap.put("BrowserHelper", new BrowserHelper(this));
        mModuleHelperListInOrder.add(getHelper("BrowserHelper"));

        // create input helper
        mModulesHelperMap.put("InputHelper", new InputHelper(this));
        mModuleHelperListInOrder.add(getHelper("InputHelper"));

        // create utils helper
        mModulesHelperMap.put("UtilsHelper", new UtilsHelper(this));
        mModuleHelperListInOrder.add(getHelper("UtilsHelper"));

        // create cast link helper
        mModulesHelperMap.put("CastLinkerHelper", new CastLinkerHelper(this));
        mModuleHelperListInOrder.add(getHelper("CastLinkerHelper"));
        
        // create ui helper
        mModulesHelperMap.put("UiHelper", new UiHelper(this));
        mModuleHelperListInOrder.add(getHelper("UiHelper"));

        // create 3rd party helper
        mModulesHelperMap.put("ThirdPartyHelper", new ThirdPartyHelper(this));
        mModuleHelperListInOrder.add(getHelper("ThirdPartyHelper"));
    }

}
