package cn.melsadex.android.net.imgcache;

import java.io.InputStream;

/**
 * fileBaseName is a base name. ExternalFileCacheExt maps the same name to a local path.
 */
public interface ExternalFileCache {
    /**
     * 此函数应为线程安全且快速，确保可被并行执行
     * @param fileBaseName 文件名
     * @return
     */
    InputStream getInputStream(String fileBaseName);
}
