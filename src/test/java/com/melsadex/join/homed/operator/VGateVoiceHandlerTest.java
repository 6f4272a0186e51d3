/*
 * Feeds VGateVoiceHandler the JSON the voice service sends and checks the effects on the shared
 * app. processCmd gets a "responsed" message whose inner result string names a skill id and
 * carries its body. parseJson gets a voice-icon event. The command helper builds that nesting and
 * idles the main looper so the handler's posted work is done before asserting.
 */
package com.melsadex.join.homed.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.xiaowei.view.view.ShowView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Recognised voice commands as the voice key hands them over: the volume follows the spoken
 * amount, and a recharge asks for the child-lock password while the lock is on.
 */
@RunWith(RobolectricTestRunner.class)
public class VGateVoiceHandlerTest {

    @After
    public void tearDown() {
        // The child lock is a shared setting; turning it off keeps a lock left on from leaking
        // into other tests.
        AccountAdminManager.get().setChildLocked(false);
    }

    @Test
    public void volumeFollowsTheCommandAndRechargeNeedsTheChildLockPassword() {
        Robolectric.buildActivity(Activity.class).setup();
        AudioManager audio = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5, the spoken amount "3" must bring the volume to 8, which matches the
        // amount being added to the current volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        command("8dab4796-fa37-4114-0000-7637fa2b0000", "\"resource_groups\":[{\"id\":\"700001\",\"content\":\"3\"}]");
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        AccountAdminManager.get().setChildLocked(true);
        // With the lock on, the recharge command opens the password check. The started intent is
        // identified only by its "mode" extra being 3, with -1 meaning the extra is absent.
        command("8dab4796-fa37-1441-5aa5-ea74c500700e", "\"response_data\":{\"intentName\":\"tv_recharge\",\"slots\":[]}");
        Intent verify = shadowOf(StbApp.sApp).getNextStartedActivity();
        assertEquals(3, verify.getIntExtra("mode", -1));
    }

    @Test
    public void listeningPopupStaysUpForTheNoWordsHint() {
        Robolectric.buildActivity(HostActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A voiceIcon start event brings up the listening popup.
        VGateVoiceHandler.parseJson("{\"type\":\"voiceIcon\",\"act\":\"start\"}");
        assertTrue(ShowView.isShowing());

        // Nine seconds later the popup must still be up, so the no-words hint can be shown in it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShowView.isShowing());
    }

    static void command(String skill, String body) {
        // The result is itself a JSON text; quote escapes it so it nests as a string value under
        // responsed.result.
        String result = "{\"skill_info\":{\"id\":\"" + skill + "\"}," + body + "}";
        VGateVoiceHandler.processCmd("{\"type\":\"responsed\",\"from\":\"xiaowei\",\"result\":\"OK\",\"responsed\":{\"result\":"
                + org.json.JSONObject.quote(result) + "}}");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
