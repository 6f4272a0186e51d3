/*
 * Registers one subscriber twice and posts a String event from a worker thread. The event is
 * delivered once, and only after the main looper runs. The subscriber is then unregistered twice,
 * and a later post reaches nothing.
 */
package cn.melsadex.android.otto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OttoUtilsTest {
    /**
     * Counts calls of onEvent, the subscriber for String events.
     */
    int received;

    @Subscribe
    public void onEvent(String event) {
        received++;
    }

    @Test
    public void secondRegistrationIsToleratedAndEventsArriveOnTheMainThreadOnce() throws Exception {
        OttoUtils.registerOnUiThread(this);
        OttoUtils.registerOnUiThread(this);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                OttoUtils.postOnUiThread("from worker");
            }
        });
        worker.start();
        // Joining makes sure the post has been made before the count is checked.
        worker.join();
        // The post only queued the event on the main looper, so nothing has arrived yet.
        assertEquals(0, received);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received);

        OttoUtils.unregister(this);
        OttoUtils.unregister(this);
        OttoUtils.postNowOnUi("after");
        // After unregistering, the count stays at 1 even for a post made right away on the main
        // thread.
        assertEquals(1, received);
    }
}
