package cn.melsadex.android.net.imgcache;

/**
 * 外置文件缓存扩展接口
 * 
 *
 */
public interface ExternalFileCacheExt extends ExternalFileCache {
    /**
     * 获取本地文件路径
     * @param fileBaseName
     * @return
     */
    String getLocalPath(String fileBaseName);
}
