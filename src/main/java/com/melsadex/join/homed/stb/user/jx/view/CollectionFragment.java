/*
 * Shows the user's favorites as a vertically paged list that can be filtered by a row of
 * content-type tabs above it. The presenter hands over the full list in setCollectionPager. The
 * fragment keeps that list, rebuilds the tabs from the configured types that actually occur, and
 * shows every item. Focusing a tab sets currentType, which showByType uses to rebuild the pager
 * adapter from the matching items and reset the page count. Paging, bottom scrolling, deletion and
 * keys go to the presenter, which answers through the view methods; the favorite list is requested
 * again on every resume.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.CollectionPagerAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;
import com.melsadex.join.homed.stb.user.jx.contract.CollectionContract;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.listener.OnItemKeyListener;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.CollectionPresenter;
import com.melsadex.join.homed.stb.user.utils.PageUtils;
import android.support.v4.view.VerticalViewPager2;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@Presenter(CollectionPresenter.class)
public class CollectionFragment
        extends CommonFragment<CollectionContract.View, CollectionContract.Presenter>
        implements CollectionContract.View {

    private VerticalViewPager2 collectionVp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_collection_fragment_layout, null);
        initView(view, "");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the presenter for the favorites each time the fragment resumes, so returning to the
        // screen reloads the list.
        updateData();
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // The delete-all prompt is built from the title, so a later title change updates it too.
        setDeleteAllTips("全部 [" + title + "] 吗？");
    }

    @Override
    public void initView(View view, String title) {
        super.initView(view, title);
        setNoDataRes(StringConfig.sNoCollectionFilm, R.drawable.user_tips_no_cellection);

        collectionVp = getVerticalViewPager();

        collectionVp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // The presenter is told the page before the counter changes; with sUserCountType
                // 0, page index 0 shows "1".
                getPresenter().setPage(index);
                if (BusinessConfig.sUserCountType == 0) {
                    setCurrentPage(String.valueOf(index + 1));
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        collectionVp.setOnScrollListener(new VerticalViewPager2.OnScrollListener() {
            @Override
            public void scrollToTop(boolean isTop) {
            }

            @Override
            public void scrollToBottom(boolean isBottom) {
                showFooterTips(isBottom);
                getPresenter().setBottom(isBottom);
            }
        });

        // showItems and onKeyDown read typeGrid without a null check, so initView must run before
        // either of them.
        typeGrid = (ViewPager2) view.findViewById(R.id.type_grid);
    }

    @Override
    protected void showNoDataTips(boolean show) {
        super.showNoDataTips(show);
        // The tab row is hidden together with an empty list; showing data again does not bring it
        // back, only setupContentTypes does.
        if (show) {
            typeGrid.setVisibility(View.GONE);
        }
    }

    private CollectionPagerAdapter mPagerAdapter;

    @Override
    public void setCollectionPager(List<FavoriteItem> items) {
        // When the external option is 1 and either no one or that fixed account is logged in, only
        // the no-data tip shows, the counters are hidden, and the stored items are left unchanged.
        if (BusinessConfig.getExtIntOption("default_user_no_history", 0) == 1 && (StbApp.currentLogin == null || StbApp.currentLogin.user_name.equals("InternalUser13"))) {
            showTipNoData(true);
            currentPgTv.setVisibility(View.GONE);
            totalPgTv.setVisibility(View.GONE);
            return;
        }
        this.items = items;
        // A new list always starts unfiltered, on the "全部" tab. Tabs are rebuilt only when a type
        // list is configured; otherwise typeGrid keeps its current visibility.
        currentType = null;
        if (!TextUtils.isEmpty(BusinessConfig.sUserCollectionContentTypes)) {
            setupContentTypes(items);
        }
        showItems(items);
    }

    private void showByType() {
        // items stays null until the first setCollectionPager, so focusing a tab before then does
        // nothing.
        if (items != null) {
            if (currentType == null) {
                showItems(items);
                setTotalPage(1, PageUtils.caculatePage(items.size(), 5));
            } else {
                List<FavoriteItem> list = new ArrayList<>();
                for (FavoriteItem item : items) {
                    // content_type is compared as text because the tab tags are strings from the
                    // configured list; with currentType "2", the items whose content_type is 2 are
                    // kept.
                    if (currentType.equals(String.valueOf(item.content_type))) {
                        list.add(item);
                    }
                }
                showItems(list);
                // The counter returns to page 1, and the total comes from PageUtils using the
                // filtered count and 5.
                setTotalPage(1, PageUtils.caculatePage(list.size(), 5));
            }
        }
    }

    public void showItems(List<FavoriteItem> items) {
        // A new adapter is built for every list shown, so the previous one is dropped along with
        // whatever state it held.
        mPagerAdapter = new CollectionPagerAdapter(getActivity(), items);
        if (typeGrid.getVisibility() == View.VISIBLE) {
            // While the tabs are visible, the adapter's pageWidth is set to one of two fixed
            // fractions, chosen by sIsShowUserListTopKeyTips.
            mPagerAdapter.pageWidth = !BusinessConfig.sIsShowUserListTopKeyTips ? 0.47f : 0.49f;
        }
        mPagerAdapter.setOnItemClickListener(mClickListener);
        mPagerAdapter.setOnItemKeyListener(mKeyListener);
        mPagerAdapter.setOnFocusListener(mFocusListener);
        mPagerAdapter.setViewPager(collectionVp);
        collectionVp.setAdapter(mPagerAdapter);
    }

    private OnFocusListener<FavoriteItem> mFocusListener = new OnFocusListener<FavoriteItem>() {
        @Override
        public void onFocus(int position, FavoriteItem item) {
            // The counter shows the item's 1-based place in the full items list, not in a filtered
            // one, so the fifth favorite shows "5".
            if (items != null && items.size() > 0) {
                int currentPage = items.indexOf(item);
                setCurrentPage(String.valueOf(currentPage + 1));
            }
        }
    };

    private List<FavoriteItem> items;

    /**
     * Null means the "全部" tab; any other value is one content-type string from the configured
     * list.
     */
    private String currentType = null;

    private void setupContentTypes(List<FavoriteItem> list) {
        // Configured order is kept and types with no matching favorite are removed. For config
        // "1,2,5" and favorites of types 2 and 5, the result is [2, 5]. Then null is put first for
        // "全部", giving three tabs.
        List<String> types = new ArrayList<>(Arrays.asList(BusinessConfig.sUserCollectionContentTypes.split(",")));
        Set<String> validType = new HashSet<>();
        for (FavoriteItem item : list) {
            String ts = String.valueOf(item.content_type);
            if (validType.contains(ts))
                continue;
            validType.add(ts);
        }
        for (Iterator<String> i = types.iterator(); i.hasNext(); ) {
            String t = i.next();
            if (!validType.contains(t))
                i.remove();
        }
        Log.d(TAG, "display types = " + types);
        // When no configured type occurs among the favorites, the tab row is hidden.
        if (types.size() > 0) {
            types.add(0, null);
            typeGrid.setPageMargin(SysUtils.dp2px(20));
            typeGrid.setAdapter(new TypeAdapter(types));
            typeGrid.setVisibility(View.VISIBLE);
        } else {
            typeGrid.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        if (collectionVp != null) {
            // The pager drops its adapter before the parent tears the view down.
            collectionVp.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void notifyPagerChange(int currentPage) {
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyPagerChange(currentPage);
        }
    }

    @Override
    public void showTipNoData(boolean noData) {
        showNoDataTips(noData);
    }

    @Override
    public void onDelete() {
        getPresenter().setDeleteMode(true);
    }

    @Override
    public void onDeleteAll() {
        getPresenter().deleteAll();
    }

    @Override
    public void setDeleteMode(boolean isDeleteMode) {
        if (mPagerAdapter != null) {
            mPagerAdapter.setDeleteMode(isDeleteMode);
        }
    }

    private OnItemClickListener<FavoriteItem> mClickListener = new OnItemLongClickListener<FavoriteItem>() {

        @Override
        public void OnItemLongClick(FavoriteItem item) {
            getPresenter().onKey(KeyEvent.KEYCODE_MENU);
        }

        @Override
        public void OnItemClick(FavoriteItem favoriteItem) {
            getPresenter().onItemClick(favoriteItem);
        }
    };

    private OnItemKeyListener<FavoriteItem> mKeyListener = new OnItemKeyListener<FavoriteItem>() {
        @Override
        public boolean onRight(View view, int position, FavoriteItem item) {
            if (getPresenter().isLastOne(item)) {
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), view, -1, true);
            } else {
                collectionVp.setCurrentItem(mPagerAdapter.getNextPage(item));
            }
            return true;
        }

        @Override
        public boolean onDown(View view, int position, FavoriteItem item) {
            if (getPresenter().isLastPage()) {
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), view, 1, false);
                return true;
            }
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown event=" + event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up from the focused list moves focus into the tab row; if the row refuses focus,
                // the key falls through to the presenter like any other key.
                if (typeGrid.getVisibility() == View.VISIBLE && collectionVp.hasFocus()) {
                    if (typeGrid.requestFocus())
                        return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back always goes to the presenter, whose answer decides whether the key is
                // consumed.
                return getPresenter().onBackPress();
        }
        if (getPresenter() != null && getPresenter().onKey(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setTipsInfo(boolean isDeleteShow) {
        setHeaderTipsInfo(isDeleteShow);
    }

    @Override
    public void setTotalPage(int currentPage, int totalpage) {
        // getString needs an attached fragment, so a page update that arrives while detached is
        // dropped.
        if (isAdded()) {
            setPage(String.valueOf(currentPage), String.format(getString(R.string.page), totalpage));
        }
    }

    @Override
    public void scrollToTop() {
        // Sets the counter and the pager back to the first page together.
        setCurrentPage(String.valueOf(1));
        collectionVp.setCurrentItem(0);
    }

    @Override
    public boolean focusable() {
        return getPresenter().hasData();
    }

    @Override
    public void afterClear() {
        hideFocus();
    }

    @Override
    public void showDialogDelete() {
        showDialog();
    }

    @Override
    public void updateData() {
        getPresenter().getFavoriteList();
    }

    @Override
    public void onHidden() {
        if (getPresenter() == null) {
            return;
        }
        getPresenter().onFragmentHide();
    }

    /**
     * Theme that supplies the tab row's typeface, text size and colors.
     */
    ThemeManager.Theme getTheme() {
        return ThemeManager.mainTheme;
    }

    private ViewPager2 typeGrid;

    /**
     * Pager adapter for the tab row: one focusable TextView per type, with null at position 0
     * standing for all types.
     */
    private class TypeAdapter extends ArrayPagerAdapter<String> implements View.OnFocusChangeListener {

        private TextPaint paint = new TextPaint();

        public TypeAdapter(List<String> list) {
            paint.setTypeface(getTheme().primaryTypeface);
            paint.setTextSize(SysUtils.dp2px(getTheme().textDp24));
            setItems(list);
        }

        @Override
        public void bindData(View view, int position) {
            String t = getItem(position);
            TextView tv = (TextView) view;
            tv.setText(getName(position));
            tv.setTag(t);
            // Comparing references is enough here: currentType is only ever set to null or to a
            // tab's tag, and that tag is this same list element.
            tv.setSelected(currentType == t);
        }

        String getName(int position) {
            String t = getItem(position);
            String name;
            if (t == null) {
                name = "全部";
            } else {
                // Every other tab shows the name mapped from its type string in sContentTypeMap.
                name = BusinessConfig.sContentTypeMap.get(t);
            }
            return name;
        }

        SparseArray<Float> pageWidths = new SparseArray<>();

        @Override
        public float getPageWidth(int position) {
            // A tab's width is a fraction of the pager: text width plus 50 dp, divided by 870 dp,
            // cached per position. Where dp2px maps 1 dp to 1 px, a 60 px label gives (60 + 50) /
            // 870, about 0.126.
            Float pageWidth = pageWidths.get(position);
            if (pageWidth == null) {
                String name = getName(position);
                float width = paint.measureText(name);
                width += SysUtils.dp2px(50);

                pageWidth = width / SysUtils.dp2px(870);
                pageWidths.put(position, pageWidth);
            }

            return pageWidth;
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView textView = new TextView(parent.getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine();
            int pad = StbApp.dp2px(5);
            textView.setPadding(pad, 0, pad, 0);
            // Focused tabs draw the theme focus color and other tabs a fixed ARGB color; the text
            // colors come from a matching state list.
            textView.setBackgroundDrawable(ResUtils.getDrawableList(getTheme().primaryFocusColor, Color.parseColor("#26ffffff"), 0));
            textView.setTextColor(ResUtils.getColorList(getTheme().primaryTextFocusColor, getTheme().primaryTextColor, getTheme().searchHotKeywordTextColor));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTheme().textDp24);
            textView.setTypeface(getTheme().primaryTypeface);
            textView.setFocusable(true);
            textView.setOnFocusChangeListener(this);
            return textView;
        }

        @Override
        public void onFocusChange(View view, boolean focused) {
            // Both focus gain and focus loss arrive here. A tab that gains focus with a different
            // type becomes currentType; the row is then rebound so the selected state moves, and
            // the list is filtered again. A tab losing focus usually still matches currentType and
            // changes nothing.
            String type = (String) view.getTag();
            if (type != currentType) {
                currentType = type;
                typeGrid.rebindDataSet();
                showByType();
            }
        }
    }
}
