package cn.melsadex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Values kept in the sticky runtime-data broadcast, which every app on the box can read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuntimeStoreTest {

    @Test
    public void valuesAreSetReadAndDeleted() {
        RuntimeStore.set("volume", 30);
        RuntimeStore.set("mute", "true");
        assertEquals(30, RuntimeStore.getInt("volume"));
        assertTrue(RuntimeStore.getBoolean("mute"));
        assertEquals(new HashSet<>(Arrays.asList("volume", "mute")), new HashSet<>(RuntimeStore.getKeys()));

        assertTrue(RuntimeStore.del("mute"));
        assertFalse(RuntimeStore.del("mute"));
        assertNull(RuntimeStore.get("mute"));
        RuntimeStore.delAll();
        assertTrue(RuntimeStore.getKeys().isEmpty());
        assertEquals(0, RuntimeStore.getInt("volume"));
    }
}
