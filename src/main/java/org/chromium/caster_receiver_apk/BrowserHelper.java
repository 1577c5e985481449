/*
 * Connects the browser content view to the app. At start it appends command-line switches read
 * from an asset file and registers the shell, proxy, extension, tab and navigation modules. Once
 * the browser is ready it attaches the video layer, a browser state listener and the phone IME.
 * The listener handles iframe URL changes: it shows network toasts for the error page and resets
 * cast UI and key capture on page casts. Unless it returned early, it then forwards every change
 * to page script. onBrowserReady reads "ContentViewProxy", which onBrowserStarting registers, so
 * starting must run first.
 */
package org.chromium.caster_receiver_apk;

import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.seldanix.snowman.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.chromium.base.CommandLine;
import org.chromium.caster_receiver_apk.InputModule.JsCatchedKey;
import org.chromium.caster_receiver_apk.SubModule.BrowserExtension;
import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.chromium.caster_receiver_apk.SubModule.BrowserPhoneIme;
import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.PageTabsManager;
import org.chromium.caster_receiver_apk.SubModule.QuickGetter;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONObject;

public class BrowserHelper extends TvMainActivity.ModulesHelper {
	private static final String TAG = "BrowserHelper";

	public BrowserHelper(TvMainActivity main_activity) {
		super(main_activity);
	}

