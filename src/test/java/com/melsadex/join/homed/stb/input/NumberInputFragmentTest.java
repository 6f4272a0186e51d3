/*
 * Starts NumberInputFragment from a plain Activity with "1" as its input and runs the activity it
 * starts in StubActivityA. Keypad keys are found by their tags and clicked. Typing 2, 5, DEL and 0
 * after the starting 1 gives 12, 125, 12 and 120. OK must then finish the page, and the callback's
 * data is read after a pause. The second case checks that a key still types after the page is
 * paused and resumed.
 */
package com.melsadex.join.homed.stb.input;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.melsadex.join.homed.stb.stub.StubActivityA;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The number input page takes digits from its keypad, deletes the last, and hands the number back on OK. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NumberInputFragmentTest {

    @Test
    public void handsTheTypedNumberBack() throws Exception {
        // The server is started first so the lazily created application points at it.
        HomedStubServer.startAndPointApp();
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the callback hand its data out, since a lambda can only capture
        // effectively final locals.
        String[] result = new String[1];
        NumberInputFragment.create(null).input("1").title("输入数量").callback((type, data) -> {
            result[0] = data;
            return 0;
        }).start(Robolectric.buildActivity(Activity.class).setup().get());
        ActivityController<StubActivityA> page = Robolectric.buildActivity(StubActivityA.class, shadowOf(app).getNextStartedActivity()).setup();
        settle(500);
        // From "1": 2 gives 12, 5 gives 125, DEL drops the 5, 0 gives 120, and OK ends the input.
        for (String key : new String[]{"2", "5", NumberInputFragment.DEL, "0", NumberInputFragment.OK}) {
            page.get().getWindow().getDecorView().findViewWithTag(key).performClick();
        }
        assertEquals(true, page.get().isFinishing());
        // result is read only after the page has been paused.
        page.pause();
        assertEquals("120", result[0]);
    }

    @Test
    public void takesDigitsAfterAPauseAndResume() throws Exception {
        HomedStubServer.startAndPointApp();
        Application app = RuntimeEnvironment.getApplication();
        NumberInputFragment.create(null).input("1").title("输入数量").start(Robolectric.buildActivity(Activity.class).setup().get());
        ActivityController<StubActivityA> page = Robolectric.buildActivity(StubActivityA.class, shadowOf(app).getNextStartedActivity()).setup();
        settle(500);
        // After pause and resume, pressing 2 must still append to the kept "1" and show 12.
        page.pause().resume();
        page.get().getWindow().getDecorView().findViewWithTag("2").performClick();
        assertTrue(texts(page.get().getWindow().getDecorView()).contains("12"));
    }
}
