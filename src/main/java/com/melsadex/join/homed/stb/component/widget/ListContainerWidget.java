/*
 * Shows a container's cards as pages of a vertical pager, one card widget per page, and loads more
 * cards from the container's source as the user nears the end. updateData builds the list, with an
 * optional filter card first and then the container's own cards, and asks for the first page when
 * the container has a source but no cards. bindData asks for the next page. filterRequest is the
 * only loading path, and its answer either replaces or extends the list. Lifecycle and state calls
 * are forwarded to the card widgets attached to the pager.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.support.v4.view.VerticalViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.stb.component.DataHelper;
import com.melsadex.join.homed.stb.component.ds.Component;
import com.melsadex.join.homed.stb.component.ds.HistoryComponent;
import com.melsadex.join.homed.stb.component.ds.ListCardComponent;
import com.melsadex.join.homed.stb.component.ds.ListContainer;
import com.melsadex.join.homed.stb.component.ds.TreeItem;
import com.melsadex.join.homed.stb.component.ds.VideoComponent;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vertical pager of cards. The cards come with the container or are paged in from its source;
 * with a filter list (set from the page's nav bar), page 0 is the filter card and the cards are
 * reloaded from the source whenever the chosen filters change.
 */
public class ListContainerWidget extends BaseContainerWidget<ListContainer> {
    /**
     * Number of cards asked for per request, sent as "pagenum".
     */
    static final int PAGE_SIZE = 10;
    static final int TYPE_FILTER = 1;
    static final int TYPE_CARD = 2;
    static final int TYPE_VIDEO = 3;
    static final int TYPE_HISTORY = 4;
    static final int TYPE_OTHER = 5;

    public VerticalViewPager2 contentPager;
    /**
     * Rows of the filter card collapsed so far (kept by FilterCardComponentWidget).
     */
    public int filterOffset;
    protected ContentAdapter adapter;
    /**
     * Created in createView when the filter page is built. filterRequest reads its chosen values
     * and getSelectedFilters reads its selected items, so both see nothing before that page
     * exists.
     */
    protected FilterCardComponentWidget filterWidget;

