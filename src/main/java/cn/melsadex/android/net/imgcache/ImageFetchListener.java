package cn.melsadex.android.net.imgcache;

/**
 * 图片加载结果回调，在主线程调用
 */
public interface ImageFetchListener {
    /**
     * @param status 0表示成功，其他值表示失败
     */
    void OnComplete(int status);
}
