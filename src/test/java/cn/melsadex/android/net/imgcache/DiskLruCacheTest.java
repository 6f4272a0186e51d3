/*
 * Writes one committed entry of two values and leaves a second edit uncommitted, then flushes. It
 * then opens a second cache on the same folder and checks that only the committed entry is read
 * back from disk.
 */
package cn.melsadex.android.net.imgcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void committedEntryOutlivesReopenAndUnfinishedEditIsDropped() throws Exception {
        File dir = tmp.newFolder();
        DiskLruCache cache = DiskLruCache.open(dir, 1, 2, 1024);
        DiskLruCache.Editor editor = cache.edit("k");
        // With this index set, closing the stream of value 1 commits the whole entry, so no
        // explicit commit call is made.
        editor.autoCommitIndex = 1;
        editor.set(0, "headers");
        OutputStream body = editor.newOutputStream(1);
        body.write("body".getBytes("UTF-8"));
        body.close(); // commits
        DiskLruCache.Editor pending = cache.edit("p");
        pending.set(0, "never committed");
        cache.flush();

        DiskLruCache reopened = DiskLruCache.open(dir, 1, 2, 1024);
        DiskLruCache.Snapshot snapshot = reopened.get("k");
        assertEquals("headers", snapshot.getString(0));
        assertEquals("body", snapshot.getString(1));
        // Size counts the stored bytes: 7 for "headers" plus 4 for "body" gives 11.
        assertEquals(11, reopened.size());
        // The edit for "p" was never finished, so the reopened cache has no entry for it.
        assertNull(reopened.get("p"));
        reopened.close();
    }
}
