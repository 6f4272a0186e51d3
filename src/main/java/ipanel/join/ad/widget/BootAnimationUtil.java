/*
 * Builds uncompressed zip archives in the Android boot-animation layout. generateBootAnimation
 * reads a JSON index of image entries, stores each image in its own partN folder and appends a
 * desc.txt that describes the parts, while changeToStoreCompression repacks an existing zip with
 * every entry stored uncompressed. STORED entries need their size, compressed size and CRC set
 * before putNextEntry, so each entry's bytes are read twice: once by crc32 for the checksum, then
 * by streamCopy to write them. The copy helpers differ only in which side they close.
 */
package ipanel.join.ad.widget;

import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BootAnimationUtil {
    
    /**
     * Each entry is first extracted to a scratch file so it can be checksummed and then copied;
     * sizes are taken from the input entry.
     */
    public static void changeToStoreCompression(File temp, File tempFlat) throws Exception {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempFlat));
        // write to datafile without compression
        zos.setMethod(ZipOutputStream.STORED);
        zos.setLevel(Deflater.NO_COMPRESSION);
        
        ZipInputStream zis = new ZipInputStream(new FileInputStream(temp));
        
        ZipEntry entry;
        
        // One scratch file beside the source archive is overwritten for every entry and deleted
        // after the loop.
        File tempFile = new File(temp.getParentFile(), "temp_unzip.tmp");
        while((entry = zis.getNextEntry()) != null) {
            // streamCopyOut closes the file output, so the scratch file is complete before it is
            // read, and it leaves zis open for the next entry.
            streamCopyOut(zis, new FileOutputStream(tempFile));
            
            ZipEntry outEntry = new ZipEntry(entry.getName());
            outEntry.setSize(entry.getSize());
            outEntry.setCompressedSize(entry.getSize());
            outEntry.setCrc(crc32(new FileInputStream(tempFile)).getValue());
            
            zos.putNextEntry(outEntry);
            streamCopy(new FileInputStream(tempFile), zos);
            zis.closeEntry();
        }

        tempFile.delete();
        
        zos.flush();
        zos.close();
    }
    
    /**
     * Image file names are resolved against the index file's folder; returns -1 when the index
     * lists no entries or any step throws.
     */
    public static int generateBootAnimation(String indexFile, String outFile, int width, int height) {
        try {
            File idxFolder = new File(indexFile).getParentFile();
            
            String json = new String(IOUtils.IS2ByteArray(new FileInputStream(indexFile)));
            ImageAd.ImageAds imgAd = JSONUtil.fromJSON(json, ImageAd.ImageAds.class);
            
            if(imgAd.imgEntrys == null || imgAd.imgEntrys.size() <= 0) return -1;
                
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outFile));
            // write to datafile without compression
            zos.setMethod(ZipOutputStream.STORED);
            zos.setLevel(Deflater.NO_COMPRESSION);
            
            StringBuffer desc = new StringBuffer();
            // First desc.txt line: width, height and a frame rate of 1.
            desc.append(width + " " + height + " 1\n");
            int totalPauseTime = 0;
            
            for (int i = 0; i < imgAd.imgEntrys.size(); ++i) {
                ImageAd.ImageEntry ientry = imgAd.imgEntrys.get(i);
                
                // With three images the archive holds part0/, part1/ and part2/, each with one
                // file.
                String folder = "part" + i;
                ZipEntry entry = new ZipEntry(folder + "/" + ientry.getFileName());
                
                // The sum also counts the last entry's pauseTime, though the last desc line does
                // not use it.
                totalPauseTime += ientry.pauseTime;
                if(i != imgAd.imgEntrys.size() - 1) {
                    // Plays the part once and then pauses, so pauseTime 5 at index 0 gives "p 1 5
                    // part0".
                    desc.append("p 1 " + ientry.pauseTime + " " + folder + "\n");
                } else {
                    // the last part will never exit
                    desc.append("p 0 0 " + folder + "\n");
                }
                
                File file = new File(idxFolder, ientry.getFileName());
                
                entry.setSize(file.length());
                entry.setCompressedSize(file.length());
                entry.setCrc(crc32(new FileInputStream(file)).getValue());
                
                zos.putNextEntry(entry);
                streamCopy(new FileInputStream(file), zos);
                zos.closeEntry();
            }
            
            // the last line is empty
            desc.append("\n");
            
            ZipEntry entry = new ZipEntry("desc.txt");
            // getBytes() uses the platform default charset.
            byte[] bytes = desc.toString().getBytes();     
            
            entry.setSize(bytes.length);
            entry.setCompressedSize(bytes.length);
            entry.setCrc(crc32(new ByteArrayInputStream(bytes)).getValue());
            
            zos.putNextEntry(entry);
            streamCopy(new ByteArrayInputStream(bytes), zos);
            zos.close();
            
            return totalPauseTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Reads the stream to its end and closes it, so callers pass a fresh stream for the later
     * copy.
     */
    public static CRC32 crc32(InputStream is) throws IOException {
        CRC32 crc = new CRC32();
        byte buf[] = new byte[8192];
        int len;
        while ((len = is.read(buf)) != -1) {
            crc.update(buf, 0, len);
        }
        is.close();
        return crc;
    }
    
    public static CRC32 streamCopy(InputStream is, OutputStream os) throws IOException {
        CRC32 crc = new CRC32();
        byte buf[] = new byte[8192];
        int len;
        
        while ((len = is.read(buf)) != -1) {
            crc.update(buf, 0, len);
            os.write(buf, 0, len);
        }

        is.close();

        return crc;
    }
    
    /**
     * Closes the output but not the input, which lets it drain a single entry of a ZipInputStream.
     */
    public static CRC32 streamCopyOut(InputStream is, OutputStream os) throws IOException {
        CRC32 crc = new CRC32();
        byte buf[] = new byte[8192];
        int len;
        
        while ((len = is.read(buf)) != -1) {
            crc.update(buf, 0, len);
            os.write(buf, 0, len);
        }

        os.close();

        return crc;
    }
}
