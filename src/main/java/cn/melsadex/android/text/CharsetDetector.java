/*
 * Guesses a stream's character encoding with the chardet nsDetector. The file overloads wrap a
 * buffered file stream, one of them giving the detector a language hint, and pass it to
 * detectEncoding. That method reads in 1024-byte chunks. While every chunk so far is ASCII, no
 * detection runs; from the first non-ASCII chunk on, chunks go to DoIt until it reports done. The
 * result is "ASCII", the charset reported to the observer, or else the detector's first probable
 * charset, and it may be null.
 */
package cn.melsadex.android.text;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class CharsetDetector {

    static final String TAG = CharsetDetector.class.getSimpleName();

    /**
     * Mutable holder so the anonymous observer can pass the reported charset back to
     * detectEncoding.
     */
    private static class DetectResult {
        String encoding;
    }


    public static String detectFileEncoding(File file) throws FileNotFoundException, IOException {
        return detectEncoding(new BufferedInputStream(new FileInputStream(file)), new nsDetector());
    }

    public static String detectFileEncoding(File file, int languageHint) throws FileNotFoundException, IOException {
        return detectEncoding(new BufferedInputStream(new FileInputStream(file)), new nsDetector(languageHint));
    }

    public static String detectEncoding(InputStream imp, nsDetector det) throws IOException {
        try {
            final DetectResult result = new DetectResult();
            byte[] buf = new byte[1024];
            boolean done = false;
            int len;
            boolean isAscii = true;
            det.Init(new nsICharsetDetectionObserver() {
                @Override
                public void Notify(String charset) {
                    Log.d(TAG, "notify charset = " + charset);
                    result.encoding = charset;
                }
            });
            while ((len = imp.read(buf, 0, buf.length)) != -1) {
                // Once a chunk is non-ASCII, isAscii stays false and later chunks are not checked
                // again; that same chunk is the first one fed to DoIt.
                if (isAscii)
                    isAscii = det.isAscii(buf, len);

                // DoIt if non-ascii and not done yet.
                if (!isAscii && !done)
                    done = det.DoIt(buf, len, false);


            }
            det.DataEnd();

            // Replaces any charset the observer reported. An empty stream also ends here, because
            // isAscii starts true.
            if (isAscii) {
                result.encoding = "ASCII";
            }



            if (result.encoding == null) {
                String[] prob = det.getProbableCharsets();
                Log.d(TAG, "all probableCharsets = " + prob);
                // "nomatch" in first place means no candidate, so the result stays null.
                if (prob.length > 0 && !"nomatch".equals(prob[0])) {
                    result.encoding = prob[0];
                }
            }
            return result.encoding;

        } finally {
            // Runs on every path, so the file streams opened by the overloads are always closed.
            IOUtils.closeSilently(imp);
        }
    }

}
