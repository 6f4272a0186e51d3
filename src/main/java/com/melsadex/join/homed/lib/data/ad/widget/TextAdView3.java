package com.melsadex.join.homed.lib.data.ad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.ad.AdListResp;

/**
 * A text view showing the text ads of an ad uri; it hides itself when there are none.
 */
public class TextAdView3 extends TextView implements TextAdLoader.ITextHost {
    public boolean detectDataChange;
    private final TextAdLoader mLoader = new TextAdLoader(this);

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
