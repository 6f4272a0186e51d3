package com.melsadex.join.homed.lib.data.ad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.ad.AdListResp;

/**
 * A text view showing the text ads of an ad uri; it hides itself when there are none. Its own text
 * can also scroll right to left, as ScrollTextViewX scrolls.
 */
public class TextAdView3 extends TextView implements TextAdLoader.ITextHost {
    private static final long FRAME_MS = 16;

    public boolean detectDataChange;
    private final TextAdLoader mLoader = new TextAdLoader(this);
    /** Pixels per frame. */
    private float mSpeed = 1f;
    /** Passes left to scroll; Integer.MAX_VALUE scrolls on. */
    private int mTimes;
    private float mScrollX;
    private boolean mScrolling;

    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (!mScrolling) {
                return;
            }
            mScrollX += mSpeed;
            // past the left edge: the next pass comes in again from the right edge
            if (mScrollX > getPaint().measureText(getText().toString())) {
                if (--mTimes <= 0) {
                    mScrolling = false;
                    scrollTo(0, 0);
                    return;
                }
                mScrollX = -getWidth();
            }
            scrollTo((int) mScrollX, 0);
            postDelayed(this, FRAME_MS);
        }
    };

    public TextAdView3(Context context) {
        this(context, null);
    }

    public TextAdView3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUri(String adUri) {
        mLoader.detectDataChange = detectDataChange;
        mLoader.setAdUri(adUri);
    }

    public void setDataPollingDelay(int delay) {
        mLoader.setDataPollingDelay(delay);
    }

    public void stopAd() {
        mLoader.stopAd();
    }

    /**
     * As ScrollTextViewX: 0.1 to 20, 2.4 being one pixel a frame.
     */
    public void setSpeed(float speed) {
        mSpeed = Math.min(20, Math.max(0.1f, speed)) / 2.4f;
    }

    /**
     * Scrolls the text in from the right edge, times passes; zero or less scrolls on.
     */
    public void startScroll(int times) {
        mTimes = times <= 0 ? Integer.MAX_VALUE : times;
        setSingleLine(true);
        mScrollX = -getWidth();
        pauseScroll();
        resumeScroll();
    }

    public void pauseScroll() {
        mScrolling = false;
        removeCallbacks(mScrollStep);
    }

    /**
     * Goes on from where pauseScroll left, unless the scroll ended or never started.
     */
    public void resumeScroll() {
        if (mTimes > 0 && !mScrolling) {
            mScrolling = true;
            post(mScrollStep);
        }
    }

    @Override
    public void showEntry(AdListResp.AdItem entry) {
        setText(entry.fly);
        setVisibility(VISIBLE);
        setSelected(true);
    }

    @Override
    public void hideText() {
        setVisibility(GONE);
    }

    @Override
    public boolean canShowText() {
        return isAttachedToWindow();
    }
}
