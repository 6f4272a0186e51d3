package com.melsadex.join.homed.stb.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a portal or a player that comes from a backend other than Homed: a tree of columns
 * (mTreeItemList), the media list of the current column (mCurrentMediaList) and the item that
 * plays. A backend plug-in extends it; the pages call it and listen through the callback.
 */
public abstract class BaseTreeNavMediaDataSource {

    /**
     * Told when the data source has new data; what says which (its own codes).
     */
    public interface ITreeNavMediaCallback {
        default void onDataSourceChanged(BaseTreeNavMediaDataSource ds, int what) {
        }
    }

    public interface IOpResultListener {
        void onOpResult(int resultCode, Object... params);
    }

    public List<BaseTreeItem> mTreeItemList = new ArrayList<>();
    public List<BaseMediaItem> mCurrentMediaList = new ArrayList<>();
    public BaseMediaItem mActiveMediaItem;
    protected final List<ITreeNavMediaCallback> mCallbacks = new ArrayList<>();

    public void addCallback(ITreeNavMediaCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(ITreeNavMediaCallback callback) {
        mCallbacks.remove(callback);
    }

    protected void notifyCallbacks(int what) {
        for (ITreeNavMediaCallback cb : new ArrayList<>(mCallbacks)) {
            cb.onDataSourceChanged(this, what);
        }
    }

    /**
     * Loads the tree and the first media list.
     */
    public abstract void initData();

    public void initData(Context ctx) {
        initData();
    }

    /**
     * An option of the data source (1: it also serves the offline portal), null when unset.
     */
    public Object getOption(int option) {
        return null;
    }

    /**
     * Runs an operation of the page (1 favourite, 2 history, 3 … by the data source's codes); the
     * listener gets 0 on success. The base supports none and answers -1.
     */
    public void doAsyncOp(int op, IOpResultListener listener, Object... params) {
        if (listener != null) {
            listener.onOpResult(-1);
        }
    }

    public void setActiveMediaItem(BaseMediaItem item) {
        mActiveMediaItem = item;
    }

    public boolean isMediaItemValid(BaseMediaItem item) {
        return item != null;
    }

    /**
     * The item after the active one in the current list, or null at its end.
     */
    public BaseMediaItem getNextMediaItemToPlay() {
        int idx = mActiveMediaItem != null ? mCurrentMediaList.indexOf(mActiveMediaItem) : -1;
        for (int i = idx + 1; i < mCurrentMediaList.size(); i++) {
            if (isMediaItemValid(mCurrentMediaList.get(i))) {
                return mCurrentMediaList.get(i);
            }
        }
        return null;
    }

    /**
     * The play URL of item at rate (null rate: the default one).
     */
    public String getMediaItemPlayUrl(BaseMediaItem item, String id, String rate) {
        return item != null ? item.url : null;
    }

    /**
     * Starts loading the play URL of the active item; the player is told through the callback.
     */
    public void loadActiveMediaItemPlayUrl() {
        notifyCallbacks(1);
    }

    /**
     * Opens item (plays it or shows its page) from ctx.
     */
    public abstract boolean openItem(Context ctx, BaseMediaItem item);

    /**
     * The page went to the foreground (1) or background (2).
     */
    public void onUILifeCycleStateChange(int state) {
    }
}
