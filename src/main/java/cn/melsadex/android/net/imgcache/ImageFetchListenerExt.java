/*
 * Image fetch listener that also receives integer load-state change notifications.
 */
package cn.melsadex.android.net.imgcache;

public interface ImageFetchListenerExt extends ImageFetchListener {
    void onLoadStateChange(int state);
}
