/*
 * Drives a page loader whose load blocks on a latch. A first round of requests starts, reset is
 * called while page 0 is loading, and page 0 is requested again before the latch opens. The test
 * then waits for a task queued on the helper's pool after the loads and idles the main looper
 * before checking. Page 0 was loaded twice but delivered once, and no other page of the first
 * round loaded.
 */
package cn.melsadex.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageLoadingHelperTest {

    @Test
    public void pagesLoadOnceInOrderAndResetDropsPagesStillLoading() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Written from the loading threads and read by the test thread, so it is synchronized.
        final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
        final List<String> delivered = new ArrayList<>();
        PageLoadingHelper<String> helper = new PageLoadingHelper<String>() {
            @Override
            public List<String> syncGetPageData(int page) throws Exception {
                started.countDown();
                // Every load waits here, so reset can happen while page 0 is mid-load.
                release.await(5, TimeUnit.SECONDS);
                loaded.add("p" + page);
                return Collections.singletonList("p" + page);
            }

            @Override
            public void onDataUpdate(int page, List<String> list) {
                delivered.addAll(list);
            }
        };
        helper.requestPage(0, 3);
        helper.requestPage(1);
        // Waits until the first load has begun, so reset falls in the middle of it.
        started.await(5, TimeUnit.SECONDS);
        helper.reset();
        helper.requestPage(0);
        // Opening the latch lets both the old and the new load of page 0 finish.
        release.countDown();

        final CountDownLatch done = new CountDownLatch(1);
        helper.runInPool(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
        // Runs whatever the loads posted to the main looper before the lists are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // page 0 of the first round was already loading; the rest of that round is skipped
        assertEquals("[p0]", delivered.toString());
        assertEquals("[p0, p0]", loaded.toString());
    }
}
