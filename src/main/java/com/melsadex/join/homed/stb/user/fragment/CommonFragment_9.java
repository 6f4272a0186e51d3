/*
 * Shows a viewing summary: watched hours, watch count, a "you may like" line and a horizontal grid
 * of program posters, all read from the first item of the data provider's content list. Each
 * onResume calls updateDisplay, which reads that item's data map and installs a new ItemAdapter
 * over its program list. The switch button pages the adapter's offset forward by six. A selector
 * layout draws a themed focus highlight behind whichever child holds focus. Key handling routes
 * focus between the switch button and the grid.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.graphics.drawable.DrawableCompat;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_9;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

public class CommonFragment_9 extends SuperCommonBaseFragment {
    public static final String TAG = CommonFragment_9.class.getSimpleName();
    final ThemeManager.Theme theme = ThemeManager.mainTheme;
    private RelativeLayout bottomBg;
    private TextView mTimesTv;
    private TextView mHourTv;
    private TextView mPreferenceTv;

    private TextView mSwitchTv;
    private WeightGridLayout gridLayout;
    private SelectorRelativeLayout mSelector;
    private Drawable mItemDrawable;

    private ValueAnimator anim;

    private ImageFetcher imgFetcher;
    /**
     * Gives every grid item the same item layout and the same default poster key, whatever its
     * position.
     */
    ProgramAdapter.AdapterHost adapterHost = new ProgramAdapter.SimpleAdapterHost(){
        @Override
        public int getItemLayoutId() {
            return R.layout.portal_item_program0;
        }
        @Override
        public String getImgKey(int position ) {
            return BusinessConfig.sListPosterDefaultImg;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so root layout parameters are not taken from
        // the container.
        View view = inflater.inflate(R.layout.user_fragment_common_9,null);
        // The fetcher is created here and passed to each ItemHolder built in createView to load
        // posters.
        imgFetcher = SharedImageFetcher.getNewFetcher(getActivity().getBaseContext(), 3);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView(View view) {
        mSelector = (SelectorRelativeLayout) view.findViewById(R.id.selector_layout);
        Drawable drawable = getResources().getDrawable(R.drawable.portal_f0_1);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, theme.primaryFocusColor);
        mSelector.setSelector(drawable);
        mSelector.getViewGroupSelector().enableSelectorAnimation(true);
        // The selector follows the focused descendant found by findFocus, so it moves with D-pad
        // focus.
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public View getSelectorView(ViewGroup v) {
                View view =  v.findFocus();
                return view;
            }

            @Override
            public Drawable getSelector(View view) {

                Drawable drawable = getResources().getDrawable(R.drawable.portal_f0_1);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, Color.parseColor("#F25B00"));
                int id = view.getId();
                // The switch button draws its own focus background
                if (id==R.id.switch_tv){
                    return null;
                }

                return theme.getFocusDrawable("main");
            }
        });


        // These four text views and the grid are filled only by updateDisplay.
        mHourTv = view.findViewById(R.id.hour_tv);
        mTimesTv = view.findViewById(R.id.times_tv);

        mSwitchTv = view.findViewById(R.id.switch_tv);
        mPreferenceTv = view.findViewById(R.id.preference_tv);

        gridLayout = view.findViewById(R.id.recommend_hview);

        // The switch button's background comes from ResUtils, built from the theme's focus colour
        // twice plus fully transparent, so it carries its own highlight instead of the selector's.
        mSwitchTv.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor
                , theme.primaryFocusColor, Color.parseColor("#00000000")));

        mSwitchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Page to the next six items, wrapping to the start
                ItemAdapter gridAdapter = (ItemAdapter) gridLayout.getAdapter();
                // A null adapter means no data has arrived yet, so there is nothing to page.
                if (gridAdapter != null) {
                    int offset = gridAdapter.getOffset();
                    offset += 6;
                    // Wraps when a full page of six no longer fits after the offset. With 14 items
                    // the offsets go 0, 6, then 12 > 8 resets to 0.
                    if (offset > gridAdapter.getItemsCount() - 6) {
                        offset = 0;
                    }

                    gridAdapter.setOffset(offset);
                }
            }
        });

        bottomBg = view.findViewById(R.id.rl_bottom_bg);
        bottomBg.setBackgroundColor(theme.commonItemBgColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
        // With isNeedTrans false this clears any page text the host activity shows.
        setPageInfo(0, 0, false);
    }

    ArrayList<Program> mHolderPrograms;
    ItemAdapter itemAdapter;

    /**
     * Builds seven placeholder programs with empty names once, so the grid has cells before real
     * data arrives, then tries a normal refresh.
     */
    private void initData() {

        if (mHolderPrograms == null) {
            mHolderPrograms = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                Program program = new Program();
                program.name = "";
                mHolderPrograms.add(program);
            }
            itemAdapter = new ItemAdapter(mHolderPrograms);
            gridLayout.setAdapter(itemAdapter);
        }

        updateDisplay();
    }


    @Override
    public void updateDisplay() {
        super.updateDisplay();
        Log.d(TAG, "updateDisplay: dataProvider = " + dataProvider );
        // Without content the current views and adapter are left as they are.
        if (dataProvider.currentContentList == null || dataProvider.currentContentList.size() <= 0) {
            Log.d(TAG, "updateDisplay: dataProvider.currentContentList is null");
            return;
        }

        SuperDataProviderFragment.BaseContentItem items = dataProvider.currentContentList.get(0);
        CommonDataProvider_9.ContentItem_9 items9 = (CommonDataProvider_9.ContentItem_9) items;
        // A missing data map leaves the earlier display in place.
        if (items9.data_map == null) {
            return;
        }

        // A fresh adapter is installed on every refresh, so any paging offset from the switch
        // button starts again from zero.
        itemAdapter = new ItemAdapter((List<Program>) items9.data_map.get("programs"));
        gridLayout.setAdapter(itemAdapter);

        // Each value is read from the map and rendered with String.valueOf or %s, so a missing key
        // shows the text "null".
        mPreferenceTv.setText(String.format("您可能喜欢：%s", items9.data_map.get("preference")));
        mHourTv.setText(String.valueOf(items9.data_map.get("hours")));
        mTimesTv.setText(String.valueOf(items9.data_map.get("watch_times")));
    }


    /**
     * Feeds programs to the weight grid as horizontally laid out, non-looping cells, and ties each
     * cell's view to an ItemHolder.
     */
    private class ItemAdapter extends ArrayLoopWeightGridAdapter<Program> {


        public ItemAdapter(List<Program> items) {
            super(5);
            setEnableLoop(false);
            setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_HORIZONTAL);
            setItems(items);
        }

        /**
         * The switch button uses this count to decide when paging must wrap.
         */
        public int getItemsCount() {
            return items.size();
        }

        @Override
        public void bindData(View convertView, int position) {
            Program data = getItem(position);
            // The holder was attached as the view's tag in createView. The holder also receives
            // the whole item list, not just this program.
            ItemHolder holder = (ItemHolder) convertView.getTag();
            holder.bindData(data, position);
            holder.dataList = items;
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            HomedProgramView itemView = new HomedProgramView(parent.getContext());
            // The focus config is stored under a dedicated tag key, apart from the holder in the
            // default tag.
            FocusConfig config = new FocusConfig(R.drawable.live_wx_focus5).zoom(adapterHost.getTheme().posterFocusZoom);
            itemView.setTag(StbApp.tag_focus_type, config);
            ItemHolder holder = new ItemHolder(imgFetcher, adapterHost, itemView);
            itemView.setTag(holder);
            // Cells must be focusable so D-pad focus and the selector can land on them.
            itemView.setFocusable(true);
            return itemView;
        }


        @Override
        public void onChildViewDetached(View v) {
            // Releasing the holder's bitmap when a cell leaves the grid frees poster images for
            // views no longer shown.
            ItemHolder holder = (ItemHolder) v.getTag();
            holder.releaseBitmap();
        }

        @Override
        public int getXSpace() {
            return adapterHost.getGridXSpace();
        }

        @Override
        public int getYSpace() {
            return adapterHost.getGridYSpace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Pressing down from the switch button moves focus to the first grid cell. If the grid
            // has no cells, the key goes to the base handler unchanged.
            if (mSwitchTv.hasFocus()) {

                if (gridLayout != null) {
                    if (gridLayout.getChildAt(0) != null) {
                        gridLayout.getChildAt(0).requestFocus();
                        return super.onKeyDown(keyCode, event);
                    }
                }


            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Pressing up from the switch button is consumed, so focus stays on it.
            if (mSwitchTv.hasFocus()) {

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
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
}
