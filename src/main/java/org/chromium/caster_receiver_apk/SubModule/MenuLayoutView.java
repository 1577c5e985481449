/*
 * Runs the browser menu overlay of a TV receiver. The overlay is a grid of focusable buttons for
 * back, forward, home, exit, refresh, address and collect, plus an address bar that takes text
 * from a phone-side remote IME or from the local soft keyboard. Call initial with the activity
 * after inflation: it looks up the child views and wires their listeners, and every view field
 * stays null until it runs. Focus changes swap icon and background drawables through
 * ImageResourceManager, and show/hide load and unload those images so they are held only while the
 * menu is open. toggleMenu opens and closes the menu and restores earlier focus, while button
 * clicks and urlInputDone hand actions to the activity's navigation and script delegates.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.snowman.R;

import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content_shell.Shell;
import org.chromium.userlog.UserLog;

/**
 * startImeInput passes this object to ImeReceiverPin as the callback, so onAction is the route by
 * which the remote IME submits the address text.
 */
public class MenuLayoutView extends FrameLayout implements ImeReceiverPin.JavaImeCallback {

    private static final String TAG = "MenuLayoutView";
    /**
     * Used only to obtain the ImeReceiverPin instance in startImeInput and in the address input's
     * focus listener.
     */
    private Context mContext;

    /**
     * Base page for both QR code images; loadImageResource appends "?ver_name=" and the bridge
     * service version name each time the menu opens.
     */
    private static final String QRCODE_URL = "http://downloads.example/vendor/html/qrcode/download.html";

    // cached history state used to pick the back / forward icons
    private boolean mHistoryCanBack = false;
    private boolean mHistoryCanForward = false;
    /**
     * Set by show and hide; it follows the visibility of the parent view, which is what actually
     * appears and disappears, not this view's own visibility.
     */
    private boolean mIsMenuVisible = false;
    /**
     * True from showAddressBar until hideAddressBar; only the input container's visibility is tied
     * to it.
     */
    private boolean mIsInputVisible = false;

    /**
     * Assigned only in initial, so clicks, show, urlInputDone or toggleMenu reached before initial
     * would dereference null.
     */
    private TvMainActivity mActivity;
    private FrameLayout mInputContainer;
    private FrameLayout mMenuLayout;
    private EditText mAddressInput;
    private Button mButtonOk;
    /**
     * The back and forward icon frames are kept as fields because both their focus listeners and
     * updateBackForwardImageResource redraw them; the other icons are looked up by id when needed.
     */
    private FrameLayout mBackView;
    private FrameLayout mForwardView;
    /**
     * Shared backdrop whose drawable is swapped to a left, right, center, top or down variant to
     * mark which button cell has focus.
     */
    private FrameLayout mMenuLayoutContentBackground;
    private LinearLayout mBtnBackView;
    private LinearLayout mBtnForwardView;
    private LinearLayout mBtnHomeView;
    private LinearLayout mBtnExitView;
    private LinearLayout mBtnRefreshView;
    private LinearLayout mBtnAddressView;
    private LinearLayout mBtnCollectView;

    /**
     * Recorded by toggleMenu when opening and used when closing; it may be null if nothing in the
     * activity had focus.
     */
    private View mFocusBeforeMenuOpen;

