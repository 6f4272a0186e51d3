/*
 * Writes a three-byte file and checks its MD5 digest as lowercase hex. Digest checks then pass
 * only for the file's own digest under the named algorithm. A digest in upper-case hex still
 * matches. An empty digest, a missing file or an unknown algorithm gives false rather than an
 * exception.
 */
package cn.melsadex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HashUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadPassesOnlyWithItsOwnDigest() throws Exception {
        File f = tmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        out.write("abc".getBytes("UTF-8"));
        out.close();

        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.calculateMD5(f));
        assertTrue(HashUtils.checkMD5("900150983CD24FB0D6963F7D28E17F72", f));
        assertTrue(HashUtils.checkHash("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "SHA-256", f));

        // The last hex digit differs, so the check fails.
        assertFalse(HashUtils.checkMD5("900150983cd24fb0d6963f7d28e17f73", f));
        // The file's MD5 offered as a SHA-256 digest fails.
        assertFalse(HashUtils.checkHash("900150983cd24fb0d6963f7d28e17f72", "SHA-256", f));
        assertFalse(HashUtils.checkMD5("", f));
        assertFalse(HashUtils.checkMD5("900150983cd24fb0d6963f7d28e17f72", new File(f.getPath() + ".missing")));
        assertFalse(HashUtils.checkHash("900150983cd24fb0d6963f7d28e17f72", "NO-SUCH-ALGO", f));
    }
}
