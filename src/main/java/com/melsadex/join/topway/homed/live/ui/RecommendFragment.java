package com.melsadex.join.topway.homed.live.ui;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.manager.UIManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommendation panel of the live player (ID_UI_RECOMMEND): a tab per RecommendManager type (相关推荐,
 * 大家都在看, 观看历史, 排行, 猜你喜欢) over a row of posters of that type's list. The focused tab asks
 * the manager for its list; OK on a poster plays a channel here or opens the programme. Shown with
 * the value "menu", BACK goes back to the info bar's menu.
 */
public class RecommendFragment extends BaseFragment implements RecommendManager.OnDataChangeListener {
    static final String[] TYPE_NAMES = {StringConfig.sHomedRecommendRelate, StringConfig.sPortalLiveLooked, "观看历史",
            "排行", StringConfig.sHomedYouLike};

    LinearLayout types;
    WeightGridLayout grid;
    TextView hint;
    ProgramAdapter adapter;
    RecommendManager manager;
    int current = RecommendManager.TYPE_RELATE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        View v = inflater.inflate(R.layout.live_fragment_recommend, root, false);
        types = (LinearLayout) v.findViewById(R.id.recommend_type);
        grid = (WeightGridLayout) v.findViewById(R.id.recommend_list);
        hint = (TextView) v.findViewById(R.id.recommend_desc);
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            final int type = i;
            TextView tab = new TextView(inflater.getContext());
            tab.setText(TYPE_NAMES[i]);
            tab.setTextSize(20);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(StbApp.dp2px(20), 0, StbApp.dp2px(20), 0);
            tab.setBackgroundResource(R.drawable.recommend_tab_bg_selector);
            tab.setTextColor(v.getResources().getColorStateList(R.color.live_selector_recommend_text_color));
            tab.setFocusable(true);
            tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus && type != current) {
                        selectType(type);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.rightMargin = StbApp.dp2px(16);
            types.addView(tab, lp);
        }
        adapter = new ProgramAdapter();
        grid.setFocusOnSelectedChildFirst(true);
        grid.setAdapter(adapter);
        return v;
    }

    @Override
    public void onShow() {
        manager = getLiveActivity().getRecommendManager();
        manager.setOnDataChangeListener(this);
        selectType(RecommendManager.TYPE_RELATE);
        types.getChildAt(current).requestFocus();
    }

    @Override
    public void onHide() {
        if (manager != null) {
            manager.setOnDataChangeListener(null);
        }
    }

    /**
     * Marks the type's tab and asks for its list: a fresh one comes at once, else once loaded.
     */
    void selectType(int type) {
        current = type;
        for (int i = 0; i < types.getChildCount(); i++) {
            types.getChildAt(i).setSelected(i == type);
        }
        adapter.setItems(new ArrayList<Program>());
        hint.setText(StringConfig.sAppLoading);
        hint.setVisibility(View.VISIBLE);
        manager.request(type);
    }

    @Override
    public void onDataChange(int type, List<Program> data) {
        if (type != current || getView() == null) {
            return;
        }
        adapter.setItems(data != null ? data : new ArrayList<Program>());
        hint.setText(StringConfig.sVodDetailNoData);
        hint.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (types.hasFocus()) {
                    changeFocus(keyCode);
                }
                resetHideTimer();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (types.hasFocus() && adapter.getCount() > 0) {
                    grid.requestFocus();
                }
                resetHideTimer();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (grid.hasFocus()) {
                    types.getChildAt(current).requestFocus();
                }
                resetHideTimer();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return true;
            case KeyEvent.KEYCODE_BACK:
                if ("menu".equals(getValue())) {
                    getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, "menu");
                } else {
                    getUIManager().hideFragment(this);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A channel of this player's list plays here; any other programme opens its details or its
     * player, as sLiveRecommendToDetails says.
     */
    void open(Program p) {
        getUIManager().hideFragment(this);
        AbsChannel channel = p.type == 1 ? getLiveActivity().getDataManager().getChannelSource().getChannelByID(String.valueOf(p.id)) : null;
        if (channel != null) {
            getLiveActivity().getStationManager().switchTVChannel(channel);
        } else if (BusinessConfig.sLiveRecommendToDetails) {
            HomedDataManager.openDetails(getActivity(), p.id, p.type, p.series_id, null, p.name);
        } else {
            HomedDataManager.openVideo(getActivity(), p);
        }
    }

    class ProgramAdapter extends ArrayLoopWeightGridAdapter<Program> implements View.OnClickListener {

        ProgramAdapter() {
            // as many cells as the manager preloads posters for
            super(7);
            setEnableLoop(false);
        }

        @Override
        public int getXSpace() {
            return StbApp.dp2px(12);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_item_recommend, parent, false);
            v.setFocusable(true);
            v.setOnClickListener(this);
            return v;
        }

        @Override
        public void bindData(View v, int position) {
            Program p = getItem(position);
            ((TextView) v.findViewById(R.id.recommend_name)).setText(p.name);
            ImageView poster = (ImageView) v.findViewById(R.id.recommend_poster);
            poster.setImageDrawable(null);
            if (p.poster_list != null) {
                String size = PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg);
                // the URLs RecommendManager.preloadImage fetched
                manager.imageFetcher.loadImage(BusinessConfig.sLivePosterStrategy != 2 && p.type == 1
                        ? p.poster_list.getLiveUrl(size) : p.poster_list.getUrl(size), poster);
            }
            v.setTag(p);
        }

        @Override
        public void onClick(View v) {
            open((Program) v.getTag());
        }
    }
}
