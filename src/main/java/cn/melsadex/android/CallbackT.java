package cn.melsadex.android;

public interface CallbackT<T> {
    /**
     * @param type result type, 0 for success by convention
     * @param data the data of this result
     */
    int onCallback(int type, T data);
}