    // invoked by the layout inflater
    public MenuLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Must run once after the layout is inflated and before any other public method, because it
     * resolves every child view by id and installs the focus and click listeners that drive the
     * icons.
     */
    public void initial(TvMainActivity activity) {
        mActivity = activity;
        // find sub view
        mMenuLayoutContentBackground = (FrameLayout) findViewById(R.id.menu_layout_content_background);

        mInputContainer = (FrameLayout) findViewById(R.id.input_container);
        // The address bar starts hidden and appears only through showAddressBar, reached from the
        // address button.
        mInputContainer.setVisibility(View.GONE);
        mAddressInput = (EditText) findViewById(R.id.address_input);
        mButtonOk = (Button) findViewById(R.id.input_ok);
        // Runs after mAddressInput and mButtonOk are looked up, since it installs listeners on
        // both.
        initialAddressInputView();

        mBtnBackView = (LinearLayout) findViewById(R.id.btn_icon_back);
        // On gaining focus the backdrop moves to the left cell and the icon shows its focus image;
        // on losing focus the icon goes back to enabled or disabled according to the cached
        // history flag.
        mBtnBackView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    // The backdrop is not reset when focus leaves; the next button to gain focus
                    // installs its own variant.
                    changeImageResource(mMenuLayoutContentBackground,
                            R.drawable.tv_webview_bg_left);
                    changeImageResource(mBackView,
                            R.drawable.tv_webview_back_focus);
                }
                else
                {
                    // Same enabled/disabled choice as updateBackForwardImageResource, so leaving
                    // the button cannot show an enabled arrow when history has nothing behind.
                    if (mHistoryCanBack) {
                        changeImageResource(mBackView,
                                R.drawable.tv_webview_back_default);
                    }
                    else {
                        changeImageResource(mBackView,
                                R.drawable.tv_webview_back_disable);
                    }
                }

            }

        });
        mBtnBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBack(v);
            }
        });
        // Looked up after the listener is set, which works because the listener only reads the
        // field later, when focus actually changes.
        mBackView = (FrameLayout) findViewById(R.id.icon_back);

        mBtnForwardView = (LinearLayout) findViewById(R.id.btn_icon_forward);
        // Mirror of the back button: right-hand backdrop, forward focus icon, and on blur a
        // default or disabled icon taken from mHistoryCanForward.
        mBtnForwardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    changeImageResource(mMenuLayoutContentBackground,
                            R.drawable.tv_webview_bg_right);
                    changeImageResource(mForwardView,
                            R.drawable.tv_webview_forward_focus);
                }
                else
                {
                    if (mHistoryCanForward) {
                        changeImageResource(mForwardView,
                                R.drawable.tv_webview_forward_default);
                    }
                    else {
                        changeImageResource(mForwardView,
                                R.drawable.tv_webview_forward_disable);
                    }
                }
            }

        });
        mBtnForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickForward(v);
            }
        });
        mForwardView = (FrameLayout) findViewById(R.id.icon_forward);

        mBtnHomeView = (LinearLayout) findViewById(R.id.btn_icon_home);
        mBtnHomeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                // The home icon frame is found by id on every focus change instead of being
                // cached; the same pattern is used by the exit, refresh, address and collect
                // listeners.
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_home);
                if (hasFocus)
                {
                    changeImageResource(mMenuLayoutContentBackground,
                            R.drawable.tv_webview_bg_center);
                    changeImageResource(imv,
                            R.drawable.tv_webview_gohome_focus);
                }
                else
                {
                    changeImageResource(imv,
                            R.drawable.tv_webview_gohome_default);
                }
            }

        });
        mBtnHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHome(v);
            }
        });

        // The exit button uses the lower-left backdrop; it has no disabled state, so blur always
        // restores its default icon.
        mBtnExitView = (LinearLayout) findViewById(R.id.btn_icon_exit);
        mBtnExitView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressWarnings("deprecation")
            public void onFocusChange(View v, boolean hasFocus) {
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_exit);
                if (hasFocus)
                {
                    changeImageResource(mMenuLayoutContentBackground,
                            R.drawable.tv_webview_bg_left_down);
                    changeImageResource(imv,
                            R.drawable.tv_webview_return_focus);
                }
                else
                {
                    changeImageResource(imv,
                            R.drawable.tv_webview_return_default);
                }
            }
        });
        mBtnExitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickExit(v);
            }
        });
        // The refresh button uses the lower-right backdrop and likewise always restores its
        // default icon on blur.
        mBtnRefreshView = (LinearLayout) findViewById(R.id.btn_icon_refresh);
        mBtnRefreshView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressWarnings("deprecation")
            public void onFocusChange(View v, boolean hasFocus) {
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_refresh);
                if (hasFocus)
                {
                    changeImageResource(mMenuLayoutContentBackground,
                            R.drawable.tv_webview_bg_right_down);
                    changeImageResource(imv,
                            R.drawable.tv_webview_reload_focus);
                }
                else
                {
                    changeImageResource(imv,
                            R.drawable.tv_webview_reload_default);
                }
            }

        });
        mBtnRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickRefresh(v);
            }
        });
        // The address button uses the upper-left backdrop; after the address bar closes,
        // hideAddressBar puts focus back here.
        mBtnAddressView = (LinearLayout) findViewById(R.id.btn_icon_address);
        mBtnAddressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressWarnings("deprecation")
            public void onFocusChange(View v, boolean hasFocus) {
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_address);
                if (hasFocus)
                {
                    changeImageResource(mMenuLayoutContentBackground,
                            R.drawable.tv_webview_bg_left_top);
                    changeImageResource(imv,
                            R.drawable.tv_webview_input_focus);
                }
                else
                {
                    changeImageResource(imv,
                            R.drawable.tv_webview_input_default);
                }
            }

        });
        mBtnAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAddressBar(v);
            }
        });
        // The collect button uses the upper-right backdrop and always shows the not-collected icon
        // variants, whatever the current page.
        mBtnCollectView = (LinearLayout) findViewById(R.id.btn_icon_collect);
        mBtnCollectView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressWarnings("deprecation")
            public void onFocusChange(View v, boolean hasFocus) {
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_collect);
                if (hasFocus)
                {
                    changeImageResource(mMenuLayoutContentBackground,
                            R.drawable.tv_webview_bg_right_top);
                    changeImageResource(imv,
                            R.drawable.tv_webview_nocollect_focus);
                }
                else
                {
                    changeImageResource(imv,
                            R.drawable.tv_webview_nocollect_default);
                }
            }

        });
        mBtnCollectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCollect(v);
            }
        });

    }

    /**
     * Wires the EditText and OK button so text can be entered through the remote IME or the local
     * keyboard and submitted to urlInputDone. It finishes by setting TYPE_NULL, so focusing the
     * field does not bring up a keyboard until startImeInput switches the input type.
     */
    private void initialAddressInputView() {
        mAddressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i(TAG, "ZYL: -------url input done, actionid=" + actionId);
                boolean handled = false;
                // Only SEND and GO submit; any other editor action returns false and is left to
                // the default handling. GO is added to the IME options in startImeInput.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    handled = true;
                    urlInputDone(v.getText().toString());
                }
                return handled;
            }
        });

        mAddressInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isEventHandled = false;

                // An Enter or D-pad center press starts IME input on key down, and the matching
                // key up is consumed too, so neither half of the press reaches the EditText's
                // default handling.
                if (event.getAction() == KeyEvent.ACTION_UP
                         && (keyCode == KeyEvent.KEYCODE_ENTER
                         || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    isEventHandled = true;
                }
                else if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    startImeInput(v);
                    isEventHandled = true;
                }

                return isEventHandled;
            }
        });

        mAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "ZYL: focus changed on address input, isFocused="
                        + hasFocus);
                // When the field loses focus the remote IME session stops and the input type
                // returns to TYPE_NULL, so the next time the field is focused no keyboard appears
                // until startImeInput runs again.
                if (!hasFocus) {
                    ImeReceiverPin ime_receiver_pin = ImeReceiverPin
                            .getInstance(mContext);
                    if (ime_receiver_pin != null) {
                        ime_receiver_pin.stopRemoteIme();
                    }
                    mAddressInput.setInputType(InputType.TYPE_NULL);
                }
            }
        });

        mAddressInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean isEventHandled = false;

                // Only the finger-up touch starts IME input; down and move return false and go on
                // to the EditText's own touch handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    startImeInput(view);
                    isEventHandled = true;
                }

                return isEventHandled;
            }

        });

        mButtonOk.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                Button bv = (Button) v;
                if (hasFocus) {
                    // Focused: fully opaque color with RGB 0,100,255. Unfocused: alpha 200 of 255
                    // with RGB 0,100,100.
                    bv.setBackgroundColor(Color.argb(255, 0, 100, 255));
                } else {
                    bv.setBackgroundColor(Color.argb(200, 0, 100, 100));
                }
            }

        });
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                // The OK button submits whatever is currently in the field, the same path as the
                // GO/SEND editor action and the remote IME's onAction.
                urlInputDone(mAddressInput.getText().toString());
            }
        });

        // Starting with TYPE_NULL keeps the keyboard down when the field first takes focus; see
        // startImeInput for how it is raised.
        mAddressInput.setInputType(InputType.TYPE_NULL);
    }

    public boolean isMenuVisible() {
        return mIsMenuVisible;
    }

    /**
     * Images are loaded before the parent becomes visible, so the icons are in place when the menu
     * appears. The parent, not this view, is shown, so this view must sit inside a parent view.
     */
    public void show() {
        //change menu image resurce
        loadImageResource();
        Log.d(TAG, "zyl: menu show");
        // set parent
        ((View) getParent()).setVisibility(View.VISIBLE);
        mIsMenuVisible = true;
    }

    /**
     * Every menu action ends here. Images are released after the parent is hidden, so no blank
     * icons are on screen.
     */
    public void hide() {
        Log.d(TAG, "zyl: menu hide");
        // set parent
        ((View) getParent()).setVisibility(View.GONE);
        mIsMenuVisible = false;
        //release image
        unloadImageResource();
    }

    /**
     * Focuses the field and then starts IME input, which tries the remote phone IME first and
     * otherwise raises the local keyboard.
     */
    public void showAddressBar() {
        mInputContainer.setVisibility(View.VISIBLE);
        mAddressInput.requestFocus();
        mIsInputVisible = true;
        startImeInput(mAddressInput);
    }

    /**
     * Focus returns to the address button only while the menu is still open. urlInputDone calls
     * this before hide, so focus briefly lands on that button before the menu closes.
     */
    public void hideAddressBar() {
        mInputContainer.setVisibility(View.GONE);
        mAddressInput.clearFocus();
        mIsInputVisible = false;
        if (mIsMenuVisible) {
            requestFocus();
            mBtnAddressView.requestFocus();
        }
    }

    public boolean isAddressBarVisible() {
        return mIsInputVisible;
    }

    /**
     * Home is the default because loadImageResource already draws the home icon in its focus
     * state.
     */
    public void setDefaultFocusOnMenu() {
        mBtnHomeView.requestFocus();
    }

    /**
     * Hides the keyboard, then the address bar, then the menu. These run before the empty check,
     * so submitting an empty field still closes everything and navigates nowhere.
     */
    public void urlInputDone(String url) {
        Log.d(TAG, "ZYL: url=" + url);
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddressInput.getWindowToken(), 0);
        hideAddressBar();
        hide();

        if (url.length() == 0) {
            Log.d(TAG, "zyl: user input nothing");
            return;
        }

        // The input is logged before the active shell is checked, so it is recorded even when no
        // navigation follows.
        UserLog.get().packUserLogMessage(UserLog.USER_ACTION_USER_INPUT,
                0.0f, "",
                "", url, true);

        Shell sc = mActivity.getActiveShell();
        if (sc != null) {
            // Text without a dot is treated as a search. For example "cats" becomes a search URL
            // ending "?wd=cats&ie=utf-8", which already contains "http:" and skips the next step.
            if (url.contains(".") == false) {
                url = "http://www.baidu.com/s?wd=" + url + "&ie=utf-8";
            }

            if (url.contains("http:") == false && url.contains("https:") == false) {
                url = "http://" + url;
            }

            // Navigation goes to a new tab and happens only when the activity has an active Shell;
            // otherwise the normalized URL is dropped.
            QuickGetter.getBrowserNavigationDelegate(mActivity)
            .navToUrlInNewTab(url, null);
            Log.i(TAG, 
                    "I want see the url " + url);
        }
    }

    /**
     * The flags are cached on every call, but icons are redrawn only once initial has resolved
     * both frames. loadImageResource calls this on each show to redraw the arrows from the cached
     * flags.
     */
    public void updateBackForwardImageResource(boolean can_back, boolean can_forward) {
        mHistoryCanBack = can_back;
        mHistoryCanForward = can_forward;

        if (mBackView != null && mForwardView != null) {
            if (can_back) {
                changeImageResource(mBackView,
                        R.drawable.tv_webview_back_default);
            }
            else {
                changeImageResource(mBackView,
                        R.drawable.tv_webview_back_disable);
            }

            if (can_forward) {
                changeImageResource(mForwardView,
                        R.drawable.tv_webview_forward_default);
            }
            else {
                changeImageResource(mForwardView,
                        R.drawable.tv_webview_forward_disable);
            }
        }

    }

    /**
     * Both accessors report the flags from the last updateBackForwardImageResource call, not a
     * fresh query of the page history.
     */
    public boolean canNavigateBack() {
        return mHistoryCanBack;
    }
    public boolean canNavigateForward() {
        return mHistoryCanForward;
    }
    /**
     * implement interface JavaImeCallback
     */
    @Override
    public void onAction(final int dummy) {
        // startImeInput gives the remote IME this EditText's Editable, so the text read here is
        // that shared buffer; the int argument is ignored.
        urlInputDone(mAddressInput.getText().toString());
    }

    /**
     * implement onClick listener for menu buttons
     */
    public void clickBack(View v) {
        // Each navigation button follows the same order: act, hide the menu, then ask the system
        // JS delegate to focus the page iframe once the overlay is gone.
        Log.d(TAG, "zyl:click back button");
        QuickGetter.getBrowserNavigationDelegate(mActivity)
                .navGoBack();
        hide();
        QuickGetter.getSystemJsDelegate(mActivity).requestFocusOnIframe();
    }

    public void clickForward(View v) {
        Log.d(TAG, "zyl:click back button");
        QuickGetter.getBrowserNavigationDelegate(mActivity)
                .navGoForward();
        hide();
        QuickGetter.getSystemJsDelegate(mActivity).requestFocusOnIframe();
    }

    public void clickRefresh(View v) {
        Log.d(TAG, "zyl:click refresh or stop button");
        // The reload runs as script in the host page against the iframe element iframe_page_cast_,
        // so only the framed page's window reloads.
        QuickGetter.getContentViewProxy(mActivity).evaluateJavaScript("iframe_page_cast_.contentWindow.location.reload()");
        hide();
        QuickGetter.getSystemJsDelegate(mActivity).requestFocusOnIframe();
    }
    public void clickHome(View v) {
        Log.d(TAG, "zyl:click home page button");
        QuickGetter.getBrowserNavigationDelegate(mActivity)
        .navBackToHomePage();
        hide();
        QuickGetter.getSystemJsDelegate(mActivity).requestFocusOnIframe();
   }
    public void clickExit(View v) {
        Log.d(TAG, "zyl:click exit button");
        // Unlike the other buttons, exit does not hide the menu or move focus; it leaves that to
        // the activity's prepareToExit.
        mActivity.prepareToExit();
    }
    public void clickAddressBar(View v) {
        Log.d(TAG, "zyl:click address button");
        showAddressBar();
    }
    public void clickCollect(View v) {
        Log.d(TAG, "zyl:click collect button");
        // The title and URL are escaped because they are spliced into single-quoted JavaScript
        // literals; a quote in a page title would otherwise end the literal early. The same pair
        // is then saved natively through collectWebSite.
        String title = QuickGetter.getBrowserNavigationDelegate(mActivity).getWebTitle();
        String url = QuickGetter.getBrowserNavigationDelegate(mActivity).getCurrentUrl();
        QuickGetter.getContentViewProxy(mActivity).evaluateJavaScript("window.insertIntoWebCollection('" +
                escapeJsString(title) + " '," +
                "' " +
                escapeJsString(url) + "')");
        collectWebSite(url, title);
        hide();
        QuickGetter.getSystemJsDelegate(mActivity).requestFocusOnIframe();
    }

    // escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // A null value becomes the four letters null placed inside the quotes, so the script
        // receives the string 'null', not a JavaScript null.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first; otherwise the backslashes added for quotes would be
        // doubled as well. For example "it's" becomes "it\'s" and "a\b" becomes "a\\b".
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Finds the BrowserExtension module by name through the activity and casts it, then shows a
     * short toast confirming the site was collected.
     */
    public void collectWebSite(String url, String title){
        BrowserExtension extension = (BrowserExtension)mActivity
                .getModule("BrowserHelper", "BrowserExtension");
        extension.collectWebSite(url, title);
       	 Toast.makeText(mActivity, this.getResources().getString(R.string.WebsiteCollect), Toast.LENGTH_SHORT).show();
    }
    /**
     * When the release config hides the menu button, this returns at once, so the menu can be
     * neither opened nor closed from here.
     */
    public void toggleMenu() {
        Log.d(TAG, "zyl: click menu button on reciever");
        if (ReleaseTvConfig.getConfig(mActivity).mShowMenuBtn == false) {
            return;
        }
        // Closing hands focus back to the view saved on the last open, if a view held focus when
        // the menu opened.
        if (isMenuVisible()) {
            hide();
            // give focus back to the view that had it before the menu opened
            if (mFocusBeforeMenuOpen != null) {
                mFocusBeforeMenuOpen.requestFocus();
            }
        }
        else {
            //UserLog Code
            UserLog.get().packUserLogMessage(UserLog.USER_ACTION_INVOKE_MENU,
                    0.0f, "",
                    "", "", true);
            // Captured before show and setDefaultFocusOnMenu move focus onto the menu; if the
            // activity had no focused view this stays null and nothing is restored on close.
            mFocusBeforeMenuOpen = mActivity.getCurrentFocus();
            show();
            setDefaultFocusOnMenu();
        }
    }

    /**
     * Draws the resting state: the center backdrop, the back/forward arrows from the cached
     * history flags, and the home icon in its focus variant because setDefaultFocusOnMenu focuses
     * home right after show. Both QR frames load from the network with the bridge service's
     * version name appended and get a white background.
     */
    private void loadImageResource() {
        // load main image
        ImageResourceManager image_manager = ImageResourceManager.getInstance();
        image_manager.loadImage(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_center);
        // load back and forward image
        updateBackForwardImageResource(mHistoryCanBack, mHistoryCanForward);
        //load center image
        FrameLayout imv_home = (FrameLayout)findViewById(R.id.icon_home);
        image_manager.loadImage(imv_home, R.drawable.tv_webview_gohome_focus);

        FrameLayout imv_address = (FrameLayout)findViewById(R.id.icon_address);
        image_manager.loadImage(imv_address, R.drawable.tv_webview_input_default);

        FrameLayout imv_collect = (FrameLayout)findViewById(R.id.icon_collect);
        image_manager.loadImage(imv_collect, R.drawable.tv_webview_nocollect_default);

        FrameLayout imv_exit = (FrameLayout)findViewById(R.id.icon_exit);
        image_manager.loadImage(imv_exit, R.drawable.tv_webview_return_default);

        FrameLayout imv_refresh = (FrameLayout)findViewById(R.id.icon_refresh);
        image_manager.loadImage(imv_refresh, R.drawable.tv_webview_reload_default);

        //load qr code
        SeldaNixTvBridgeClient bridge_client = (SeldaNixTvBridgeClient)mActivity.getModule("CastLinkerHelper", "SeldaNixTvBridgeClient");
        FrameLayout imv_qrcode_1 = (FrameLayout)findViewById(R.id.icon_qrcode_1);
        image_manager.loadImageFromUrl(imv_qrcode_1, QRCODE_URL + "?ver_name=" + bridge_client.getServiceVerName());
        imv_qrcode_1.setBackgroundColor(Color.WHITE);

        FrameLayout imv_qrcode_2 = (FrameLayout)findViewById(R.id.icon_qrcode_2);
        image_manager.loadImageFromUrl(imv_qrcode_2, QRCODE_URL + "?ver_name=" +  bridge_client.getServiceVerName());
        imv_qrcode_2.setBackgroundColor(Color.WHITE);

    }
    /**
     * Releases every image loadImageResource set. The backdrop goes last and is the only frame
     * unloaded with the flag true.
     */
    private void unloadImageResource() {
        ImageResourceManager image_manager = ImageResourceManager.getInstance();
        // unload back and forward image
        image_manager.unloadImage(mBackView, false);
        image_manager.unloadImage(mForwardView, false);
        //unload center image
        FrameLayout imv_home = (FrameLayout)findViewById(R.id.icon_home);
        image_manager.unloadImage(imv_home, false);

        FrameLayout imv_address = (FrameLayout)findViewById(R.id.icon_address);
        image_manager.unloadImage(imv_address, false);

        FrameLayout imv_collect = (FrameLayout)findViewById(R.id.icon_collect);
        image_manager.unloadImage(imv_collect, false);

        FrameLayout imv_exit = (FrameLayout)findViewById(R.id.icon_exit);
        image_manager.unloadImage(imv_exit, false);

        FrameLayout imv_refresh = (FrameLayout)findViewById(R.id.icon_refresh);
        image_manager.unloadImage(imv_refresh, false);

        //unload qr code
        FrameLayout imv_qrcode_1 = (FrameLayout)findViewById(R.id.icon_qrcode_1);
        image_manager.unloadImage(imv_qrcode_1, false);
        FrameLayout imv_qrcode_2 = (FrameLayout)findViewById(R.id.icon_qrcode_2);
        image_manager.unloadImage(imv_qrcode_2, false);

        // unload main image
        image_manager.unloadImage(mMenuLayoutContentBackground, true);
    }

    /**
     * Unloads before loading so the old drawable is released before the new one is set. Unlike
     * loadImageResource and unloadImageResource, this checks for a null manager and skips the
     * change after logging.
     */
    private void  changeImageResource( FrameLayout img_frame, int res_id) {
        ImageResourceManager img_manager = ImageResourceManager.getInstance();
        if (img_manager == null) {
            Log.e(TAG, "ImageResourceManager is null");
            return;
        }
        // first unload image
        img_manager.unloadImage(img_frame, false);
        // then load the new image
        img_manager.loadImage(img_frame, res_id);
    }

    /**
     * Focuses the field and first offers its Editable to the phone-side remote IME with this
     * object as callback. If there is no ImeReceiverPin instance, or it reports that it did not
     * start, the local keyboard is raised instead.
     */
    public void startImeInput(View view) {
        boolean phone_ime_started = false;
        ImeReceiverPin ime_receiver_pin = ImeReceiverPin
                .getInstance(mContext);
        TextView tv = (TextView) view;
        tv.requestFocus();
        if (ime_receiver_pin != null) {
            phone_ime_started = ime_receiver_pin.startRemoteJavaIme(
                    tv.getEditableText(), this);
        }

        if (phone_ime_started == false) { // 手机端没有运行或没有连接，用本机显示软键盘
            long now = System.currentTimeMillis();
            int meta_state = 0;
            MotionEvent upEvent = MotionEvent.obtain(now, now,
                    MotionEvent.ACTION_UP, 0, 0, meta_state);
            // Replaces TYPE_NULL with URI text input so the local keyboard can accept an address.
            tv.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_URI);
            // GO is added to the existing options so the keyboard's action key sends
            // IME_ACTION_GO, which the editor action listener treats as submit.
            tv.setImeOptions(tv.getImeOptions()
                    | EditorInfo.IME_ACTION_GO);
            // if acition == up, will display soft keyboard
            tv.onTouchEvent(upEvent);
            // The synthetic event came from MotionEvent.obtain, so it is returned to the pool once
            // the touch has been handled.
            upEvent.recycle();
        }
    }

}