	// Reacts to iframe URL changes reported by the browser
	ContentViewCore.BrowserStateListener mBrowserStateListener = new ContentViewCore.BrowserStateListener() {
		@Override
		public void OnIframeUrlChange(String notify_text, String target_url) {
			Log.i(TAG, "OnIframeUrlChange(): Notify_text=" + notify_text + " target_url=" + target_url);
			
			// For the error page, no network means an early return that skips cast handling and
			// the script notification. With a network it shows the longer toast and continues.
			if(target_url.equals("data:text/html,chromewebdata")){
				Log.d(TAG,"dev: the url is invalid, redirect it to baidu search");
				NetworkStatusUi networkStatusInstance = (NetworkStatusUi) tv_main_activity_.getModule("UiHelper", "NetworkStatusUi");
				if (!networkStatusInstance.isNetworkOK()){
					String no_network_alert = tv_main_activity_.getResources().getString(R.string.configureTVnetwork);
					Toast.makeText(tv_main_activity_, no_network_alert,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(tv_main_activity_, R.string.configureURLnetwork,
						Toast.LENGTH_LONG).show();
			}

			// Only "ifr_page_cast" resets the cast UI, clears captured keys and records the URL.
			// Other notify texts go straight to the script notification.
			if (notify_text.equals("ifr_page_cast")) {
				CircleAnimView circle_anim_view = (CircleAnimView) tv_main_activity_.getHelper("UiHelper")
						.getModule("CircleAnimView");
				circle_anim_view.hideCircleAnimView();
				circle_anim_view.setVideoBufferingCircleStatus(false);

				// It is necessary to refresh JsCatchedKey list per each URL change request
				((JsCatchedKey) tv_main_activity_.getModule("InputHelper", "JsCatchedKey")).clearAllJsCatchedKeyCode();

				Log.i(TAG, "OnIframeUrlChange(): new URL=" + target_url);
				BrowserNavigationDelegate navigation_delegate = (BrowserNavigationDelegate) getModule(
						"BrowserNavigationDelegate");
				navigation_delegate.setCurrentUrl(target_url);

				MenuLayoutView menu_layout_view = (MenuLayoutView) tv_main_activity_.getModule("UiHelper",
						"MenuLayoutView");
				// When no menu view is registered, the URL is still recorded but the back/forward
				// images are not refreshed.
				if (menu_layout_view != null) {
					menu_layout_view.updateBackForwardImageResource(navigation_delegate.navCanGoBack(),
							navigation_delegate.navCanGoForward());
				}
				
				Log.i(TAG, "OnIframeUrlChange(): DONE");
			}

			// Trigger Web MVP model update
			ContentViewProxy content_view_proxy = QuickGetter.getContentViewProxy(tv_main_activity_);
			 // JSONObject.quote escapes and double-quotes both values so they form valid JS string
			 // literals. For example, ifr_page_cast and about:blank give
			 // AppContextReciever.onIframeUrlChange("ifr_page_cast","about:blank").
			 if (content_view_proxy != null) {
		        content_view_proxy.ensuredEvalScript(
		            "AppContextReciever.onIframeUrlChange("
		                + JSONObject.quote(notify_text) + "," + JSONObject.quote(target_url) + ")");
		      }
		}
	};

	@Override
	public void onBrowserStarting() {
		// The asset switches are appended before any browser module below is created.
		loadStartupParameter();
		
		putModule("ShellManager", tv_main_activity_.getShellManager());
		// onBrowserReady retrieves this proxy by this key to attach the video layer and listener.
		putModule("ContentViewProxy", tv_main_activity_.getShellManager().getContentViewProxy());

		putModule("BrowserExtension", new BrowserExtension(tv_main_activity_, tv_main_activity_.getShellManager()));
		putModule("PageTabsManager", new PageTabsManager(tv_main_activity_, tv_main_activity_.getShellManager()));
		
		// The iframe listener reads this delegate on each page-cast change to store the URL and
		// query back/forward state.
		putModule("BrowserNavigationDelegate", new BrowserNavigationDelegate(tv_main_activity_));
	}

	@Override
	public void onBrowserReady() {
		ContentViewProxy content_view_proxy = (ContentViewProxy) getModule("ContentViewProxy");
		content_view_proxy.coreSetVideoLayoutLayer((FrameLayout) tv_main_activity_
				.findViewById(R.id.contentview_video_layer));
		// From here on, iframe URL changes are delivered to mBrowserStateListener.
		content_view_proxy.coreSetBrowserStateListener(mBrowserStateListener);

		BrowserPhoneIme browser_phone_ime = new BrowserPhoneIme(tv_main_activity_);
		putModule("BrowserPhoneIme", browser_phone_ime);
		// The IME is both a module and a core-changed listener, so it is notified when the proxy's
		// core changes.
		content_view_proxy.addCoreChangedListener(browser_phone_ime);

		// Reset the full screen video view creator
		FullScreenVideo.resetFullVideoViewCreator();
	}

	// Reads startup_parameters.cfg from the assets and appends its switches
	// and arguments to the browser command line.
	private void loadStartupParameter() {
		// try-with-resources closes the asset stream. If the asset is missing, an IOException
		// skips the whole method body and nothing is appended.
		try (InputStream is = tv_main_activity_.getAssets().open("startup_parameters.cfg")) {

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int data;

			// Input is read byte by byte: newline and tab become a space and carriage return is
			// dropped, so "--a\r\n--b" becomes "--a --b".
			while ((data = is.read()) != -1) {
				if (data == '\n' || data == '\t') {
					outStream.write(' ');
				} else if (data == '\r') {
					continue;
				} else {
					outStream.write(data);
				}
			}

			String all = outStream.toString();
			all.replaceAll("\n", " ");
			Log.w("ContentShellActivity", "==>DevDebug: all= " + all);

			// Splitting on single spaces keeps empty entries for adjacent separators, so
			// "--a\t\n--b" gives ["--a", "", "--b"]. Trailing empty entries are removed by
			// String.split.
			final String[] my_command_line = all.split(" ");
			CommandLine.getInstance().appendSwitchesAndArguments(my_command_line);

		} catch (IOException e) {
			Log.w("ContentShellActivity", "==>DevDebug:LoadStartupParameter IO error ");
		} catch (Exception e) {
			// Any other exception raised while reading or appending is logged rather than thrown,
			// so browser startup continues.
			Log.e("ContentShellActivity", "==>DevDebug:LoadStartupParameter lang error ");
		}
	}
}
