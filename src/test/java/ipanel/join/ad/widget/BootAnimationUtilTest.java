/*
 * Checks that BootAnimationUtil.generateBootAnimation turns a JSON list of images into a zip, with
 * each image stored uncompressed in its own numbered part folder followed by a desc.txt, and that
 * a missing description file gives -1.
 */
package ipanel.join.ad.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import cn.melsadex.android.util.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BootAnimationUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a UTF-8 text file into the temporary folder, which the rule deletes after the test.
     */
    private void write(String name, String text) throws Exception {
        FileOutputStream os = new FileOutputStream(new File(tmp.getRoot(), name));
        os.write(text.getBytes("UTF-8"));
        os.close();
    }

    @Test
    public void writesOneStoredPartPerImageAndTheDescription() throws Exception {
        write("a.png", "AAA");
        write("b.png", "BB");
        // The second entry has both imageUrl and src, and the zip is expected to hold b.png under
        // part1, so imageUrl is the file taken and x.png never needs to exist.
        write("index.json", "{\"imgEntrys\":[{\"pauseTime\":3,\"src\":\"a.png\"},{\"pauseTime\":5,\"imageUrl\":\"b.png\",\"src\":\"x.png\"}]}");
        File out = new File(tmp.getRoot(), "bootanimation.zip");

        assertEquals(8, BootAnimationUtil.generateBootAnimation(new File(tmp.getRoot(), "index.json").getPath(), out.getPath(), 1280, 720));

        ZipFile zip = new ZipFile(out);
        List<String> names = new ArrayList<>();
        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
            names.add(e.getName());
            assertEquals(ZipEntry.STORED, e.getMethod());
        }
        assertEquals("[part0/a.png, part1/b.png, desc.txt]", names.toString());
        assertEquals("BB", new String(IOUtils.IS2ByteArray(zip.getInputStream(zip.getEntry("part1/b.png")))));
        // After the 1280 720 header, the first entry's pause time of 3 shows as p 1 3 part0, while
        // the second entry's 5 does not appear and its line reads p 0 0 part1.
        assertEquals("1280 720 1\np 1 3 part0\np 0 0 part1\n\n",
                new String(IOUtils.IS2ByteArray(zip.getInputStream(zip.getEntry("desc.txt")))));
        zip.close();
        assertEquals(-1, BootAnimationUtil.generateBootAnimation(new File(tmp.getRoot(), "none.json").getPath(), out.getPath(), 1, 1));
    }
}
