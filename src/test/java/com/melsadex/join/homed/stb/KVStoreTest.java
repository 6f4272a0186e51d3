/*
 * Writes strings, an int, a serialized value, an app KV and a memory KV through one KVStore, then
 * opens a second KVStore with the same name on the same context and checks what it sees. A plain
 * Application is used, so no StbApp start-up touches the store. The test ends by removing all keys
 * that findKeys returns for the "core." prefix.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.twitter.serial.serializer.CoreSerializers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KVStoreTest {

    @Test
    public void valuesOutliveTheStoreButMemoryOnesDoNot() {
        Application ctx = RuntimeEnvironment.getApplication();
        KVStore a = new KVStore(ctx, "kv_test");
        a.encode("core.login", "u1");
        a.encode("core.programtype.hash", 7);
        a.encodeSerial("core.tree", "root", CoreSerializers.STRING);
        a.setAppKV("vgate.lan", "127.0.0.1:12347");
        a.setMemKV("usb.idongle.alive", "[]");

        // A new instance with the same name reads what the first one wrote; only the memory value
        // is not found.
        KVStore b = new KVStore(ctx, "kv_test");
        assertEquals("u1", b.decodeString("core.login"));
        assertEquals(7, b.decodeInt("core.programtype.hash"));
        assertEquals("root", b.decodeSerial("core.tree", CoreSerializers.STRING));
        assertEquals("127.0.0.1:12347", b.getAppKV("vgate.lan"));
        assertNull(b.getMemKV("usb.idongle.alive"));

        // The prefix "core." matches core.login, core.programtype.hash and core.tree, and remove
        // takes those keys as an array.
        b.remove(b.findKeys("core.").toArray(new String[0]));
        assertNull(b.decodeString("core.login"));
        assertNull(b.decodeSerial("core.tree", CoreSerializers.STRING));
    }
}
