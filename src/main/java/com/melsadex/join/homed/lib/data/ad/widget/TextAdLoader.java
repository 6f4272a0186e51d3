/*
 * Loads the text ads of an ad uri, through ServiceHelper or a custom loader, and rotates them on
 * an ITextHost from a main-thread handler. setAdUri starts a load, and each reply goes to
 * setAdData, which restarts the rotation at the first text. After a network reply, the next load
 * is scheduled when dataPollingDelay is positive. showNext shows one text per SHOW_TIME, wrapping
 * around the list, and stopAd drops pending loads and steps.
 */
package com.melsadex.join.homed.lib.data.ad.widget;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.List;

/**
 * Loads the text ads of an ad uri and hands them one after another to an ITextHost, reloading
 * every dataPollingDelay ms.
 */
public class TextAdLoader {
    private static final String TAG = TextAdLoader.class.getSimpleName();
    /** How long one text stays before the next, when a slot has several. */
    private static final long SHOW_TIME = 30 * 1000L;

    public interface ITextHost {
        void showEntry(AdListResp.AdItem mEntry);

        void hideText();

        /**
         * showNext asks this before showing, and while it is false retries every SHOW_TIME without
         * moving on to the next text.
         */
        boolean canShowText();
    }

    public interface ICustomAdDataLoader {
        void updateAdData(TextAdLoader loader);
    }

    /**
     * When set, it replaces the network load and no reload is scheduled, so texts arrive only if
     * it calls setAdData.
     */
    public ICustomAdDataLoader customAdDataLoader;
    /** Keeps showing the texts it has when a reload gives the same ones. */
    public boolean detectDataChange;

    private final ITextHost mHost;
    private final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    /**
     * mUpdate and mShowNext are posted here, so both run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUri;
    private int dataPollingDelay;
    private List<AdListResp.AdItem> mItems;
    private String mLastJson;
    /**
     * Index of the next text to show, kept in 0 to size-1.
     */
    private int mIndex;

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            updateAdData();
        }
    };

    private final Runnable mShowNext = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public TextAdLoader(ITextHost host) {
        mHost = host;
    }

    public void setDataPollingDelay(int delay) {
        dataPollingDelay = delay;
    }

    public void setAdUri(String adUri) {
        // Cancels the old uri's pending load and step, and clears mLastJson so the first reply for
        // the new uri shows even with detectDataChange.
        stopAd();
        mAdUri = adUri;
        if (!TextUtils.isEmpty(adUri)) {
            mHandler.post(mUpdate);
        }
    }

    public String getAdUri() {
        return mAdUri;
    }

    /**
     * Stops showing and reloading; the ad uri stays for sendUpdateMsg.
     */
    public void stopAd() {
        sHelper.clearCallbackHandler();
        mHandler.removeCallbacksAndMessages(null);
        mLastJson = null;
    }

    /**
     * Reloads the texts of the ad uri now, and polls again from there.
     */
    public void sendUpdateMsg() {
        // Removing first keeps a pending poll from running a second time.
        mHandler.removeCallbacks(mUpdate);
        mHandler.post(mUpdate);
    }

    private void updateAdData() {
        if (TextUtils.isEmpty(mAdUri)) {
            return;
        }
        if (customAdDataLoader != null) {
            customAdDataLoader.updateAdData(this);
            return;
        }
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(mAdUri);
        sHelper.callServiceAsync(SysUtils.currentApplication(), null, AdListResp.class, new ServiceHelper.ResponseHandlerT<AdListResp>() {
            @Override
            public void onResponse(boolean success, AdListResp result) {
                // A failed reply counts as no texts and hides the host.
                setAdData(success ? result : null);
                // The next load is scheduled only after a reply, so loads don't overlap; zero or
                // less loads just once.
                if (dataPollingDelay > 0) {
                    mHandler.removeCallbacks(mUpdate);
                    mHandler.postDelayed(mUpdate, dataPollingDelay);
                }
            }
        });
    }

    /**
     * Shows these texts from the first one; none hides the text.
     */
    public void setAdData(AdListResp data) {
        if (data == null || data.list == null || data.list.isEmpty()) {
            Log.d(TAG, "no text ad for " + mAdUri);
            mItems = null;
            mLastJson = null;
            mHandler.removeCallbacks(mShowNext);
            mHost.hideText();
            return;
        }
        // Compares the serialized list, so an equal reload keeps the current rotation position
        // instead of restarting at the first text.
        String json = sHelper.gson.toJson(data.list);
        if (detectDataChange && json.equals(mLastJson)) {
            return;
        }
        mLastJson = json;
        mItems = data.list;
        mIndex = 0;
        showNext();
    }

    private void showNext() {
        mHandler.removeCallbacks(mShowNext);
        if (mItems == null || mItems.isEmpty()) {
            return;
        }
        if (mHost.canShowText()) {
            // With three texts and mIndex 0, this shows text 0 and sets mIndex to 1; later steps
            // show 1, then 2, then 0 again.
            mHost.showEntry(mItems.get(mIndex % mItems.size()));
            mIndex = (mIndex + 1) % mItems.size();
        }
        // A single text that is already shown stays without rescheduling.
        if (mItems.size() > 1 || !mHost.canShowText()) {
            mHandler.postDelayed(mShowNext, SHOW_TIME);
        }
    }
}
