/*
 * Drives a rotating image-ad slideshow on the main looper. After a URI is set, ad data comes from
 * a custom loader, from a content provider (read on a background thread), or from a remote JSON
 * service, and the resulting ListAd list is handed to an IImgHost one item at a time. All timing
 * runs through one Handler with four message types: update data, scheduled show, advance to the
 * next image, and per-image duration callback. Setting the same URI again within
 * updateCheckInterval reuses the cached list instead of fetching again.
 */
package com.melsadex.join.homed.lib.data.ad.widget;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.JSONUtil;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.lib.data.ad.ListAd;
import com.melsadex.join.homed.lib.data.ad.RespAdList2;
import com.melsadex.join.protocol.a7.ServiceHelper;

import ipanel.join.ad.widget.ImageAd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImgAdLoader {
    private static final String TAG = ImgAdLoader.class.getSimpleName();

    /**
     * Message codes handled by callback; every one is posted to mHandler, so list, index and timer
     * changes happen on the main looper.
     */
    private static final int MSG_SHOW_NEXT_IMG = 0;
    private static final int MSG_UPDATE_DATA = 1;
    private static final int MSG_IMG_DURATION = 2;
    private static final int MSG_SCHEDULE_SHOW_IMG = 3;
    /**
     * cancelRequests clears this helper's callback handler before a new URI is loaded.
     */
    private ServiceHelper sHelper = ServiceHelper.createOneHelper();

    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Advances mIndex and wraps past the end. With 3 items and mLoopLimit 2, the first
                // wrap sets mLoopCount to 1 and playback continues; the second wrap sets it to 2
                // and onLoopComplete(2) is called. A limit of -1 loops without end.
                case MSG_SHOW_NEXT_IMG:
                    removeMessages(MSG_IMG_DURATION);
                    if (mImageAd == null || mImageAd.size() == 0) {
                        return true;
                    }
                    mIndex++;
                    if (mIndex >= mImageAd.size()) {
                        mLoopCount++;
                        mIndex = 0;
                        if (mLoopLimit == -1 || mLoopCount < mLoopLimit) {
                            //终端通过计算下一次的时间点(绝对时间),来确定广告的播放
                            Long nextTimePoint = mImageAd.get(mIndex).getNextTimePoint();
                            // On a wrap, the first item's time point decides. A non-negative value
                            // reschedules through scheduleOrShowImage. Otherwise, if
                            // enableLoopRequest is set, data is fetched again after 20 ms; if not,
                            // this branch schedules nothing.
                            if (nextTimePoint != null && nextTimePoint >= 0) {
                                Log.d(TAG, "msg_show_next_img, schedule to show in " + nextTimePoint + "ms");
                                scheduleOrShowImage(false);
                            } else if (enableLoopRequest){
                                sendUpdateMsg();
                            }
                        } else {
                            //终端在得到如下回调函数后，将不会再处理广告
                            imgHost.onLoopComplete(mLoopCount);
                            break;
                        }
                    } else {
                        // Within a pass, the next item is shown at once with animation.
                        showImage(true);
                    }
                    break;
                case MSG_UPDATE_DATA:
                    updateAdData();
                    break;
                case MSG_IMG_DURATION:
                    imgHost.onImageDuration();
                    break;
                case MSG_SCHEDULE_SHOW_IMG:
                    // arg1 carries the animate flag, packed as 1 or 0 by scheduleOrShowImage and
                    // showImage.
                    showImage(msg.arg1 != 0);
                    break;
            }
            return true;
        }
    };

    /**
     * Bound to the main looper, so every callback case runs there whatever thread sent the
     * message.
     */
    private Handler mHandler = new WeakRefHandler(Looper.getMainLooper(), callback);
    private IImgHost imgHost;

    /**
     * Position of the item being shown or waited on. setAdData resets it to 0, and so does a
     * cached setAdUri call.
     */
    private int mIndex = 0;
    private int mLoopCount = 0;
    /**
     * Number of full passes allowed before onLoopComplete; -1 means unlimited. mLoopCount is reset
     * only when setAdUri starts a fresh load.
     */
    private int mLoopLimit = -1;
    public List<ListAd> mImageAd;

    private Uri mAdUri;

    private String mAdRootUri;
    /**
     * The JSON form of the last applied list serves as a fingerprint, so a response with the same
     * content does not restart playback. It is cleared on failure and on a new URI, so the next
     * response is always applied.
     */
    private Long mLastVersion;
    private String mLastJson;

    // 附加的信息接口
    public ICustomAdDataLoader customAdDataLoader;
    /**
     * Delay in ms between remote re-fetches, counted from each response whether or not it
     * succeeded; 0 turns polling off. The content-provider path never polls.
     */
    public int dataPollingDelay = 0;
    /**
     * When set, a wrap whose first item has no usable time point triggers a data refresh.
     */
    public boolean enableLoopRequest = false;
    // 在此间隔内同一uri不重新加载.
    public long updateCheckInterval = 300000;
    private String lastUri;
    /**
     * elapsedRealtime of the last successful load; null means there is no cached data for lastUri.
     */
    private Long lastUpdateTime = null;


    public ImgAdLoader(IImgHost host) {
        imgHost = host;
    }

    private void removeMessages(int msg) {
        mHandler.removeMessages(msg);
    }

    private void sendUpdateMsg() {
        sendUpdateMsg(20);
    }

    /**
     * Removing first keeps at most one update pending, so repeated calls only move it later.
     */
    private void sendUpdateMsg(long delayTime) {
        mHandler.removeMessages(MSG_UPDATE_DATA);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_DATA, delayTime);
    }

    public void setAdUri(String adUri, int loopLimit) {
        // The limit is set before delegating, so it also applies when the cached list is reused.
        mLoopLimit = loopLimit;
        setAdUri(adUri);
    }

    public void setAdUri(String adUri) {
        // The same URI within the interval restarts at the first cached item without fetching and
        // without resetting mLoopCount. For example, a call 60 s after a successful load is
        // skipped; a call after 300 s reloads.
        if (lastUpdateTime != null && lastUri != null ) {
            if (lastUri.equals(adUri)) {
                if (SystemClock.elapsedRealtime() - lastUpdateTime < updateCheckInterval) {
                    Log.d(TAG, "setAdUri skip update for " + adUri + ", lastUpdateTime=" + lastUpdateTime);
                    mIndex = 0;
                    if (mImageAd != null && mImageAd.size() > 0) {
                        scheduleOrShowImage(false);
                    } else {
                        showDefaultImage();
                    }

                    return;
                }
            }
        }

        // A fresh load drops pending messages and the helper's callbacks, and forgets the cached
        // JSON, so the first response always replaces the list.
        cancelRequests();
        mLoopCount = 0;

        mLastJson = null;
        mLastVersion = null;
        lastUpdateTime = null;
        lastUri = adUri;
        Log.d(TAG, "setAdUri uri=" + adUri);
        if (!TextUtils.isEmpty(adUri)) {
            mAdUri = Uri.parse(adUri);
            mAdRootUri = adUri.substring(0, adUri.lastIndexOf('/') + 1);
            sendUpdateMsg();
        }
    }

    // 获取当前状态下，表示的广告地址。
    public Uri getAdUri() {
        return mAdUri;
    }

    private void cancelRequests() {
        sHelper.clearCallbackHandler();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void updateAdData() {
        // Stops the old list from advancing or showing while new data loads. The source is then
        // chosen in order: custom loader, content scheme, remote service.
        removeMessages(MSG_SHOW_NEXT_IMG);
        removeMessages(MSG_SCHEDULE_SHOW_IMG);
        if (mAdUri == null) {
            return;
        }

        if (customAdDataLoader != null) {
            customAdDataLoader.updateAdData(this);
            return;
        }

        if ("content".equalsIgnoreCase(mAdUri.getScheme())) {
            updateContentAdData();
            return;
        }

        Log.d(TAG, "updateAdData " + mAdUri);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(mAdUri.toString());
        sHelper.callServiceAsync(SysUtils.currentApplication(), null, RespAdList2.class, new ServiceHelper.ResponseHandlerT<RespAdList2>() {
            @Override
            public void onResponse(boolean success, RespAdList2 stub) {
                if (success) {
                    // Any success, even an empty list, stamps the time, so within the interval
                    // setAdUri will not fetch again.
                    lastUpdateTime = SystemClock.elapsedRealtime();
                }

                if (success && stub != null && stub.list != null && stub.list.size() > 0) {
                    showAdData(stub);
                } else {
                    showDefaultImage();
                }

                if (dataPollingDelay > 0) {
                    sendUpdateMsg(dataPollingDelay);
                }
            }
        });
    }

    public void updateContentAdData() {
        // The stream is read off the main thread and the bytes are decoded as GBK. The result or
        // the failure is posted back to mHandler so that all state changes stay on the main
        // looper.
        new Thread() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    Log.d(TAG, "updateContentAdData " + mAdUri);

                    ContentResolver contentResolver = SysUtils.currentApplication().getContentResolver();
                    in = contentResolver.openInputStream(mAdUri);
                    /** 注意读取的时候是以IO流的方式, 在byte[]转换到json的时候不能中文乱码
                     */
                    final String json  = new String(IOUtils.IS2ByteArray(in), "GBK");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showContentAdData(json);
                        }
                    });

                } catch (Exception e) {
                    Log.d(TAG, "updateContentAdData exception " + e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDefaultImage();
                        }
                    });

                } finally {
                    // Runs on every path; in is still null if openInputStream threw.
                    IOUtils.closeSilently(in);
                }
            }

        }.start();
    }

    protected void showContentAdData(String json) {
        Log.d(TAG, "showContentAdData");

        try {
            Log.d(TAG, json);
            // Strips a script prefix by keeping the text after the first '=', e.g. "var ad =
            // {...}" becomes "{...}".
            if (json.trim().startsWith("var")) {
                json = json.substring(json.indexOf('=') + 1).trim();
            }

            // If the JSON is the same but this condition fails, it is parsed and applied again,
            // which restarts playback at index 0.
            if (json.equals(mLastJson)) {
                if (mImageAd != null && mImageAd.size() <= mIndex) {
                    Log.d(TAG, "showContentAdData no data change");
                    mHandler.removeMessages(MSG_SHOW_NEXT_IMG);
                    if (mImageAd.size() > 1) {
                        scheduleOrShowImage(false);
                    }

                    return;
                }
            }

            ImageAd ad = JSONUtil.fromJSON(json, ImageAd.class);
            // Two shapes are accepted: a wrapper with imgAds, or the imgAds object itself at the
            // top level.
            if (ad.imgAds == null) {
                Log.d(TAG, "no imgAds, try to load ImageAds directly from json");
                ad.imgAds = JSONUtil.fromJSON(json, ImageAd.ImageAds.class);
            }
            // convertToAdList returns null for missing or empty entries, and setAdData then
            // reports a loading failure.
            setAdData(convertToAdList(ad));

            // The time is stamped only after a successful parse. The version is cleared because
            // this source supplies none.
            lastUpdateTime = SystemClock.elapsedRealtime();
            mLastJson = json;
            mLastVersion = null;
        } catch (Exception e) {
            Log.e(TAG, "showContentAdData exception " + e);
            showDefaultImage();
            mLastJson = null;
            mLastVersion = null;
        }
    }

    private List<ListAd> convertToAdList(ImageAd ad) {
        if (ad.imgAds == null
                || ad.imgAds.imgEntrys == null || ad.imgAds.imgEntrys.size() <= 0) {
            return null;
        }

        List<ListAd> list = new ArrayList<>();
        for (ImageAd.ImageEntry entry : ad.imgAds.imgEntrys) {
            ListAd item = new ListAd();
            // The URL is the root directory plus the entry's file name; pauseTime becomes the show
            // time as a string.
            item.ad_url = mAdRootUri + entry.getFileName();
            item.show_time = String.valueOf(entry.pauseTime);
            list.add(item);
        }

        return list;
    }

    private void showAdData(RespAdList2 stub) {
        Log.d(TAG, "showAdData");

        try {
            String json = JSONUtil.toJSONArray(stub.list).toString();
            if (json.equals(mLastJson)) {
                // If the data is unchanged and mIndex is still in range, the current item is
                // rescheduled and the position kept, instead of restarting from the first item.
                if (mImageAd != null && mIndex < mImageAd.size()) {
                    Log.d(TAG, "showAdData no data change");
                    scheduleOrShowImage(false);
                    return;
                }
            }

            setAdData(stub.list);
            mLastJson = json;
            mLastVersion = stub.version;
        } catch (Exception e) {
            Log.e(TAG, "showAdData exception " + e, e);
            showDefaultImage();
            mLastJson = null;
            mLastVersion = null;
        }
    }

    /**
     * Public so that a custom loader can apply its result. It replaces the list and restarts at 0;
     * null or empty reports onLoadingFailed.
     */
    public void setAdData(List<ListAd> adData) {
        mImageAd = adData;
        mIndex = 0;

        if (adData != null && adData.size() > 0) {
            Log.d(TAG, "setAdData with data change");
            scheduleOrShowImage(false);
        } else {
            showDefaultImage();
        }
    }

    private void scheduleOrShowImage(boolean animate) {
        // Requires a non-null list and a valid mIndex. A null time point shows nothing and 0 shows
        // at once; a positive value is a delay in ms, and a negative value does nothing.
        ListAd item = mImageAd.get(mIndex);
        Long wait = item.getNextTimePoint();
        if (wait == null) {
            Log.d(TAG, "scheduleOrShowImage, nothing to show");
            return;
        }

        if (wait == 0) {
            showImage(animate);
        } else if (wait > 0) {
            Log.d(TAG, "scheduleOrShowImage, schedule to show in " + wait + "ms");
            mHandler.removeMessages(MSG_SCHEDULE_SHOW_IMG);
            Message msg = mHandler.obtainMessage(MSG_SCHEDULE_SHOW_IMG, (animate ? 1 : 0), 0);
            mHandler.sendMessageDelayed(msg, wait);
        }
    }

    private void showImage(boolean animate) {
        // Clearing all three timers keeps only one chain of show and advance messages active.
        removeMessages(MSG_SHOW_NEXT_IMG);
        mHandler.removeMessages(MSG_IMG_DURATION);
        mHandler.removeMessages(MSG_SCHEDULE_SHOW_IMG);
        if (mImageAd == null || mImageAd.size() <= mIndex) {
            return;
        }

        ListAd item = mImageAd.get(mIndex);
        String content = item.getAdUrl();
        Log.d(TAG, "show image animate=" + animate + ", uri: " + content);
        imgHost.showAdItem(item, animate);

        //普通播放, 循环播放
        int showTime = item.getShowTime();
        Log.d(TAG, "show image end uri = " + content
                + ", showTime=" + showTime);
        if (mImageAd.size() > 1) {
            // Times are in seconds. Interval 2 and showTime 5 schedule the advance after 7000 ms.
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_NEXT_IMG, (item.getIntervalTime() + showTime) * 1000);
        } else {
            //直播类型播出，一次播放
            Long nextTimePoint = item.getNextTimePoint(System.currentTimeMillis() + 30000L);
            if (nextTimePoint != null && nextTimePoint > 0) {
                nextTimePoint += 30000L;
                Log.d(TAG, "showImage, schedule to show next in " + nextTimePoint + "ms");
                mHandler.removeMessages(MSG_SCHEDULE_SHOW_IMG);
                Message msg = mHandler.obtainMessage(MSG_SCHEDULE_SHOW_IMG, (animate ? 1 : 0), 0);
                mHandler.sendMessageDelayed(msg, nextTimePoint);
            }
        }
        //如果有每张图片的回调说明，需要回调
        if (showTime > 0) {
            // showTime in seconds becomes the delay before onImageDuration, independent of the
            // advance timer.
            mHandler.sendEmptyMessageDelayed(MSG_IMG_DURATION, showTime * 1000);
        }
    }

    private void showDefaultImage() {
        Log.d(TAG, "showDefaultImage");
        imgHost.onLoadingFailed();
    }

    /**
     * When set, replaces the built-in fetching; it receives this loader, whose public setAdData
     * can apply the list.
     */
    public interface ICustomAdDataLoader {
        void updateAdData(ImgAdLoader loader);
    }

    /**
     * Receives display commands and playback events. onLoadingFailed also stands in for showing a
     * default image.
     */
    public interface IImgHost {
        void onLoopComplete(int mLoopCount);

        void onImageDuration();

        void onLoadingFailed();

        void showAdItem(ListAd item, boolean animate);
    }

    /**
     * Minimal host that ignores every event and loads each item's URL into the view through the
     * ImageFetcher.
     */
    public static class ViewHost implements IImgHost {

        protected ImageFetcher fetcher;
        protected View view;

        public ViewHost(ImageFetcher imageFetcher, View imageView) {
            this.fetcher = imageFetcher;
            this.view = imageView;
        }

        @Override
        public void onLoopComplete(int mLoopCount) {

        }

        @Override
        public void onImageDuration() {

        }

        @Override
        public void onLoadingFailed() {

        }

        @Override
        public void showAdItem(ListAd item, boolean animate) {
            //加载的方式, 请依照需要
            String content = item.getAdUrl();
            // An empty URL clears the view only when it is an ImageView; other views keep their
            // current content.
            if (TextUtils.isEmpty(content)) {
                if (view instanceof ImageView) {
                    ((ImageView)view).setImageDrawable(null);
                }
            } else {
                fetcher.loadImage(content, view);
            }
        }
    }
}