    public ListContainerWidget(Context context) {
        super(context);
        contentPager = new VerticalViewPager2(context);
        contentPager.setClipChildren(false);
        contentPager.setClipToPadding(false);
        adapter = new ContentAdapter();
        contentPager.setAdapter(adapter);
        addView(contentPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    boolean hasFilter() {
        return mListContainer != null && mListContainer.filters != null && !mListContainer.filters.isEmpty();
    }

    @Override
    protected void updateData() {
        super.updateData();
        List<Component> items = new ArrayList<>();
        if (hasFilter()) {
            // Placeholder card carrying only the name. The filter page's widget takes its rows
            // from mListContainer.filters in createView, not from this card.
            ListCardComponent filterCard = new ListCardComponent();
            filterCard.name = mListContainer.name;
            items.add(filterCard);
        }
        if (mContainer != null && mContainer.components != null) {
            items.addAll(mContainer.components);
        }
        // The container's full card count, which bindData compares with the loaded count to decide
        // whether to page further.
        adapter.total = mContainer == null ? 0 : mContainer.total;
        adapter.setItems(items);
        // A container with a source but no cards gets its first page loaded here. When it brings
        // cards, they are shown as given and paging starts only from bindData.
        if (mContainer != null && mContainer.source != null
                && (mContainer.components == null || mContainer.components.isEmpty())) {
            adapter.filterRequest(0);
        }
    }

    @Override
    public boolean backToTop() {
        // Jumps without animation to page 0, which is the filter card when there is one, and
        // returns true so the caller knows the move was handled. Already on page 0 returns false.
        if (contentPager.getCurrentItem() > 0) {
            contentPager.setCurrentItem(0, false);
            return true;
        }
        return false;
    }

    @Override
    public View getActiveSelectorView() {
        return contentPager.getCurrentView();
    }

    /**
     * Only the pager's attached children are collected, so pages not currently built miss the
     * forwarded calls below.
     */
    List<BaseComponentWidget<?>> getComponentWidgets() {
        List<BaseComponentWidget<?>> list = new ArrayList<>();
        for (int i = 0; i < contentPager.getChildCount(); i++) {
            View child = contentPager.getChildAt(i);
            if (child instanceof BaseComponentWidget) {
                list.add((BaseComponentWidget<?>) child);
            }
        }
        return list;
    }

    @Override
    public void releaseImages() {
        super.releaseImages();
        for (BaseComponentWidget<?> w : getComponentWidgets()) {
            w.releaseImages();
        }
    }

    @Override
    public void releaseContent() {
        // For this container, releasing content means only dropping images; the card list and
        // loaded pages stay.
        releaseImages();
    }

    @Override
    public void destroy() {
        super.destroy();
        for (BaseComponentWidget<?> w : getComponentWidgets()) {
            w.destroy();
        }
    }

    @Override
    protected void onActiveChange(boolean isActive) {
        super.onActiveChange(isActive);
        for (BaseComponentWidget<?> w : getComponentWidgets()) {
            // Only the card on the current page is active, and only while this container is
            // active.
            w.setActive(isActive && w == contentPager.getCurrentView());
        }
    }

    @Override
    protected void onIdleChange(boolean isIdle) {
        super.onIdleChange(isIdle);
        for (BaseComponentWidget<?> w : getComponentWidgets()) {
            w.setIdle(isIdle);
        }
    }

    @Override
    protected void onActivityResumeChange(boolean resumed) {
        super.onActivityResumeChange(resumed);
        for (BaseComponentWidget<?> w : getComponentWidgets()) {
            w.setActivityResumed(resumed);
        }
    }

    /**
     * One page per card, the widget chosen by the card's type.
     */
    public class ContentAdapter extends ArrayPagerAdapter<Component> {
        /**
         * total is the number of cards the source reports; loadedPages is the number of pages
         * answered so far, which is also the next pageIndex to ask for; loading means a request is
         * in flight, which keeps bindData from sending another.
         */
        int total;
        int loadedPages;
        boolean loading;

        @Override
        public int getPageType(int position) {
            Component c = getItem(position);
            if (position == 0 && hasFilter()) {
                return TYPE_FILTER;
            } else if (c instanceof VideoComponent) {
                return TYPE_VIDEO;
            } else if (c instanceof HistoryComponent) {
                return TYPE_HISTORY;
            } else if (c instanceof ListCardComponent) {
                return TYPE_CARD;
            }
            return TYPE_OTHER;
        }

        @Override
        public View createView(ViewGroup container, int type) {
            Context ctx = container.getContext();
            switch (getPageType(type)) {
                case TYPE_FILTER:
                    filterWidget = new FilterCardComponentWidget(ctx, ListContainerWidget.this);
                    filterWidget.filterGridLayout.setAdapter(filterWidget.new FilterGridAdapter(mListContainer.filters));
                    return filterWidget;
                case TYPE_VIDEO:
                    return new ComponentVideoWidget(ctx);
                case TYPE_HISTORY:
                    return new ComponentHistoryWidget(ctx);
                case TYPE_CARD:
                    return new ListCardComponentAbsWidget(ctx, mContainer == null ? null : mContainer.end_line_hint);
                default:
                    return new BaseComponentWidget<>(ctx);
            }
        }

        @Override
        public void bindData(View page, int position) {
            BaseComponentWidget<?> widget = (BaseComponentWidget<?>) page;
            widget.bind(imageFetcher, serviceHelper, theme, getItem(position));
            widget.setActivityResumed(activityResumed);
            widget.setIdle(isIdle);
            // Pages further when the bound page is one of the last two, no request is running and
            // fewer cards are loaded than total. Example: with a filter card, 11 items and total
            // 25, binding position 9 gives 9 >= 9 and 10 < 25, so page loadedPages is requested.
            if (mContainer != null && mContainer.source != null && !loading
                    && position >= getCount() - 2 && getCount() - contentStart() < total) {
                filterRequest(loadedPages);
            }
        }

        @Override
        protected void onViewActiveStateChange(View view, boolean active) {
            // A page's widget is active only when the pager makes it active and the container
            // itself is active.
            if (view instanceof BaseComponentWidget) {
                ((BaseComponentWidget<?>) view).setActive(isActive && active);
            }
        }

        @Override
        protected void onViewDetached(View view) {
            // A page leaving the pager drops its images; binding it again loads them anew.
            if (view instanceof BaseComponentWidget) {
                ((BaseComponentWidget<?>) view).releaseImages();
            }
        }

        /**
         * Index of the first real card: 1 when a filter card leads the list, else 0.
         */
        int contentStart() {
            return hasFilter() ? 1 : 0;
        }

        /**
         * Loads page pageIndex (from 0) of the cards with the chosen filters; page 0 replaces the
         * cards after the filter card, later pages are appended.
         */
        public void filterRequest(final int pageIndex) {
            if (mContainer == null || mContainer.source == null) {
                return;
            }
            Map<String, String> params = new HashMap<>();
            // pageidx is sent 1-based. Each filter key is sent with its chosen values joined by
            // commas, e.g. "a,b".
            params.put("pageidx", String.valueOf(pageIndex + 1));
            params.put("pagenum", String.valueOf(PAGE_SIZE));
            if (filterWidget != null && filterWidget.mDictArray.filters != null) {
                for (Map.Entry<String, List<String>> e : filterWidget.mDictArray.filters.entrySet()) {
                    params.put(e.getKey(), TextUtils.join(",", e.getValue()));
                }
            }
            loading = true;
            // The container is captured so that an answer arriving after a rebind to another
            // container is dropped instead of being mixed into the new list.
            final ListContainer requested = mContainer;
            DataHelper.callDS(serviceHelper, getContext(), mContainer.source, params, ListContainer.class,
                    new ServiceHelper.ResponseHandlerT<ListContainer>() {
                        @Override
                        public void onResponse(boolean success, ListContainer result) {
                            // loading is cleared even for a dropped or failed answer, so a later
                            // bind can request again.
                            loading = false;
                            if (requested != mContainer) {
                                return;
                            }
                            if (!success) {
                                Log.w(TAG, "filterRequest page " + pageIndex + " failed");
                                return;
                            }
                            // Page 0 keeps only the leading filter card and replaces every loaded
                            // card. A later page keeps the whole list and appends to it.
                            List<Component> list = new ArrayList<>(items.subList(0, Math.min(contentStart(), items.size())));
                            if (pageIndex > 0) {
                                list = new ArrayList<>(items);
                            }
                            if (result.components != null) {
                                list.addAll(result.components);
                            }
                            // When the source reports no total, the loaded card count becomes the
                            // total, which ends paging. Example: a filter card plus 7 cards gives
                            // total 7, and bindData's check 8 - 1 < 7 fails.
                            total = result.total > 0 ? result.total : list.size() - contentStart();
                            loadedPages = pageIndex + 1;
                            setItems(list);
                        }
                    });
        }
    }

    /**
     * Values of the filter rows as chosen on the filter card, for a nav bar to show.
     */
    public List<TreeItem> getSelectedFilters() {
        // Empty until the filter page has been created.
        List<TreeItem> list = new ArrayList<>();
        if (filterWidget != null) {
            list.addAll(filterWidget.selectedItems.values());
        }
        return list;
    }
}
