package com.melsadex.join.homed.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.ShadowHostActivityGroup;
import com.melsadex.join.homed.stb.ShadowSdkSandboxActivityAuthority;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The search page with the remote: without a keyword it shows the server's hot list; letters picked with the D-pad
 * and OK on the full keyboard show above the keys and give the server's results; a second search while the page is
 * open replaces them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp",
        shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchKeyboardTest {
    ActivityController<HostActivity> c;

    @Test
    public void typedLettersShowAndSearchAndASecondKeywordReplacesThem() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        try {
            SearchActivity search = open();
            // no keyword: the hot list (the server's ranking)
            assertTrue(waitFor("热门推荐").toString(), waitFor("热门推荐").contains("星际远航"));

            // from the keys down to the keyboard types, the full keyboard, back up to its letters
            for (int i = 0; i < 6 && !search.keyboard.typeGrid.hasFocus(); i++) {
                key(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            for (int i = 0; i < 3 && focus().getTag() != KeyboardLayout.KeyboardType.FULL; i++) {
                key(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            key(KeyEvent.KEYCODE_DPAD_UP);
            typeKey(search, "S");
            typeKey(search, "H");
            assertEquals("SH", search.input.getText().toString());
            List<String> texts = waitFor("搜索结果共2个");
            assertTrue(texts.toString(), texts.contains("深海救援") && texts.contains("山海故事"));

            c.newIntent(EntryRouter.getHostedEntry(HostActivity.ID_SEARCH).putExtra("keyword", "xj"));
            texts = waitFor("搜索结果共1个");
            assertEquals("xj", search.input.getText().toString());
            assertTrue(texts.toString(), texts.contains("星际远航"));
            assertFalse(texts.toString(), texts.contains("山海故事"));
        } finally {
            server.stop();
        }
    }

    /** From the keys' top row right to the hot keywords: a keyword shown whole on screen takes the focus. */
    @Test
    public void theKeysLeadToAShownHotKeyword() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        try {
            open();
            waitFor("热门搜索");
            key(KeyEvent.KEYCODE_DPAD_UP);
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            Rect shown = new Rect();
            assertTrue(String.valueOf(focus()), focus().getClass() == TextView.class && focus().getGlobalVisibleRect(shown)
                    && shown.height() == focus().getHeight());
        } finally {
            server.stop();
        }
    }

    private SearchActivity open() throws Exception {
        RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (!StbApp.isLogin() || StbApp.root == null); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        c = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_SEARCH)).setup().windowFocusChanged(true);
        return (SearchActivity) c.get().getCurrentActivity();
    }

    /** Moves to the letter's key with the D-pad, then OK. */
    private void typeKey(SearchActivity search, String letter) throws Exception {
        View target = search.keyboard.grid.findViewWithTag(letter);
        int[] t = new int[2];
        int[] f = new int[2];
        target.getLocationOnScreen(t);
        for (int i = 0; i < 20 && focus() != target; i++) {
            focus().getLocationOnScreen(f);
            key(t[0] > f[0] ? KeyEvent.KEYCODE_DPAD_RIGHT : t[0] < f[0] ? KeyEvent.KEYCODE_DPAD_LEFT
                    : t[1] > f[1] ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private View focus() {
        return c.get().getWindow().getDecorView().findFocus();
    }

    private void key(int code) throws Exception {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            c.get().getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, action, code, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private List<String> waitFor(String text) throws Exception {
        List<String> texts = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !texts.contains(text); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            texts.clear();
            SearchActivityTest.collect(c.get().getWindow().getDecorView(), texts);
        }
        return texts;
    }
}
