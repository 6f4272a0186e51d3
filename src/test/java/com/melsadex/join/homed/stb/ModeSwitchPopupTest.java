/*
 * Starts the stub server, makes the collector service action unbindable and starts a HOME host,
 * then polls until login and the column root are ready. It opens the mode-switch page in a second
 * HostActivity through a hosted entry and collects the text of every shown TextView under its
 * decor view. It then checks that the theme's mode names and one description appear and that no
 * text contains "mode_".
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * The mode switch ("mode_switch") names each card and its description with the texts of the operator's theme.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp",
        shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ModeSwitchPopupTest {

    @Test
    public void theCardsShowTheThemesModeNamesAndDescription() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        try {
            // a box without the operator's collector app
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
            Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
            // Each pass advances the main looper by 200 ms and sleeps 20 ms for other threads;
            // after 20 seconds the loop gives up quietly and the assertions report the failure.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (!StbApp.isLogin() || StbApp.root == null); Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            // A second HostActivity is built from the hosted entry for ID_MODE_SWITCH once login
            // and the column tree are in place.
            ActivityController<HostActivity> c = Robolectric.buildActivity(HostActivity.class,
                    EntryRouter.getHostedEntry(HostActivity.ID_MODE_SWITCH)).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            List<String> texts = new ArrayList<>();
            collect(c.get().getWindow().getDecorView(), texts);
            // alice (the super user) in the standard mode, bob in the elders' one, and the mode no member has yet
            assertTrue(texts.toString(), texts.containsAll(List.of("标准模式", "长辈模式", "少儿模式", "适合全家人的标准界面")));
            // Matching on the joined string catches "mode_" inside any text, not only as a whole
            // entry.
            assertFalse(texts.toString(), texts.toString().contains("mode_"));
        } finally {
            server.stop();
        }
    }

    // Walks the view tree depth first and takes text only from TextViews that isShown reports
    // visible, so texts of hidden views stay out of the list.
    static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
