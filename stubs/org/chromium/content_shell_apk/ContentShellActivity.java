// Stand-in for the Chromium content shell activity (the browser engine is not rebuilt here):
// it runs the app's start hooks in the engine's order and finds the ShellManager in the layout.
package org.chromium.content_shell_apk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;

public abstract class ContentShellActivity extends Activity {
    protected boolean mSkipLaunchBrowser = false;
    private ShellManager mShellManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSkipLaunchBrowser) {
            // Another activity took over; no browser is launched behind it.
            finish();
            return;
        }
        // No native library is loaded and no browser process is started in this stub, unlike
        // Chromium's activity, which does both before finishing initialization.
        loadEarly();
        onLibraryLoaded();
        mShellManager = findShellManager(getWindow().getDecorView());
        // The engine finishes its start once the browser process is up.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishInitialization(savedInstanceState);
            }
        });
    }

    protected void loadEarly() {
    }

    protected void onLibraryLoaded() {
    }

    protected void finishInitialization(Bundle savedInstanceState) {
    }

    public ShellManager getShellManager() {
        return mShellManager;
    }

    public Shell getActiveShell() {
        return mShellManager == null ? null : mShellManager.getActiveShell();
    }

    private static ShellManager findShellManager(View view) {
        if (view instanceof ShellManager) {
            return (ShellManager) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ShellManager found = findShellManager(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
