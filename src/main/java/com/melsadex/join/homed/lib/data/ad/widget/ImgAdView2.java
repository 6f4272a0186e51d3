package com.melsadex.join.homed.lib.data.ad.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.lib.data.ad.ListAd;

/**
 * An image view that plays the image ads of an ad uri (through ImgAdLoader) and reports them to
 * its listeners; a click goes to adClickListener with the ad shown.
 */
public class ImgAdView2 extends ImageView implements ImgAdLoader.IImgHost {

    public interface OnAdShowedListener {
        void onAdShowed(Uri adUri, ListAd adItem);
    }

    public interface OnAdShowClickListener {
        void onAdClick(ListAd adItem);
    }

    public interface OnAdShowDefaultListener {
        void onAdShowedDefault(Uri adUri);
    }

    public OnAdShowedListener adShowedListener;
    public OnAdShowClickListener adClickListener;
    public OnAdShowDefaultListener adShowDefaultListener;
    /** Keeps the last image up until the next one is loaded instead of clearing it. */
    public boolean smoothSwitch;

    protected final ImgAdLoader loader = new ImgAdLoader(this);
    private ImgAdLoader.ViewHost mViewHost;
    private ListAd mCurrent;

    public ImgAdView2(Context context) {
        this(context, null);
    }

    public ImgAdView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adClickListener != null && mCurrent != null) {
                    adClickListener.onAdClick(mCurrent);
                }
            }
        });
    }

    public void setAdUri(String adUri) {
        loader.setAdUri(adUri);
    }

    public ListAd getCurrentAdData() {
        return mCurrent;
    }

    @Override
    public void showAdItem(ListAd item, boolean animate) {
        mCurrent = item;
        if (!smoothSwitch) {
            setImageDrawable(null);
        }
        if (mViewHost == null) {
            mViewHost = new ImgAdLoader.ViewHost(SharedImageFetcher.getSharedFetcher(getContext()), this);
        }
        mViewHost.showAdItem(item, animate);
        if (adShowedListener != null) {
            adShowedListener.onAdShowed(loader.getAdUri(), item);
        }
    }

    @Override
    public void onLoadingFailed() {
        showDefaultImage();
    }

    /**
     * No ad to show: the view keeps its background and the default listener is told.
     */
    public void showDefaultImage() {
        mCurrent = null;
        if (adShowDefaultListener != null) {
            adShowDefaultListener.onAdShowedDefault(loader.getAdUri());
        }
    }

    @Override
    public void onLoopComplete(int loopCount) {
    }

    @Override
    public void onImageDuration() {
    }
}
