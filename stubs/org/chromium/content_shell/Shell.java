// Stand-in for one content shell (a browser tab; the engine is not rebuilt here): it keeps the
// tab's history and the app's ex-data, and tells its ShellManager when it loads a URL.
package org.chromium.content_shell;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class Shell extends FrameLayout {
    private final ShellManager mShellManager;
    private final String mName;
    private final View mContentView;
    private final List<String> mHistory = new ArrayList<String>();
    private int mHistoryIndex = -1;
    private Object mExData;

    Shell(Context context, ShellManager shell_manager, String name) {
        super(context);
        mShellManager = shell_manager;
        mName = name;
        mContentView = new View(context);
        mContentView.setFocusable(true);
        mContentView.setFocusableInTouchMode(true);
        addView(mContentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public String getName() {
        return mName;
    }

    public void setExData(Object ex_data) {
        mExData = ex_data;
    }

    public Object getExData() {
        return mExData;
    }

    public View getContentView() {
        return mContentView;
    }

    public void loadUrl(String url) {
        while (mHistory.size() > mHistoryIndex + 1) {
            mHistory.remove(mHistory.size() - 1);
        }
        mHistory.add(url);
        mHistoryIndex++;
        mShellManager.onShellLoadUrl(this, url);
    }

    public String getUrl() {
        return mHistoryIndex < 0 ? "" : mHistory.get(mHistoryIndex);
    }

    // No page runs here, so the address stands for the page's title.
    public String getTitle() {
        return getUrl();
    }

    public boolean canGoBack() {
        return mHistoryIndex > 0;
    }

    public boolean canGoForward() {
        return mHistoryIndex < mHistory.size() - 1;
    }

    public void goBack() {
        if (canGoBack()) {
            mHistoryIndex--;
            mShellManager.onShellLoadUrl(this, getUrl());
        }
    }

    public void goForward() {
        if (canGoForward()) {
            mHistoryIndex++;
            mShellManager.onShellLoadUrl(this, getUrl());
        }
    }
}
