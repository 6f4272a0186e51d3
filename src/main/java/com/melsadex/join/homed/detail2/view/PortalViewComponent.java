package com.melsadex.join.homed.detail2.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager2;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.melsadex.android.net.imgcache.ImageFetcher;

import com.melsadex.join.homed.stb.StaticResources;

/**
 * A horizontal pager of a detail page (a star's films, music, news): its pages share one focus animation.
 */
public class PortalViewComponent<T> extends ViewPager2 implements IComponent<Activity> {
    protected Activity mActivity;
    protected PagerAdapter mAdapter;
    /** The focus animation of the page that has the focus. */
    public ValueAnimator anim;

    public PortalViewComponent(Context context) {
        super(context);
    }

    public PortalViewComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initComponent(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows the icon of the provider of item (or none).
     */
    protected void bindProviderIcon(ImageFetcher fetcher, ImageView view, Object item) {
        StaticResources.setProviderIdForView(fetcher, view, item);
    }
}
