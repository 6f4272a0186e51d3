// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.db.entity;

import android.text.TextUtils;

import java.io.File;
import java.util.Objects;

/**
 * One version of an ES app (a row of table rpk, keyed by pkg and ver) and, not stored, the files
 * it unpacks to under the app's folder: rootDir = <appDir>/<ver>, holding the downloaded archive,
 * the decrypted zip and the entry folder with index.android.js.
 */
public class RpkEntity {
    public String pkg;
    public String ver;
    public int verCode;
    public String uri;
    public String md5;
    public boolean enc;
    public boolean checking;
    public String firstStartTime;
    public String lastStartTime;

    public boolean special;
    public boolean refresh;
    public File rootDir;
    public File archive;
    public File zipFile;
    public File entryFile;

    public void resolveFiles(File appDir) {
        rootDir = new File(appDir, ver);
        rootDir.mkdirs();
        archive = new File(rootDir, "app.rpk");
        zipFile = new File(rootDir, "app.zip");
        entryFile = new File(rootDir, "android");
    }

    /** Whether the version's files are unpacked under appDir. */
    public static boolean isCached(File appDir, RpkEntity entity) {
        if (entity == null || TextUtils.isEmpty(entity.ver)) {
            return false;
        }
        entity.resolveFiles(appDir);
        return new File(entity.entryFile, "index.android.js").exists();
    }

    public long getLoadTime() {
        return TextUtils.isEmpty(firstStartTime) ? 0 : Long.parseLong(firstStartTime);
    }

    public void setLoadTime(long time) {
        firstStartTime = String.valueOf(time);
    }

    public void setUpdateTime(long time) {
        lastStartTime = String.valueOf(time);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RpkEntity && Objects.equals(pkg, ((RpkEntity) o).pkg) && Objects.equals(ver, ((RpkEntity) o).ver);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pkg, ver);
    }

    @Override
    public String toString() {
        return pkg + "@" + ver + "(" + verCode + ")";
    }
}
