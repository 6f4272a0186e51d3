package cn.melsadex.android.net.imgcache;

/**
 * 图片处理接口扩展
 * 
 * 此接口提供稍底层的Image数据处理，一般如非特殊要求无需使用
 */
public interface IImageProcessorExt extends IImageProcessor {
    /**
     * 执行图片修改操作
     * @param file 外部流接口
     * @param id 
     * @param task
     * @return
     */
    ImageData processImageData(ExternalFileCache file, String id, ImageFetchTask task);
}
