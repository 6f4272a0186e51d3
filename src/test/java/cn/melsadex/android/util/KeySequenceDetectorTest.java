/*
 * Feeds key codes to a detector holding one named key pattern and one item pattern with an intent.
 * It checks which calls return true and which listener method hears of a match. The listener
 * records item matches through onSequenceItem and claims those with an intent; named patterns go
 * to onKeySequence. A second test sets an auto-clear delay and checks that a gap longer than it
 * drops the keys typed so far.
 */
package cn.melsadex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeySequenceDetectorTest {
    private final List<String> fired = new ArrayList<>();
    private final List<String> items = new ArrayList<>();

    /**
     * Each test builds its own detector; both listener methods write into this instance's lists.
     */
    private KeySequenceDetector detector() {
        return new KeySequenceDetector(2, new KeySequenceDetector.OnKeySequenceListenerExt() {
            @Override
            public boolean onSequenceItem(String key, KeySequenceDetector.SequenceItem item) {
                items.add(key);
                // True marks the item as handled; the test item has an intent, so this returns
                // true.
                return item.intent != null;
            }

            @Override
            public void onKeySequence(String name) {
                fired.add(name);
            }
        });
    }

    @Test
    public void firesOnItsPatternOnly() {
        KeySequenceDetector d = detector();
        d.addPattern("report", new int[]{KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN});
        KeySequenceDetector.SequenceItem item = new KeySequenceDetector.SequenceItem();
        item.id = "debug";
        // An item's keys are given by name, separated by commas.
        item.key_names = "1,2,3";
        item.intent = "intent://?package=p";
        d.addPattern(item);

        // keys before the pattern do not matter; a wrong key in it does
        for (int k : new int[]{KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN}) {
            // KEYCODE_DPAD_UP breaks MENU, MENU, DOWN, DOWN, so none of these five calls completes
            // the pattern.
            assertFalse(d.onKeyDown(k));
        }
        d.onKeyDown(KeyEvent.KEYCODE_MENU);
        d.onKeyDown(KeyEvent.KEYCODE_MENU);
        d.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN);
        // Only the key that completes the pattern returns true.
        assertTrue(d.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("[report]", fired.toString());

        // an item with an intent is handled by onSequenceItem alone
        d.onKeyDown(KeyEvent.KEYCODE_1);
        d.onKeyDown(KeyEvent.KEYCODE_2);
        // The last key of the item's sequence returns true once onSequenceItem claims it.
        assertTrue(d.onKeyDown(KeyEvent.KEYCODE_3));
        assertEquals("[debug]", items.toString());
        // fired is unchanged, so the claimed item never reached onKeySequence.
        assertEquals("[report]", fired.toString());
    }

    @Test
    public void keysTooFarApartStartOver() {
        KeySequenceDetector d = detector();
        d.setAutoClearDelay(500);
        d.addPattern("two", new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2});
        d.onKeyDown(KeyEvent.KEYCODE_1);
        // 600 ms is past the 500 ms delay, so the earlier 1 is forgotten and 2 alone matches
        // nothing.
        SystemClock.sleep(600);
        assertFalse(d.onKeyDown(KeyEvent.KEYCODE_2));
        d.onKeyDown(KeyEvent.KEYCODE_1);
        // Pressed without a gap, the pair matches.
        assertTrue(d.onKeyDown(KeyEvent.KEYCODE_2));
    }
}
