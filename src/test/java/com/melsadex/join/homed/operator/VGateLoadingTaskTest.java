/*
 * Drives the operator app's loading task through the Otto bus. Each ART plug-in message is posted
 * as an ArtMessage and the main looper is idled to handle it. The callback given to
 * startLoadingTask records its data argument once loading ends.
 */
package com.melsadex.join.homed.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The start gate of the operator app: loading ends only after the upgrade step, the CA card and
 * the area code have been reported by the ART plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VGateLoadingTaskTest {

    @Test
    public void loadingWaitsForUpgradeCaAndAreaCode() {
        // Idles first so that work posted while the app started has run before the test sets its
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        KVStore.defaultStore().setAppKV("ipanel.vod.areacode", "");
        // loadingState is static, so it is set to 0 before the task starts; the final assertion
        // expects it back at 0 after loading ends.
        VGateLoadingTask.loadingState = 0;
        AtomicReference<Integer> done = new AtomicReference<>();
        StbApp.sApp.mOpApp.startLoadingTask((type, data) -> {
            done.set(data);
            return 0;
        });

        art("art.name@DVB", "{\"action\":\"notifyUpgrade\",\"type\":\"none\"}");
        // The upgrade report alone must not end loading.
        assertNull(done.get());
        art(ArtMessageChannel.MSG_CA, "{\"action\":\"caCardOnPresent\"}");
        // Upgrade plus CA card is still not enough.
        assertNull(done.get());
        art(VGateLoadingTask.NAME, "{\"action\":\"notifyAreaCode\"}");
        // Only the area-code message completes the set, and the callback then fires with data 1.
        assertEquals(Integer.valueOf(1), done.get());
        assertEquals(0, VGateLoadingTask.loadingState);
    }

    /**
     * The idle lets any work the subscribers hand to the main looper finish before the caller
     * asserts.
     */
    static void art(String name, String msg) {
        OttoUtils.getBus().post(new ArtMessage(name, msg));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
