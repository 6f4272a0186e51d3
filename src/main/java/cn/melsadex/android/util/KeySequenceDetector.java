package cn.melsadex.android.util;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.melsadex.android.Log;

/**
 * Detects sequences of remote keys, such as MENU MENU DOWN DOWN for a hidden menu.
 */
public class KeySequenceDetector {
    static final String TAG = KeySequenceDetector.class.getSimpleName();

    public interface OnKeySequenceListener {
        /**
         * @param name the name of the pattern that was keyed
         */
        void onKeySequence(String name);
    }

    public interface OnKeySequenceListenerExt extends OnKeySequenceListener {
        /**
         * Called for patterns added as items, before onKeySequence.
         *
         * @return true when the item was handled, which skips onKeySequence
         */
        boolean onSequenceItem(String key, SequenceItem item);
    }

    /**
     * A configured pattern: its keys as key codes, or as names ("MENU,MENU,DPAD_DOWN").
     */
    public static class SequenceItem {
        public String id;
        public int[] keys;
        public String key_names;
        public String intent;

        public int[] getKeys() {
            if (keys != null || TextUtils.isEmpty(key_names)) {
                return keys;
            }
            String[] names = key_names.split(",");
            int[] codes = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                String name = names[i].trim();
                codes[i] = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
            }
            return codes;
        }
    }

    private static class Pattern {
        final String name;
        final int[] keys;
        final SequenceItem item;

        Pattern(String name, int[] keys, SequenceItem item) {
            this.name = name;
            this.keys = keys;
            this.item = item;
        }
    }

    private final List<Pattern> patterns = new ArrayList<>();
    private final OnKeySequenceListener listener;
    private int capacity;
    private int[] history;
    private int count;
    private long lastKeyTime;
    private long autoClearDelay;

    /**
     * @param capacity the number of last keys kept; it grows to the longest pattern
     */
    public KeySequenceDetector(int capacity, OnKeySequenceListener listener) {
        this.capacity = Math.max(1, capacity);
        this.history = new int[this.capacity];
        this.listener = listener;
    }

    /**
     * @param delay after this many milliseconds without a key, the keys before are forgotten
     */
    public void setAutoClearDelay(long delay) {
        this.autoClearDelay = delay;
    }

    public void addPattern(String name, int[] keys) {
        add(new Pattern(name, keys, null));
    }

    public void addPattern(SequenceItem item) {
        int[] keys = item.getKeys();
        if (keys == null || keys.length == 0) {
            Log.w(TAG, "pattern " + item.id + " has no keys");
            return;
        }
        add(new Pattern(item.id, keys, item));
    }

    private void add(Pattern p) {
        patterns.add(p);
        if (p.keys.length > capacity) {
            capacity = p.keys.length;
            history = Arrays.copyOf(history, capacity);
        }
    }

    public void clearPatterns() {
        patterns.clear();
        clear();
    }

    public void clear() {
        count = 0;
    }

    /**
     * @return true when this key completed a pattern
     */
    public boolean onKeyDown(int keyCode) {
        long now = SystemClock.uptimeMillis();
        if (autoClearDelay > 0 && now - lastKeyTime > autoClearDelay) {
            count = 0;
        }
        lastKeyTime = now;
        if (count == capacity) {
            System.arraycopy(history, 1, history, 0, capacity - 1);
            count--;
        }
        history[count++] = keyCode;
        for (Pattern p : patterns) {
            if (endsWith(p.keys)) {
                Log.d(TAG, "key sequence " + p.name);
                count = 0;
                fire(p);
                return true;
            }
        }
        return false;
    }

    private boolean endsWith(int[] keys) {
        if (keys.length > count) {
            return false;
        }
        int off = count - keys.length;
        for (int i = 0; i < keys.length; i++) {
            if (history[off + i] != keys[i]) {
                return false;
            }
        }
        return true;
    }

    private void fire(Pattern p) {
        if (listener == null) {
            return;
        }
        if (p.item != null && listener instanceof OnKeySequenceListenerExt
                && ((OnKeySequenceListenerExt) listener).onSequenceItem(p.name, p.item)) {
            return;
        }
        listener.onKeySequence(p.name);
    }
}
