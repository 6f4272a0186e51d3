/*
 * Checks that the resource numbers in this package's R class resolve in the running app to the
 * expected string texts, and to a layout whose ids are TextViews. It loads two strings, formats
 * one with a count of 3, inflates a dialog layout and looks up three of its views.
 */
package com.melsadex.join.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The numbers of this hand-kept R class name the same resources in the app's table (res/values/public.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void firstCommitNumbersReachTheAppTable() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("取消", ctx.getString(R.string.cancel));
        // complete_collect is a format string with one integer slot, here filled with 3.
        assertEquals("全3集", String.format(ctx.getString(R.string.complete_collect), 3));

        // Inflating with no parent is enough to search the layout's views by id.
        View v = LayoutInflater.from(ctx).inflate(R.layout.user_dialog_two_line, null);
        assertTrue(v.findViewById(R.id.confirm_tv) instanceof TextView);
        assertTrue(v.findViewById(R.id.cancel_tv) instanceof TextView);
        assertTrue(v.findViewById(R.id.tips_one_tv) instanceof TextView);
    }
}
