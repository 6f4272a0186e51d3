/*
 * Runs LiveProgramNavigator against an in-process content provider and checks what it loads:
 * channels, groups, and each channel's present and following events. The provider answers every
 * query from fixed cursors chosen by the URI's last segment. The navigator subclass builds its
 * cursor handlers directly from the context, URI and handler it is given. The test waits for
 * preload to finish through the listener's onLoadFinished, and only then reads the loaded lists.
 */
package velririx.toolkit.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import velririx.toolkit.db.DatabaseObjectification.ChannelKey;
import velririx.toolkit.db.DatabaseObjectification.Program;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveProgramNavigatorTest {
    /**
     * NOW is fixed once when the class loads, so every event time is an offset from the same
     * instant; MIN is one minute in milliseconds.
     */
    static final long NOW = System.currentTimeMillis(), MIN = 60000;

    /** Two channels on 474 MHz; the second one has events: one past, the present and the next. */
    public static class LiveProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Tables are told apart only by the last path segment, and any segment other than
            // groups, channels or guides gets the event rows.
            String table = uri.getLastPathSegment();
            String k0 = "frequency", k1 = "program_number";
            if ("groups".equals(table)) {
                MatrixCursor c = new MatrixCursor(new String[]{"group_id", "group_name", k0, k1});
                c.addRow(new Object[]{1, "news", 474000, 102});
                return c;
            } else if ("channels".equals(table)) {
                MatrixCursor c = new MatrixCursor(new String[]{k0, k1, "channel_name", "channel_number"});
                c.addRow(new Object[]{474000, 102, "Two", 2});
                // The rows put channel 2 first, so the test can see that the loaded list is not in
                // cursor order.
                c.addRow(new Object[]{474000, 101, "One", 1});
                return c;
            } else if ("guides".equals(table)) {
                MatrixCursor c = new MatrixCursor(new String[]{k0, k1, "version"});
                c.addRow(new Object[]{474000, 102, 1});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{k0, k1, "event_name", "start_time", "end_time"});
            // Event rows are unsorted. Taking NOW as zero, past runs from -60 to -10 minutes, now
            // from -10 to +20, and next from +20 to +50, so only now contains NOW and next starts
            // where it ends.
            c.addRow(new Object[]{474000, 102, "next", NOW + 20 * MIN, NOW + 50 * MIN});
            c.addRow(new Object[]{474000, 102, "past", NOW - 60 * MIN, NOW - 10 * MIN});
            c.addRow(new Object[]{474000, 102, "now", NOW - 10 * MIN, NOW + 20 * MIN});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void loadsChannelsAndThePresentAndFollowingEvents() throws Exception {
        // Registers the provider under the authority that the navigator's content URI names.
        Robolectric.setupContentProvider(LiveProvider.class, "velririx.test");
        Context ctx = RuntimeEnvironment.getApplication();
        LiveProgramNavigator navi = new LiveProgramNavigator(ctx, Uri.parse("content://velririx.test")) {
            protected DatabaseCursorHandler.EventCursorHandler createUpdateEventCursorHandler(Context c, Uri u, Handler h, ChannelKey key) {
                return new DatabaseCursorHandler.EventCursorHandler(c, u, h, createEventUpdateSelection(key));
            }
            protected DatabaseCursorHandler.ChannelCursorHandler getLoadChannelCursorHandler(Context c, Uri u, Handler h) {
                return new DatabaseCursorHandler.ChannelCursorHandler(c, u, h);
            }
            protected DatabaseCursorHandler.EventCursorHandler getLoadEventCursorHandler(Context c, Uri u, Handler h) {
                // The load handler gets a null selection, whereas the update handler gets the one
                // createEventUpdateSelection makes for its key.
                return new DatabaseCursorHandler.EventCursorHandler(c, u, h, null);
            }
            protected DatabaseCursorHandler.GroupCursorHandler getLoadGroupCursorHandler(Context c, Uri u, Handler h) {
                return new DatabaseCursorHandler.GroupCursorHandler(c, u, h);
            }
            protected DatabaseCursorHandler.GuideCursorHandler getLoadGuideCursorHandler(Context c, Uri u, Handler h) {
                return new DatabaseCursorHandler.GuideCursorHandler(c, u, h);
            }
        };
        // onLoadFinished releases the latch; await gives up after five seconds and returns false,
        // which fails the assertion.
        final CountDownLatch loaded = new CountDownLatch(1);
        navi.setListener(new LiveProgramNavigator.Listener() {
            public void onGroupsUpdate() {}
            public void onChannelsUpdated() {}
            public void onProgramsUpdated(ChannelKey channel) {}
            public void onPresentFollowUpdated() {}
            public void onLoadFinished() { loaded.countDown(); }
        });
        navi.preload();
        assertTrue(loaded.await(5, TimeUnit.SECONDS));

        ChannelKey key = ChannelKey.obten(474000, 102);
        // The reads are made while holding the navigator's lock object.
        synchronized (navi.getLockMutex()) {
            assertEquals("One", navi.getLoaddedChannelLists().get(0).getName());
            // The provider's only group lists 474000/102, and the test expects that group at index
            // 1 of the loaded groups.
            assertEquals(key, navi.getLoadedGroups().get(1).getChannelKeys().get(0));
            Program[] pf = navi.getLoaddedPresentFollows(key);
            assertEquals("now", pf[0].getName());
            assertEquals("next", pf[1].getName());
            // All three events are kept for the channel, the past one included, although only two
            // are present and following.
            assertEquals(3, navi.getLoadedPrograms(key).size());
        }
        navi.close();
    }
}
