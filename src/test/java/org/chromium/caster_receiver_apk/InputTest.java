/*
 * Robolectric tests that drive TvMainActivity the way a TV remote and a paired phone do. Key
 * events go through activity.dispatchKeyEvent. Phone gestures arrive as JSON remote-control
 * messages, and IME text and actions arrive as calls on the phone pin. Each test starts from the
 * launcher with the home page loaded through the base class, then checks focus, visibility, the
 * active tab's URL or the scripts evaluated in the page. The cursor tests must create the
 * pointer's service through startWithCursor, because cursor() reads the field it sets; after each
 * test the phone is detached so the next test starts with none.
 */
package org.chromium.caster_receiver_apk;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.util.ArrayList;
import java.util.List;

import org.chromium.caster_receiver_apk.InputModule.JsCatchedKey;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.SubModule.CursorService;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.MousePointerView;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.seldanix.snowman.R;

@RunWith(RobolectricTestRunner.class)
public class InputTest extends TvMainTestBase {
    /**
     * The second page the tests open over the home page; it is never the home page, so the
     * off-home behaviour (history, edge hints) applies to it.
     */
    private static final String PAGE = "http://www.example.com/a";
    /**
     * Set only by startWithCursor and read by cursor(); it stays null in tests that never show the
     * pointer.
     */
    private CursorService mCursor;

    @After
    public void detachPhone() {
        // Undoes the attachPhone(true) that the address-bar test makes, then runs the looper so
        // the detach is handled before the base class tears the activity down.
        ImeReceiverPin.getInstance(RuntimeEnvironment.getApplication()).attachPhone(false);
        idle();
    }

