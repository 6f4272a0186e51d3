/*
 * Checks a static key-value store: typed reads of set values, listing the keys, deleting one key
 * or all of them, and the values read after deletion. A second test checks that setting a value
 * leaves no sticky broadcast under RuntimeStore.ACTION.
 */
package cn.melsadex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Values kept for the app's run, in its own process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuntimeStoreTest {

    @Test
    public void valuesAreSetReadAndDeleted() {
        RuntimeStore.set("volume", 30);
        RuntimeStore.set("mute", "true");
        // The int 30 comes back through getInt, and the string "true" reads as a boolean.
        assertEquals(30, RuntimeStore.getInt("volume"));
        assertTrue(RuntimeStore.getBoolean("mute"));
        assertEquals(new HashSet<>(Arrays.asList("volume", "mute")), new HashSet<>(RuntimeStore.getKeys()));

        assertTrue(RuntimeStore.del("mute"));
        // A second delete of the same key reports false.
        assertFalse(RuntimeStore.del("mute"));
        assertNull(RuntimeStore.get("mute"));
        RuntimeStore.delAll();
        assertTrue(RuntimeStore.getKeys().isEmpty());
        // A key no longer held reads as 0.
        assertEquals(0, RuntimeStore.getInt("volume"));
    }

    @Test
    public void valuesAreNotPublishedToOtherApps() {
        RuntimeStore.set("volume", 30);
        assertEquals(30, RuntimeStore.getInt("volume"));
        // With a null receiver, registerReceiver only returns the current sticky intent for the
        // filter; null means none exists for this action.
        assertNull(RuntimeEnvironment.getApplication().registerReceiver(null, new IntentFilter(RuntimeStore.ACTION)));
    }
}
