package com.melsadex.join.homed.stbportal;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Column management: DOWN reaches the row of the user's columns, OK picks a movable one up, RIGHT moves it one place and
 * OK puts it down; the new order goes to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ColumnManagementTest {

    @Test
    public void movedColumnOrderIsSaved() throws Exception {
        PortalHost app = new PortalHost(new Intent().putExtra("_target_", "ColumnManagementActivity"));
        try {
            app.settle(1000);
            app.keys(KEYCODE_DPAD_DOWN);
            assertEquals("推荐", ((ProgramType) app.focus().getTag()).name);
            // 推荐 is fixed: OK leaves it in place and RIGHT moves on to 直播, which OK picks up
            app.keys(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
            String column = app.stub.getData().userByName("alice").control.get("column");
            // the theme switches between the user labels' modes: the order is kept under her label (1)
            assertTrue(column, column.replace(".0", "").matches("\\{\"1\":\\{\"101\":\\{[^}]*\"idx\":1},\"103\":\\{[^}]*\"idx\":2},\"102\":\\{[^}]*\"idx\":3}.*"));
        } finally {
            app.stub.stop();
        }
    }
}
