/*
 * Groups the on-screen UI modules of the receiver. loadEarly builds and shows a startup cover
 * before any helper exists and keeps it in a static field, which the next UiHelper constructed
 * takes along with a new network status view. onBrowserStarting measures the screen and adds a
 * circle animation. onBrowserReady adds switching covers, the menu, a web loader, an input-method
 * view and a mouse pointer linked to the remote gesture receiver, then has the startup cover check
 * its image with the server. onSeldaNixClientBridgeInited starts an update check.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.snowman.R;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv;
import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.IframeUrlChangeCover;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.SubModule.MousePointerView;
import org.chromium.caster_receiver_apk.SubModule.NativeAppWebLoader;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;
import org.chromium.caster_receiver_apk.SubModule.TabQuickSwitchCover2;
import org.chromium.caster_receiver_apk.SubModule.TabSwitchingCover2;

public class UiHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "UiHelper";
    /**
     * Carries the cover from loadEarly to the constructor; if loadEarly has not run first, null is
     * stored under StartupScreenControl.
     */
    private static StartupScreenControl mStartupScreenControl = null;

    public UiHelper(TvMainActivity main_activity) {
        super(main_activity);

        putModule("StartupScreenControl", mStartupScreenControl);
        mStartupScreenControl = null; // handed on; the next loadEarly makes a new one
        putModule("NetworkStatusUi", new NetworkStatusUi(tv_main_activity_));
    }

    public static void loadEarly(TvMainActivity main_activity) {
        mStartupScreenControl = new StartupScreenControl(main_activity);
        mStartupScreenControl.showEnterCover();
    }

    @Override
    public void onBrowserStarting() {
        // setupMenuLayout, run later from onBrowserReady, reads SystemInfo.getScreenInfo, so this
        // measurement comes first.
        SystemInfo.measureScreen(tv_main_activity_,
                (FrameLayout) tv_main_activity_.findViewById(R.id.contentview_video_layer));
        putModule("CircleAnimView", new CircleAnimView(tv_main_activity_));
    }

    @Override
    public void onBrowserReady() {
        putModule("TabSwitchingCover2", new TabSwitchingCover2(tv_main_activity_));
        putModule("TabQuickSwitchCover2", new TabQuickSwitchCover2(
                tv_main_activity_));
        putModule("IframeUrlChangeCover", new IframeUrlChangeCover(tv_main_activity_));

        setupMenuLayout();
        putModule("NativeAppWebLoader", new NativeAppWebLoader(tv_main_activity_));
        putModule("ImeView", new ImeView(tv_main_activity_,
                (FrameLayout) tv_main_activity_.findViewById(R.id.over_layer)));

        // create mouse pointer asap
        MousePointerView mouse_pointer_view = new MousePointerView(tv_main_activity_);
        putModule("MousePointerView", mouse_pointer_view);
        // link it with remote guesture receiver
        ((RemoteGuestureReceiver) tv_main_activity_.getModule("CastLinkerHelper",
                "RemoteGuestureReceiver")).SetMousePointer(mouse_pointer_view);

        ((StartupScreenControl) getModule("StartupScreenControl"))
                .checkStartupImageWithServer();
    }

    /**
     * Builds the auto updater with the bridge client from CastLinkerHelper and the configured
     * update path, registers it, and starts a check with both flags false.
     */
    public void onSeldaNixClientBridgeInited() {
        AutoUpdateTv auto_updater = new AutoUpdateTv(tv_main_activity_, "SeldaNix_TV.apk",
                tv_main_activity_.getPackageName(), "update_info_tv.log",
                (SeldaNixTvBridgeClient) tv_main_activity_.getHelper("CastLinkerHelper")
                        .getModule("SeldaNixTvBridgeClient"), ReleaseTvConfig.getConfig(
                        tv_main_activity_).mAutoUpdatePath);
        putModule("AutoUpdateTv", auto_updater);
        auto_updater.StartCheckUpdate(false, false);
    }

    private void setupMenuLayout() {
        FrameLayout menu_layout_container = (FrameLayout) tv_main_activity_
                .findViewById(R.id.menu_layout_container);
        LayoutInflater inflater = (LayoutInflater) tv_main_activity_
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        if (screen_info == null) {
            Log.e(TAG, "setupMenuLayout(): screen_info is null");
        }
        int screen_width = screen_info.ScreenWidth;
        int screen_height = screen_info.ScreenHeight;
        float dpi_scale = screen_info.DpiScale;

        Log.d(TAG, "setupMenuLayout(): screenwidth=" + screen_width + ", dpi=" + dpi_scale);

        MenuLayoutView menu_view;
        // Width in density-independent units picks the layout: 3840 px at scale 2.0 gives 1920,
        // above 1900, so the high-density menu; 1280 px at scale 1.0 gives 1280, so the regular
        // one.
        if (screen_width / dpi_scale > 1900) {
            menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_hdpi_layout, null);
        } else {
            menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_layout, null);
        }
        menu_layout_container.addView(menu_view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The view is attached to its container and registered before initial runs on it.
        putModule("MenuLayoutView", menu_view);
        menu_view.initial(tv_main_activity_);

    }
}
