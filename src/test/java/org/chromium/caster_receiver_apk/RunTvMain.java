package org.chromium.caster_receiver_apk;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.Shell;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.seldanix.snowman.R;

/**
 * The start example (not run by `mvn test`): `mvn -q test -Dtest=RunTvMain [-Durl=http://...]`.
 * Robolectric plays the Android host; since no page runs, the run plays the first page reaching
 * DOMContentLoaded (and the home page telling the app it has loaded), then prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunTvMain {

    @Test
    public void run() throws InterruptedException {
        // An unset or empty -Durl starts as the launcher does; any other value is sent as an
        // ACTION_VIEW of that address.
        String url = System.getProperty("url");
        Intent intent = url == null || url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClass(RuntimeEnvironment.getApplication(), TvMainActivity.class);
        TvMainActivity activity = Robolectric.buildActivity(TvMainActivity.class, intent).setup().get();
        // Runs the tasks setup posted before the page events are played.
        ShadowLooper.idleMainLooper();

        ContentViewProxy proxy = (ContentViewProxy) activity.getModule("BrowserHelper", "ContentViewProxy");
        ((SystemJsDelegate) proxy.getJavascriptInterface("jSystem")).notifyDOMContentLoaded();
        // The home page's loaded call is played only for a launcher start, the one start that has
        // no address of its own.
        if (intent.getData() == null) {
            ((SystemJsDelegate) proxy.getJavascriptInterface("jSystem")).notifyHomePageLoaded();
        }
        // The cover's showing time is measured on the wall clock: let it pass for real.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the fake clock 100 ms and sleeps 100 ms, so about 80 rounds fit in
            // the 8 s.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }

        // Still visible after the 8 s means the cover did not close.
        boolean cover_up = activity.findViewById(R.id.startup_screen).getVisibility() == View.VISIBLE;
        System.out.println("startup cover: " + (cover_up ? "shown" : "closed"));
        System.out.println("active tab: " + activity.getActiveShell().getName() + " " + activity.getActiveShell().getUrl());
        for (Shell shell : activity.getShellManager().getShells()) {
            System.out.println("open tab: " + shell.getName() + " " + shell.getUrl());
        }
        for (String script : proxy.getEvaluatedScripts()) {
            System.out.println("script sent to the page: " + script);
        }
    }
}
