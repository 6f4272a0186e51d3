/*
 * Lets the image cache store and look up drawables by type string, and reach the Resources they
 * belong to.
 */
package cn.melsadex.android.net.imgcache;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * 由图片缓存器内部使用，按类型获取或设置Drawable
 */
public interface IDrawableHost {
    Drawable getDrawable(String type);
    void setDrawable(String type, Drawable drawable);
    /**
     * 获取资源对象
     * @return
     */
    Resources getResources();
}
