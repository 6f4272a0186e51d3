/*
 * Shows one row of recommended posters in a rounded, translucent panel at the bottom of the
 * screen. updateDisplay chooses the list type from the shown data, registers this fragment as the
 * RecommendManager listener and requests that type. onDataChange then fills the grid through
 * ItemAdapter and ignores lists of other types. The manager comes from the host's data provider
 * only when that provider is DataProviderHomed, so with any other provider nothing is requested.
 * Clicking a poster opens its item on the host's video surface and hides the panel.
 */
package com.melsadex.join.homed.stb.videoportal;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom panel of the video portal with one row of recommended programs (7 posters a page, the
 * count RecommendManager preloads). The list type comes with the show data (a menu item whose
 * type is a RecommendManager TYPE_ value) and defaults to the related programs; clicking opens
 * the program in the portal.
 */
public class RecommendFragment extends BaseFragment<VideoPortalActivity> implements RecommendManager.OnDataChangeListener {

    /**
     * Cells per page handed to ItemAdapter.
     */
    static final int PAGE_SIZE = 7;

    TextView title;
    WeightGridLayout grid;
    ItemAdapter adapter;
    /**
     * The list type this fragment waits for; it is set before each request, because onDataChange
     * drops lists of every other type.
     */
    int type = RecommendManager.TYPE_RELATE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.BOTTOM);
        // Bottom gravity and a 40dp bottom padding keep the panel resting just above the screen's
        // lower edge.
        root.setPadding(SysUtils.dp2px(60), 0, SysUtils.dp2px(60), SysUtils.dp2px(40));

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        // 0xcc000000 is black at alpha 204 of 255, so the video stays faintly visible behind the
        // panel.
        panel.setBackgroundDrawable(StaticResources.buildRoundRect(0xcc000000, SysUtils.dp2px(8)));
        panel.setPadding(SysUtils.dp2px(20), SysUtils.dp2px(10), SysUtils.dp2px(20), SysUtils.dp2px(20));
        title = new TextView(ctx);
        title.setTextColor(theme.primaryTextColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
        panel.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        grid = new WeightGridLayout(ctx);
        // Without clipping, cells may draw outside their bounds and the grid's padding.
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        // -1 is MATCH_PARENT; the row has a fixed height of 260dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, SysUtils.dp2px(260));
        lp.topMargin = SysUtils.dp2px(10);
        panel.addView(grid, lp);
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first display runs here because getManager needs the host activity's dataProvider.
        updateDisplay();
    }

    RecommendManager getManager() {
        // Returns null unless the provider is DataProviderHomed.
        DataProviderFragment dp = getHolder().dataProvider;
        return dp instanceof DataProviderHomed ? ((DataProviderHomed) dp).mRecommendManager : null;
    }

    @Override
    public void updateDisplay() {
        super.updateDisplay();
        Object data = getData();
        // A BaseItem with a positive type supplies both the list type and the title; for example,
        // an item of type 3 named "Hot" requests type 3 and shows "Hot". Any other data falls back
        // to TYPE_RELATE with no title.
        if (data instanceof BaseItem && ((BaseItem) data).type > 0) {
            type = ((BaseItem) data).type;
            title.setText(((BaseItem) data).name);
        } else {
            type = RecommendManager.TYPE_RELATE;
            title.setText(null);
        }
        RecommendManager manager = getManager();
        if (manager != null) {
            // The listener is set again on every display, so this fragment keeps receiving the
            // manager's callbacks.
            manager.setOnDataChangeListener(this);
            manager.request(type);
        }
    }

    @Override
    public void onDataChange(int dataType, List<BaseItem> data) {
        // After onDestroyView the view is null, so late replies are dropped.
        if (dataType != type || getView() == null) {
            return;
        }
        // A null list becomes empty, so the posters of an earlier list are cleared rather than
        // kept.
        List<BaseItem> items = data == null ? new ArrayList<BaseItem>() : data;
        // The adapter is built on the first data for this view and reused afterwards;
        // onDestroyView resets it so a new view gets a new adapter.
        if (adapter == null) {
            adapter = new ItemAdapter(items);
            grid.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
        // Focus moves into the grid only while the panel is shown.
        if (isVisible()) {
            grid.requestFocus();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener stops the manager from calling into a destroyed view.
        RecommendManager manager = getManager();
        if (manager != null) {
            manager.setOnDataChangeListener(null);
        }
        adapter = null;
        super.onDestroyView();
    }

    class ItemAdapter extends ArrayLoopWeightGridAdapter<BaseItem> implements View.OnClickListener {
        /**
         * The poster size key is computed once for each adapter.
         */
        final String size = PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg);

        ItemAdapter(List<BaseItem> items) {
            // PAGE_SIZE cells in one horizontal row; with looping off, the row stops at its ends
            // instead of wrapping.
            super(PAGE_SIZE);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            Context ctx = parent.getContext();
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            LinearLayout item = new LinearLayout(ctx);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setFocusable(true);
            // A state-list background, so the cell shows the theme's focus frame while focused.
            item.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(theme.posterCornerRaiusDp), null));
            item.setPadding(SysUtils.dp2px(4), SysUtils.dp2px(4), SysUtils.dp2px(4), SysUtils.dp2px(4));
            ImageView poster = new ImageView(ctx);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Height 0 with weight 1 gives the poster all the height left after the 36dp name
            // line.
            item.addView(poster, new LinearLayout.LayoutParams(-1, 0, 1));
            TextView name = new TextView(ctx);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
            item.addView(name, new LinearLayout.LayoutParams(-1, SysUtils.dp2px(36)));
            item.setOnClickListener(this);
            return item;
        }

        @Override
        public void bindData(View view, int position) {
            BaseItem item = getItem(position);
            // Child indexes follow createView's order: 0 is the poster and 1 is the name.
            ViewGroup group = (ViewGroup) view;
            ((TextView) group.getChildAt(1)).setText(item.name);
            ImageView poster = (ImageView) group.getChildAt(0);
            String url = null;
            // Only HomedMediaItem carries a Program; other items keep a null url and get the
            // default poster.
            if (item instanceof DataUtils.HomedMediaItem) {
                Program p = ((DataUtils.HomedMediaItem) item).program;
                if (p.poster_list != null) {
                    // With strategy 2, or any program type other than 1, the plain poster URL is
                    // used; for example, a type-1 program under strategy 0 takes the live poster
                    // URL instead.
                    url = BusinessConfig.sLivePosterStrategy == 2 || p.type != 1 ? p.poster_list.getUrl(size) : p.poster_list.getLiveUrl(size);
                }
            }
            if (TextUtils.isEmpty(url)) {
                // The default image also replaces the poster a recycled cell showed for an earlier
                // item.
                poster.setImageDrawable(StaticResources.getPosterDefault());
            } else {
                getHolder().imageFetcher.loadImage(url, poster);
            }
            // The tag is the item that onClick opens.
            view.setTag(item);
        }

        @Override
        public void onClick(View v) {
            BaseItem item = (BaseItem) v.getTag();
            VideoPortalActivity host = getHolder();
            host.dataProvider.openItem(item, host.videoSurface);
            // The panel closes once the item has been handed to the data provider.
            hideSelf();
        }
    }
}
