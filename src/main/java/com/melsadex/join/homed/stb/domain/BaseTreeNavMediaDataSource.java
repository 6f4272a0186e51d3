package com.melsadex.join.homed.stb.domain;

import android.content.Context;

import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a portal or a player that comes from a backend other than Homed: a tree of columns
 * (mTreeItemList), the media list of the current column (mCurrentMediaList) and the item that
 * plays. A backend plug-in extends it; the pages call it and listen through the callback.
 */
public abstract class BaseTreeNavMediaDataSource {

    /**
     * Told when the data source has news; what says which (1 data ready, 4 loaded, 5 error with an
     * optional message, …), args carry its data.
     */
    public interface ITreeNavMediaCallback {
        Object onDataMessage(int what, Object... args);
    }

    public interface IOpResultListener {
        void onOpResult(int resultCode, Object... params);
    }

    public List<BaseTreeItem> mTreeItemList = new ArrayList<>();
    public List<BaseMediaItem> mCurrentMediaList = new ArrayList<>();
    public BaseMediaItem mActiveMediaItem;
    protected int mLastTotal;
    protected final List<ITreeNavMediaCallback> mCallbacks = new ArrayList<>();

    public void addCallback(ITreeNavMediaCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(ITreeNavMediaCallback callback) {
        mCallbacks.remove(callback);
    }

    protected void notifyCallbacks(int what, Object... args) {
        for (ITreeNavMediaCallback cb : new ArrayList<>(mCallbacks)) {
            cb.onDataMessage(what, args);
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

    /**
     * Makes item the one that plays; false (and nothing changes) when it is not valid.
     */
    public boolean setActiveMediaItem(BaseMediaItem item) {
        if (!isMediaItemValid(item)) {
            return false;
        }
        mActiveMediaItem = item;
        return true;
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
     * A page (from 0) of up to pageSize media items under treeItem (null: the whole source) whose
     * name holds hotKeyword, else keyword; fetched on the caller's thread. The base searches its
     * current list; a backend with a server of its own overrides it.
     */
    public List<BaseMediaItem> syncGetMediaItems(BaseTreeItem treeItem, ServiceHelper sHelper, String keyword,
                                                 String hotKeyword, int page, int pageSize) {
        String key = hotKeyword != null ? hotKeyword : keyword;
        List<BaseMediaItem> found = new ArrayList<>();
        for (BaseMediaItem item : mCurrentMediaList) {
            if (key == null || (item.name != null && item.name.contains(key))) {
                found.add(item);
            }
        }
        mLastTotal = found.size();
        int from = Math.min(page * pageSize, found.size());
        return new ArrayList<>(found.subList(from, Math.min(from + pageSize, found.size())));
    }

    /**
     * How many items the last syncGetMediaItems under treeItem found in all.
     */
    public int getTotalMediaItems(BaseTreeItem treeItem) {
        return mLastTotal;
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
