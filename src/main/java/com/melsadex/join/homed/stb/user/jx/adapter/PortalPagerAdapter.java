/*
 * Supplies a ViewPager with one freshly made ImageView per portal, loading its thumb_url through
 * the shared image fetcher. Pages are not reused, and destroyItem removes exactly the view that
 * instantiateItem returned.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;

import java.util.List;

/**
 * The portals to choose from, one a page, each shown by its picture.
 */
public class PortalPagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final List<RespPortalList.Portal> mItems;

    public PortalPagerAdapter(Context context, List<RespPortalList.Portal> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned for a page is the view itself, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(mContext);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = mItems.get(position).thumb_url;
        // An empty or null thumb_url leaves the page blank.
        if (!TextUtils.isEmpty(url)) {
            SharedImageFetcher.getSharedFetcher(mContext).loadImage(url, view);
        }
        // The view must be added to the container before it is returned, or the pager has nothing
        // to show.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
