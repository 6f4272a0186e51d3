/*
 * Checks that a dialog built by DialogUtils.getDialog from a string key shows the text
 * StringConfig.sExtStrings maps to that key, and that cancelling it hands -1 to the button
 * callback once the main looper has run.
 */
package com.melsadex.join.homed.stb.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.TextView;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @After
    public void restore() {
        // sExtStrings is static, so clearing it after each test keeps the map set here from
        // reaching other tests in the same JVM.
        StringConfig.sExtStrings = null;
    }

    @Test
    public void keyedDialogShowsTheConfiguredTextAndReportsTheButton() {
        StringConfig.sExtStrings = Collections.singletonMap("exit_app", "确定退出应用吗?");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts at -2 so the final check can tell a reported -1 from a callback that never ran.
        AtomicInteger answer = new AtomicInteger(-2);
        Dialog dlg = DialogUtils.getDialog(activity, null, "exit_app", Gravity.CENTER, null,
                new String[]{"退出", "取消"}, answer::set);
        dlg.show();
        assertEquals("确定退出应用吗?", ((TextView) dlg.findViewById(R.id.msg)).getText().toString());
        dlg.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, answer.get());
    }
}
