/*
 * Shows a data provider's current content list in a vertical weight grid, either as
 * picture-and-text rows or as name/value rows. updateDisplay, which runs on every resume, reads
 * the provider's list and parent data, toggles the title and picks the adapter. It reuses the
 * name/value adapter when that adapter already holds the same list object. Both adapters tag each
 * row view with its item, so focus reports the item's one-based position through setPageInfo and a
 * click hands the item back to the provider's clickRightMenu. totalSize, shared by the fragment
 * and both adapters, is the count used for that position report.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.graphics.drawable.DrawableCompat;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment.BaseContentItem;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.util.List;

public class CommonFragment_0 extends SuperCommonBaseFragment {

    /**
     * Content name that ListPicAdapter renders as the add-member row instead of a loaded picture.
     */
    public static final String NO_DATA_FLAG = "NO_DATA";
    public static final String TAG = CommonFragment_0.class.getSimpleName();
    private WeightGridLayout gridLayout;
    private ListPicAdapter listPicAdapter;
    /**
     * Kept between updates so that an unchanged list can be refreshed in place instead of
     * rebuilding the adapter.
     */
    private ListAdapter listAdapter;
    /**
     * Read from ThemeManager.mainTheme when the fragment is constructed; every color and text size
     * used below comes from it.
     */
    final ThemeManager.Theme theme = ThemeManager.mainTheme;

    TextView user_manager_title;
    /**
     * Draws the tinted focus frame around whichever descendant currently has focus.
     */
    private SelectorRelativeLayout mSelector;
    /**
     * Item count used by both focus handlers; it is set by updateDisplay and again by the
     * ListPicAdapter constructor.
     */
    int totalSize;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.user_fragment_common_old_14, null);
        // initView must run here, before any updateDisplay call, because updateDisplay
        // dereferences gridLayout and user_manager_title.
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void updateDisplay() {
        super.updateDisplay();
        // Without a provider the grid and title are left unchanged.
        if (dataProvider != null) {
            // Taken from the current list before any adapter is built, so focus reports use this
            // count.
            totalSize = dataProvider.currentContentList.size();
            Log.d(TAG, "updateDisplay: contentData = "+ (dataProvider.parentData !=null?dataProvider.parentData:null));
            if (dataProvider.parentData != null) {
                Log.d(TAG, "updateDisplay: parentData.dataId =" + dataProvider.parentData.dataId);
                // Only a parent whose dataId is 139 shows the title, and any other parent hides
                // it. A null parent leaves the title's visibility as it was.
                if (dataProvider.parentData.dataId == 139) {
                    user_manager_title.setVisibility(View.VISIBLE);
                } else {
                    user_manager_title.setVisibility(View.GONE);
                }


            }
            Log.d(TAG, "updateDisplay: totalSize = " + totalSize);
            // Picture rows are used only for a CommonDataProvider_0 whose hasPic is set, and a new
            // ListPicAdapter is built on each update.
            if (dataProvider instanceof CommonDataProvider_0 && ((CommonDataProvider_0) dataProvider).hasPic) {
                Log.d(TAG, "show img and text");
                listPicAdapter = new ListPicAdapter(dataProvider.currentContentList);
                gridLayout.setAdapter(listPicAdapter);
            } else {
                Log.d(TAG, this + " show two text " + dataProvider + ", size = " + dataProvider.currentContentList.size());

                if (listAdapter != null) {
                    // Reuse requires that the grid still holds this adapter and that the adapter's
                    // list is the very same instance (==), not just a list with equal contents. In
                    // that case setItems refreshes the rows in place and the method returns early.
                    if (gridLayout.getAdapter() == listAdapter && listAdapter.itmeLists == dataProvider.currentContentList) {
                        Log.d(TAG, "show two text update");
                        listAdapter.itmeLists = dataProvider.currentContentList;
                        listAdapter.setItems(dataProvider.currentContentList);
                        Log.d(TAG, "view counts = " + gridLayout.getChildCount());
                        return;
                    }

                }
                Log.d(TAG, "show two text new");
                // Reached on first display, after a switch away from picture rows, or when the
                // provider has handed out a new list object.
                listAdapter = new ListAdapter(dataProvider.currentContentList);
                gridLayout.setAdapter(listAdapter);
            }

        }


    }

    /**
     * init views
     */
    private void initView(View view) {
        // The focus drawable is wrapped and tinted with the theme's focus color before it is set
        // as the layout's selector.
        Drawable drawable = getResources().getDrawable(R.drawable.portal_f0_1);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable,theme.primaryFocusColor);
        mSelector = (SelectorRelativeLayout) view.findViewById(R.id.reuserinfo_layout);
        mSelector.setSelector(drawable);
        // The host tells the selector which view to frame: the focused descendant, or null when
        // nothing inside has focus.
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {

            @Override
            public View getSelectorView(ViewGroup vg) {
                View focusView = vg.findFocus();
                return focusView;

            }

            @Override
            public Drawable getSelector(View focusView) {

                // No per-view drawable is supplied here for the focused view.
                return null;
            }
        });
        user_manager_title = (TextView) view.findViewById(R.id.user_manager_title);
        // The one-argument setTextSize treats the value as sp, unlike the rows below, which pass
        // COMPLEX_UNIT_DIP.
        user_manager_title.setTextSize(theme.textDp36);
        user_manager_title.setTextColor(theme.primaryTextColor);
        user_manager_title.setText(StringConfig.sMealHallUserManagerTitle);

        gridLayout = (WeightGridLayout) view.findViewById(R.id.grid);
        gridLayout.setFocusOnSelectedChildFirst(true);
        gridLayout.setPopulateOptimization(true);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // right key moves focus into the grid when it has none
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !gridLayout.hasFocus()) {
            // Focus goes to the child at origin position 0, so the right key from outside the grid
            // lands on the first item.
            if (gridLayout != null && gridLayout.getChildCount() > 0) {
                gridLayout.getChildByOriginPosition(0).requestFocus();
            }
        }
        // The key is still passed to the base class after focus moves, so it is not consumed here.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // Refreshes the grid on every resume, after super.onResume, so the view reflects whatever
        // list the provider holds now.
        updateDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Name/value rows, built with 8 passed to the base constructor, vertical orientation and
     * looping turned off. It keeps its own reference to the list so updateDisplay can tell whether
     * the provider still hands out the same list object.
     */
    class ListAdapter extends ArrayLoopWeightGridAdapter<BaseContentItem> implements View.OnFocusChangeListener, View.OnClickListener {
        private final int EMPTY_VIEW = 1;
        private final int PROGRESS_VIEW = 2;
        private final int IMAGE_VIEW = 3;
        List<BaseContentItem> itmeLists;

        public ListAdapter(List<BaseContentItem> items) {
            super(8);

            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setItems(items);
            this.itmeLists = items;
        }

        @Override
        public void bindData(View v, int position) {
            BaseContentItem contentItem = getItem(position);
            // A null item leaves the view exactly as it was, including its old tag.
            if (contentItem == null)
                return;

            TextView showName = (TextView) v.findViewById(R.id.tv_operation_name);
            TextView showResult = (TextView) v.findViewById(R.id.tv_operation_result);
            Log.d(TAG, contentItem.contentName + "---" + contentItem.contentValueOne);
            showName.setText(contentItem.contentName);
            showResult.setText(contentItem.contentValueOne);

            // Only ContentItem_0 items supply left and right drawables beside the value text.
            if (contentItem instanceof CommonDataProvider_0.ContentItem_0) {
                CommonDataProvider_0.ContentItem_0 itemResourceLIstBeen = (CommonDataProvider_0.ContentItem_0) contentItem;
                showResult.setCompoundDrawablesWithIntrinsicBounds(itemResourceLIstBeen.left, null, itemResourceLIstBeen.right, null);
            }
            // Values longer than 12 characters scroll as a single-line marquee: a 13-character
            // value scrolls, a 12-character one does not. A marquee only runs while the TextView
            // is selected, hence setSelected(true).
            if (!TextUtils.isEmpty(contentItem.contentValueOne) && contentItem.contentValueOne.length() > 12) {
                showResult.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                showResult.setSingleLine(true);
                showResult.setSelected(true);
                showResult.setFocusable(true);
                showResult.setFocusableInTouchMode(true);

            }
            // The tag is how the focus and click handlers map a row view back to its item.
            v.setTag(contentItem);

        }


        @Override
        public View createView(ViewGroup parent, int position) {
            // Inflated against the parent for layout params but not attached; adding the view is
            // left to the adapter base.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_setting_item, parent, false);
            TextView showName = (TextView) v.findViewById(R.id.tv_operation_name);
            TextView showResult = (TextView) v.findViewById(R.id.tv_operation_result);
            // The config flag picks 28 dp text instead of 30 dp for both columns.
            if (BusinessConfig.sEnableUserCenterOwnTextSize) {
                showName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
                showResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
            } else {
                showName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
                showResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
            }
            // Background built from the theme focus color, a fully transparent color and the item
            // background color.
            v.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#00000000"),theme.commonItemBgColor));

            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            // The adapter itself is the listener, so focus and click logic lives in onFocusChange
            // and onClick below.
            v.setOnFocusChangeListener(this);
            v.setOnClickListener(this);
            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0, 1 and 2 each return a distinct view type, and every later position uses
            // the base class's type.
            if (position == 0)
                return EMPTY_VIEW;
            if (position == 1)
                return PROGRESS_VIEW;
            if (position == 2)
                return IMAGE_VIEW;
            return super.getItemViewType(position);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Linear scan by reference over the first totalSize items. For example, focusing the
            // third row calls setPageInfo(3, totalSize, true). Losing focus reports nothing.
            if (hasFocus) {
                BaseContentItem baseContentItem = (BaseContentItem) v.getTag();
                for (int i = 0; i < totalSize; i++) {
                    if (baseContentItem == itmeLists.get(i))
                        setPageInfo(i + 1, totalSize, true);
                }
            }
        }

        @Override
        public boolean onUnhandledDirection(int direction) {
            // Returns true for up and down, as well as for any direction the base class handles.
            return super.onUnhandledDirection(direction) || direction == View.FOCUS_DOWN || direction == View.FOCUS_UP;
        }

        @Override
        public void onClick(View v) {
            BaseContentItem baseContentItem = (BaseContentItem) v.getTag();
            // The provider decides what a click does; the adapter only supplies the tagged item.
            dataProvider.clickRightMenu(baseContentItem);
        }

        @Override
        public int getYSpace() {
            // Three dp of vertical spacing between rows, converted to pixels.
            return StbApp.dp2px(3);
        }

    }


    /**
     * Picture-and-text rows with the same setup as ListAdapter: 8 passed to the base constructor,
     * vertical orientation and no looping.
     */
    class ListPicAdapter extends ArrayLoopWeightGridAdapter<BaseContentItem> implements View.OnFocusChangeListener, View.OnClickListener {
        private final int EMPTY_VIEW = 1;
        private final int PROGRESS_VIEW = 2;
        private final int IMAGE_VIEW = 3;
        List<BaseContentItem> itmeLists;

        public ListPicAdapter(List<BaseContentItem> items) {
            super(8);

            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setItems(items);
            this.itmeLists = items;
            // The constructor also overwrites the fragment's shared totalSize with the new list's
            // size.
            totalSize = items.size();
        }

        @Override
        public void bindData(View v, int position) {
            BaseContentItem contentItem = getItem(position);
            ImageView imgView = (ImageView) v.findViewById(R.id.img_left);
            TextView txtView = (TextView) v.findViewById(R.id.tv_right);

            // An item whose contentName equals NO_DATA_FLAG shows the fixed add-member text and
            // drawable instead of a fetched picture.
            if (contentItem.contentName.equals(NO_DATA_FLAG)) {
                txtView.setVisibility(View.VISIBLE);
                imgView.setVisibility(View.VISIBLE);
                txtView.setText("添加成员");
                imgView.setImageResource(R.drawable.user_selector_member_add);

            } else {
                txtView.setVisibility(View.VISIBLE);
                imgView.setVisibility(View.VISIBLE);

                // The picture is loaded from the item's contentPicUrl through the shared fetcher
                // obtained for the activity.
                SharedImageFetcher.getSharedFetcher(getActivity()).loadImage(contentItem.contentPicUrl, imgView);

                txtView.setText(contentItem.contentName);
            }
            v.setTag(contentItem);
        }


        @Override
        public View createView(ViewGroup parent, int position) {
            // Only the text size depends on the config flag; the image view keeps its size from
            // the layout.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_pic_txt_item, parent, false);
            ImageView view = (ImageView) v.findViewById(R.id.img_left);
            TextView txtView = (TextView) v.findViewById(R.id.tv_right);
            if (BusinessConfig.sEnableUserCenterOwnTextSize) {
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);

            } else {
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);

            }
            v.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#00000000"),theme.commonItemBgColor));

            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setOnFocusChangeListener(this);
            v.setOnClickListener(this);
            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // Same view types as ListAdapter: distinct values for positions 0 to 2, and the base
            // type after that.
            if (position == 0)
                return EMPTY_VIEW;
            if (position == 1)
                return PROGRESS_VIEW;
            if (position == 2)
                return IMAGE_VIEW;
            return super.getItemViewType(position);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                BaseContentItem baseContentItem = (BaseContentItem) v.getTag();
                // Same position report as ListAdapter, using the count set in this adapter's
                // constructor unless a later updateDisplay has changed it.
                for (int i = 0; i < totalSize; i++) {
                    if (baseContentItem == itmeLists.get(i))
                        setPageInfo(i + 1, totalSize, true);
                }
            }
        }

        @Override
        public boolean onUnhandledDirection(int direction) {
            // Up and down count as handled here, on top of whatever the base class handles.
            return super.onUnhandledDirection(direction) || direction == View.FOCUS_DOWN || direction == View.FOCUS_UP;
        }

        @Override
        public void onClick(View v) {
            BaseContentItem baseContentItem = (BaseContentItem) v.getTag();
            // Every click, including one on the add-member row, goes to clickRightMenu with the
            // tagged item.
            dataProvider.clickRightMenu(baseContentItem);
        }

        @Override
        public int getYSpace() {
            // Same three-dp row spacing as the name/value rows.
            return StbApp.dp2px(3);
        }

    }

}