    /**
     * Online, BACK on the second page returns to home with no dialog, and BACK on home shows the
     * exit dialog. Offline, BACK on the page does not navigate at all and goes straight to the
     * exit dialog.
     */
    @Test
    public void backGoesBackInHistoryElseOrOfflineOpensExitDialogOnCancel() throws Exception {
        String home = startWithHomeLoaded();
        networkUp();
        open(PAGE);
        pressKey(KEYCODE_BACK);
        assertEquals(home, activeUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        pressKey(KEYCODE_BACK);
        assertExitDialogFocusedOnCancel();

        open(PAGE);
        setActiveNetwork(null);
        // Runs the tasks due in the next 600 ms of the fake clock so the lost network is handled
        // before BACK is pressed.
        idleFor(600);
        pressKey(KEYCODE_BACK);
        assertEquals(PAGE, activeUrl());
        assertExitDialogFocusedOnCancel();
    }

    @Test
    public void keysThePageRegisteredGoToThePageAndAreConsumed() {
        startWithHomeLoaded();
        // The object the page calls to register the key codes it wants to handle itself.
        JsCatchedKey keys = (JsCatchedKey) proxy().getJavascriptInterface("jJsCatchedKey");
        keys.addJsCatchedKeyCode(KEYCODE_DPAD_UP);
        assertTrue(key(ACTION_DOWN, KEYCODE_DPAD_UP));
        assertTrue(key(ACTION_UP, KEYCODE_DPAD_UP));
        // 19 is KEYCODE_DPAD_UP; the second argument is the action, 0 for ACTION_DOWN and 1 for
        // ACTION_UP, so each half of the press produced exactly one script.
        assertEquals(1, count("onJsCatchedKey(19,0)"));
        assertEquals(1, count("onJsCatchedKey(19,1)"));

        open(PAGE); // a new page forgets the keys the old one registered
        pressKey(KEYCODE_DPAD_UP);
        // Still 1: the press on the new page sent no script, so the registration did not survive
        // the navigation.
        assertEquals(1, count("onJsCatchedKey(19,0)"));
    }

    @Test
    public void menuKeyTogglesMenuOnHomeAndBackClosesAddressBarThenMenu() {
        startWithHomeLoaded();
        View menu = activity.findViewById(R.id.menu_layout_container);
        // With nothing focused, MENU opens the menu and puts focus on the home button; a second
        // MENU closes it.
        pressKey(KEYCODE_MENU); // nothing has focus yet
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(activity.findViewById(R.id.btn_icon_home).isFocused());
        pressKey(KEYCODE_MENU);
        assertEquals(View.GONE, menu.getVisibility());

        View page = activity.getActiveShell().getContentView();
        page.requestFocus();
        pressKey(KEYCODE_MENU);
        pressKey(KEYCODE_MENU);
        // Opening and closing the menu hands focus back to the view that held it, here the page.
        assertTrue(page.isFocused());
        pressKey(KEYCODE_MENU);
        View address = activity.findViewById(R.id.btn_icon_address);
        address.performClick();
        View bar = activity.findViewById(R.id.input_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // BACK unwinds one layer at a time: the address bar first, with focus returning to its
        // menu button, then the menu, and only after that would it reach the exit dialog.
        pressKey(KEYCODE_BACK);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(address.isFocused());
        pressKey(KEYCODE_BACK);
        assertEquals(View.GONE, menu.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void phoneMovesDriveCursorAndScrollHintsAtEdgesOffHome() throws Exception {
        startWithCursor();
        View top = activity.findViewById(R.id.gradient_blue_top);
        View bottom = activity.findViewById(R.id.gradient_blue_bottom);
        phone("MOVE", 0.5, 0.5);
        // 0.5,0.5 puts the pointer at 160,235, half of the 320 by 470 screen that cursor() draws
        // on, and the arrow image is expected 10 px up and left of that point. waitFor is used
        // because the pointer window updates on the real clock as well as the fake one.
        assertTrue(waitFor(() -> cursor().endsWith("arrow_38 at (150,225)")));
        phone("MOVE", 0.5, 1);
        // At the bottom edge only the bottom hint shows; at the top edge only the top hint shows,
        // and the arrow stops at y 0 instead of going 10 px above the screen.
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.GONE, top.getVisibility());
        phone("MOVE", 0.5, 0);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.VISIBLE, top.getVisibility());
        assertTrue(waitFor(() -> cursor().endsWith("at (150,0)")));

        // On the home page neither edge hint is shown, even with the pointer at the bottom edge.
        nav().navBackToHomePage();
        idle();
        phone("MOVE", 0.5, 1);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void phoneClickTapsAtPointerWithWaveAndDragPressesMovesReleases() throws Exception {
        startWithCursor();
        final List<String> touches = new ArrayList<String>();
        // Records each touch the page receives as "action x,y", with coordinates truncated to
        // whole pixels.
        activity.getActiveShell().getContentView().setOnTouchListener((v, e) ->
                touches.add(e.getAction() + " " + (int) e.getX() + "," + (int) e.getY()));
        phone("MOVE", 0.5, 0.5);
        phone("{\"type\":\"CLICK\"}");
        // A CLICK taps at the pointer's point: ACTION_DOWN (0) and then ACTION_UP (1), both at
        // 160,235.
        assertEquals("[0 160,235, 1 160,235]", touches.toString());
        ImageView wave = (ImageView) ((FrameLayout) activity.findViewById(R.id.over_layer)).getChildAt(1);
        assertEquals(R.drawable.click_wave, shadowOf(wave.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(wave).getAnimations().get(0).hasStarted());
        // The wave is placed 50 px up and left of the tap at 160,235.
        assertEquals("110,185", wave.getLeft() + "," + wave.getTop()); // centred on the pointer

        touches.clear();
        phone("{\"type\":\"DRAG_START\"}");
        phone("DRAG_MOVE", 0.25, 0.25);
        phone("{\"type\":\"DRAG_END\"}");
        // A drag presses at the pointer, moves with ACTION_MOVE (2) to 0.25 of the screen, 80,117
        // (117.5 truncated), and releases there.
        assertEquals("[0 160,235, 2 80,117, 1 80,117]", touches.toString());
    }

    @Test
    public void mouseOffHidesCursorAndLockedRemoteInputIsDropped() throws Exception {
        startWithCursor();
        phone("{\"type\":\"MOUSE_ON\"}");
        assertTrue(waitFor(() -> cursor().contains("arrow_38 at")));
        phone("{\"type\":\"MOUSE_OFF\"}");
        assertTrue(waitFor(() -> !cursor().contains("arrow_38")));

        RemoteGuestureReceiver receiver = (RemoteGuestureReceiver) module("CastLinkerHelper", "RemoteGuestureReceiver");
        // While remote input is locked the MOUSE_ON message is dropped, so the pointer view is not
        // showing even after the looper has run.
        receiver.LockRemoteInput();
        phone("{\"type\":\"MOUSE_ON\"}");
        assertFalse(((MousePointerView) module("UiHelper", "MousePointerView")).isShowing());
        receiver.UnlockRemoteInput();
        phone("{\"type\":\"MOUSE_ON\"}");
        assertTrue(waitFor(() -> cursor().contains("arrow_38 at")));
    }

    @Test
    public void addressBarTakesPhoneInputWithHintElseDeviceKeyboard() throws Exception {
        startWithHomeLoaded();
        TextView field = (TextView) activity.findViewById(R.id.address_input);
        View hint = activity.findViewById(R.id.ime_input_hint);
        clickMenuButton(R.id.btn_icon_address);
        // With no phone attached the field takes a URI through the device keyboard and the phone
        // hint is not shown.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, field.getInputType());
        assertEquals(View.INVISIBLE, hint.getVisibility());
        // The first BACK closes the address bar and the second closes the menu, leaving the home
        // page ready for the next click.
        pressKey(KEYCODE_BACK);
        pressKey(KEYCODE_BACK);

        ImeReceiverPin pin = ImeReceiverPin.getInstance(activity);
        pin.attachPhone(true);
        clickMenuButton(R.id.btn_icon_address);
        assertTrue(waitFor(() -> hint.getVisibility() == View.VISIBLE));
        pin.receivePhoneText("www.example.com/p");
        idle();
        assertEquals("www.example.com/p", field.getText().toString());
        int tabs = activity.getShellManager().getShells().size();
        pin.receivePhoneAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("http://www.example.com/p", activeUrl());
        // GO opens the address in a new tab and hides the menu.
        assertEquals(tabs + 1, activity.getShellManager().getShells().size());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_layout_container).getVisibility());
    }

    @Test
    public void dispatcherDropsUnmatchedUpDitherAndLockedKeysAndGivesVideoKeysFirst() {
        startWithHomeLoaded();
        ((JsCatchedKey) proxy().getJavascriptInterface("jJsCatchedKey")).addJsCatchedKeyCode(KEYCODE_ENTER);
        // An UP with no matching DOWN is not consumed, and BACK therefore does not reach the exit
        // dialog.
        assertFalse(key(ACTION_UP, KEYCODE_BACK));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        key(ACTION_DOWN, KEYCODE_ENTER);
        key(ACTION_DOWN, KEYCODE_ENTER);
        key(ACTION_UP, KEYCODE_ENTER);
        // 66 is KEYCODE_ENTER. The second DOWN, with no UP in between, is dropped, so only one
        // down script was sent.
        assertEquals(1, count("onJsCatchedKey(66,0)"));

        KeyboardDispatcher dispatcher = (KeyboardDispatcher) module("InputHelper", "KeyboardDispatcher");
        dispatcher.lockKeyboard(true);
        try {
            // A locked keyboard consumes nothing and forwards nothing to the page. The finally
            // block unlocks it even when an assertion fails, so the rest of the test and the
            // teardown still get keys.
            assertFalse(key(ACTION_DOWN, KEYCODE_ENTER));
            key(ACTION_UP, KEYCODE_ENTER);
        } finally {
            dispatcher.lockKeyboard(false);
        }
        // Still only the UP pressed before the lock; the locked UP was dropped.
        assertEquals(1, count("onJsCatchedKey(66,1)"));

        proxy().enterFullscreenVideo();
        idle();
        pressKey(KEYCODE_ENTER);
        // During fullscreen video the video takes ENTER first, so the page gets no new down
        // script.
        assertEquals(1, count("onJsCatchedKey(66,0)"));
        pressKey(KEYCODE_BACK);
        // BACK closes the video rather than opening the exit dialog.
        assertNull(FullScreenVideo.getActiveInstance());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void startWithCursor() {
        // The home page must have loaded before the cursor service is created. Opening the second
        // page afterwards makes the edge hints apply.
        startWithHomeLoaded();
        mCursor = createCursorService();
        open(PAGE);
    }

    private boolean key(int action, int code) {
        // Returns whether the activity consumed the event and does not run the looper, unlike
        // pressKey.
        return activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private int count(String script) {
        int n = 0;
        for (String s : scripts()) {
            // Each evaluated script counts once if it contains the text, however many times it
            // contains it.
            n += s.contains(script) ? 1 : 0;
        }
        return n;
    }

    private void phone(String type, double x, double y) {
        // Java prints the doubles in full, so phone("MOVE", 0.5, 1) sends
        // {"type":"MOVE","x":0.5,"y":1.0}.
        phone("{\"type\":\"" + type + "\",\"x\":" + x + ",\"y\":" + y + "}");
    }

    private void phone(String json) {
        ((SeldaNixTvBridgeClient) module("CastLinkerHelper", "SeldaNixTvBridgeClient")).receiveRemoteControlMessage(json);
        idle();
    }

    /** What the cursor window draws: "Bitmap for resource:...arrow_38 at (x,y)" when shown. */
    private String cursor() {
        // The pointer window is taken to be the last view added to the cursor service's window
        // manager; it is drawn onto a 320 by 470 bitmap, and the shadow canvas's text record of
        // what was drawn is returned.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                mCursor.getSystemService(Context.WINDOW_SERVICE))).getViews();
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        views.get(views.size() - 1).draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription();
    }
}
