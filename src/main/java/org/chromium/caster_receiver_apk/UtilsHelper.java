/*
 * Registers the activity's utility modules and wires them into the browser once it starts. The
 * system delegate, scroll effect and HTTP server helper exist from construction. The download
 * manager is built only at browser start, because it needs the content view proxy; it then serves
 * both as the shell's downloader and as the page's jDownloadManager object. Browser start also
 * launches the local HTTP server.
 */
package org.chromium.caster_receiver_apk;

import cn.seldanix.process_utils.ReleaseTvConfig;

import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.SubModule.HttpServerHelper;
import org.chromium.caster_receiver_apk.SubModule.QuickGetter;
import org.chromium.caster_receiver_apk.SubModule.ScrollEffect;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.content.browser.ContentViewProxy;

public class UtilsHelper extends TvMainActivity.ModulesHelper {
    public UtilsHelper(TvMainActivity main_activity) {
        super(main_activity);

        // These strings are the lookup keys, and onBrowserStarting fetches two of these modules by
        // the same strings, so renaming a key here means renaming it there.
        putModule("SystemJsDelegate", new SystemJsDelegate(main_activity));
        putModule("ScrollEffect", new ScrollEffect(main_activity));
        putModule("HttpServerHelper", new HttpServerHelper(main_activity));
    }

    @Override
    public void onBrowserStarting() {
        ContentViewProxy content_view_proxy = QuickGetter.getContentViewProxy(tv_main_activity_);
        content_view_proxy.addJavascriptInterface(getModule("SystemJsDelegate"), "jSystem");

        // Browser downloads, and the download page's interface
        DownloadManager download_manager = new DownloadManager(tv_main_activity_, content_view_proxy);
        putModule("DownloadManager", download_manager);
        QuickGetter.getShellManager(tv_main_activity_).setShellDownloader(download_manager);
        content_view_proxy.addJavascriptInterface(download_manager, "jDownloadManager");

        // A game build's home page is served by the local server
        boolean listening = ((HttpServerHelper) getModule("HttpServerHelper")).startHttpServer();
        // The game start callback needs both a listening server and a production mode ending in
        // "game", so a game build whose server fails to start does not run it.
        if (listening && ReleaseTvConfig.getConfig(tv_main_activity_).mProductionMode.endsWith("game")) {
            tv_main_activity_.mStartGameCallback.run();
        }
    }
}
