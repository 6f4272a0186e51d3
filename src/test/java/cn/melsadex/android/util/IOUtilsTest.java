/*
 * Checks stream copy and recursive file helpers. A 20000-byte buffer is copied with a progress
 * callback into streams whose close only sets a flag, so the test can see both ends closed. A
 * small tree of one subfolder and two files is copied. The source is then emptied in place, and
 * the copy is removed whole.
 */
package cn.melsadex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IOUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void streamCopyCopiesAllBytesReportsProgressAndClosesWhenAsked() throws Exception {
        byte[] data = new byte[20000];
        // The cast wraps every 256, so the data is not uniform and a dropped or reordered chunk
        // would change it.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // closed[0] is set by the input, closed[1] by the output.
        final boolean[] closed = new boolean[2];
        ByteArrayInputStream in = new ByteArrayInputStream(data) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                closed[1] = true;
            }
        };
        final List<Long> progress = new ArrayList<>();
        // The returned count is the number of bytes copied, 20000 here; passing true makes
        // streamCopy close both streams.
        assertEquals(20000, IOUtils.streamCopy(in, out, true, new IOUtils.ICopyProgress() {
            @Override
            public void onProgress(long current, int tag) {
                progress.add(current);
            }
        }, 0));
        assertArrayEquals(data, out.toByteArray());
        // Progress may come in several steps; only the last must equal the total.
        assertEquals(Long.valueOf(20000), progress.get(progress.size() - 1));
        assertTrue(closed[0] && closed[1]);
    }

    @Test
    public void deleteRecursiveClearsAFolderAndKeepsItUnlessAsked() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "sub").mkdir();
        new FileOutputStream(new File(dir, "sub/a")).close();
        new FileOutputStream(new File(dir, "b")).close();
        File copy = new File(tmp.getRoot(), "copy");
        assertTrue(IOUtils.copyRecursive(dir, copy));
        assertTrue(new File(copy, "sub/a").isFile());

        // With false the folder itself stays: it still exists but lists nothing.
        assertTrue(IOUtils.deleteRecursive(dir, false));
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        // With true the folder goes too.
        assertTrue(IOUtils.deleteRecursive(copy, true));
        assertFalse(copy.exists());
    }
}
