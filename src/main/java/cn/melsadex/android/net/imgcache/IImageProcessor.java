package cn.melsadex.android.net.imgcache;

import android.graphics.Bitmap;

/**
 * 图片处理接口
 * 
 */
public interface IImageProcessor {
    /**
     * 执行图片修改操作
     * @param id
     * @param task
     * @return
     */
    Bitmap processBitmap(String id, ImageFetchTask task);
}
