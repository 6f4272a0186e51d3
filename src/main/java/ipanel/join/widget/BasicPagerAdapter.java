/*
 * Builds ViewPager pages from a JSON page list by looking up each entry's screen id in the
 * configuration held by ConfigState and creating its widgets through ScreenFragment.createView.
 * Positions are reduced modulo the list length, so a looping adapter reports Integer.MAX_VALUE
 * pages and shows the list over and over. Each page view is also the key object handed back to the
 * pager.
 */
package ipanel.join.widget;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import ipanel.join.configuration.ConfigState;
import ipanel.join.configuration.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages from a JSON array of {"id": screen id, "width": fraction of the pager}; each page shows
 * the views of that screen and is tagged "_BasicPagerAdapter_" + position. A looping adapter
 * repeats the pages without end.
 */
public class BasicPagerAdapter extends PagerAdapter {
    private final JSONArray mPages;
    private final boolean mLoop;

    public BasicPagerAdapter(JSONArray pages) {
        this(pages, false);
    }

    public BasicPagerAdapter(JSONArray pages, boolean loop) {
        mPages = pages;
        mLoop = loop;
    }

    @Override
    public int getCount() {
        // With looping and three pages the count is Integer.MAX_VALUE, and position 7 shows entry
        // 7 % 3 = 1. An empty list gives 0 even when looping, so page() is never asked to take a
        // modulo by zero.
        return mLoop && mPages.length() > 0 ? Integer.MAX_VALUE : mPages.length();
    }

    private JSONObject page(int position) {
        // A missing or non-object entry becomes an empty object, which yields width 1 and no
        // screen id.
        JSONObject o = mPages.optJSONObject(position % mPages.length());
        return o != null ? o : new JSONObject();
    }

    @Override
    public float getPageWidth(int position) {
        return (float) page(position).optDouble("width", 1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Screen screen = ConfigState.getInstance().getConfiguration().findScreenById(page(position).optString("id", null));
        android.view.View view = screen != null && screen.getView() != null
                ? ScreenFragment.createView(container.getContext(), screen.getView()) : null;
        // An unknown screen or a failed creation still yields an empty page, so the pager always
        // has a view to add and later remove.
        if (view == null) {
            view = new FrameLayout(container.getContext());
        }
        // The tag uses the raw position, so two copies of one entry in a looping pager get
        // different tags.
        view.setTag("_BasicPagerAdapter_" + position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((android.view.View) object);
    }

    @Override
    public boolean isViewFromObject(android.view.View view, Object object) {
        // instantiateItem returns the added view itself, so identity is the match.
        return view == object;
    }
}
