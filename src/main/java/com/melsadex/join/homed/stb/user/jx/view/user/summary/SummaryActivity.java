/*
 * Shows the user's viewing summary: a cutoff date and time, an hour figure, a watch count and a
 * preference line, above a grid of recommended programs paged six at a time. On resume, the
 * presenter is asked to load the summary and the recommendations, but only when it reports that it
 * needs to; it replies through the show methods. The grid's adapter is an inner class that builds
 * program views wired to a shared image fetcher and to the adapter host. The switch button steps
 * the adapter's offset through the list. A custom selector host changes the focus drawable and
 * zoom depending on whether the switch button or another view has focus.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.summary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.summary.SummaryContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.summary.SummaryPresenter;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(value = SummaryPresenter.class)
public class SummaryActivity extends MVPBaseActivity<SummaryContract.View, SummaryContract.Presenter> implements SummaryContract.View {
    private ValueAnimator anim;
    private SelectorRelativeLayout mSelector;
    private TextView mSwitchTv;
    private TextView mPreferenceTv;
    private WeightGridLayout gridLayout;

    private TextView mDeadLineTv;
    private TextView mHourTv;
    private TextView mTimesTv;

    private Drawable mBtnDrawable;
    private Drawable mItemDrawable;

    private ImageFetcher imgFetcher;

    private ThemeManager.Theme theme;

    /**
     * Supplies the item layout and image key to each ItemHolder. getImgKey ignores the position
     * and returns the same default poster key for every item.
     */
    ProgramAdapter.AdapterHost adapterHost = new ProgramAdapter.SimpleAdapterHost() {
        @Override
        public int getItemLayoutId() {
            return R.layout.portal_item_program0;
        }

        @Override
        public String getImgKey(int position) {
            String fmt = BusinessConfig.sListPosterDefaultImg;
            return fmt;
        }
    };

    public static final void startActivity(Context context) {
        Intent intent = EntryRouter.getHostedEntry(SummaryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_summary);
        theme = ThemeManager.mainTheme;
        // The fetcher belongs to this activity and is stopped in onDestroy.
        imgFetcher = SharedImageFetcher.getNewFetcher(this, 3);
        initView();
    }



    @Override
    public void onDestroy() {
        gridLayout.setAdapter(null);
        imgFetcher.stopFetcher();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the presenter reports that no refresh is needed, returning to the screen keeps the
        // data already shown; otherwise both requests go out together.
        if (getPresenter().needRequestRecommend()){
            getPresenter().getSummary();
            getPresenter().getRecommend();
        }

    }

    private void initView() {
        mSelector = findViewById(R.id.selector_layout);
        mBtnDrawable = ThemeManager.mainTheme.getFocusDrawable("rrect_r24");
        mItemDrawable = ThemeManager.mainTheme.getFocusDrawable("main");

        mSelector.setSelector(mItemDrawable);
        mSelector.getViewGroupSelector().enableSelectorAnimation(true);
        mSelector.getViewGroupSelector().setFocusZoom(0.1f);
        // The host is asked for both the view to frame and its drawable, and it always frames
        // whichever view currently has focus.
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public View getSelectorView(ViewGroup viewGroup) {
                return getCurrentFocus();
            }

            @Override
            public Drawable getSelector(View view) {
                // Each lookup also sets the zoom as a side effect. The switch button gets zoom 0
                // and the rounded button drawable; every other view restores zoom 0.1 and the main
                // drawable.
                int id = view.getId();
                if (id == R.id.switch_tv) {
                    mSelector.getViewGroupSelector().setFocusZoom(0.0f);
                    return ThemeManager.mainTheme.getFocusDrawable("rrect_r24");
                } else {
                    mSelector.getViewGroupSelector().setFocusZoom(0.1f);
                }
                return ThemeManager.mainTheme.getFocusDrawable("main");
            }
        });

        mDeadLineTv = findViewById(R.id.dead_line_tv);
        mHourTv = findViewById(R.id.hour_tv);
        mTimesTv = findViewById(R.id.times_tv);
        mSwitchTv = findViewById(R.id.switch_tv);
        mSwitchTv.setText(StringConfig.sSwitchAnotherGroup);
        mPreferenceTv = findViewById(R.id.preference_tv);

        TextView tips_you_tv = findViewById(R.id.tips_you_tv);
        tips_you_tv.setText(StringConfig.sYouCompany);

        TextView hour_text = findViewById(R.id.hour_text);
        hour_text.setText(StringConfig.sHour);

        TextView encounter_text = findViewById(R.id.encounter_text);
        encounter_text.setText(StringConfig.sEncounter);

        TextView what_not_precise = findViewById(R.id.what_not_precise);
        what_not_precise.setText(StringConfig.sWhatNotPrecise);

        gridLayout = findViewById(R.id.recommend_hview);

        // The button background is built only when a main theme exists. It combines two 24dp
        // rounded rectangles, the first in the theme's primary focus color.
        if (theme != null) {
            Drawable btn = ResUtils.getDrawableList(
                    StaticResources.buildRoundRect(ThemeManager.mainTheme.primaryFocusColor, SysUtils.dp2px(24)),
                    StaticResources.buildRoundRect(0x1AFFFFFF, SysUtils.dp2px(24)));
            mSwitchTv.setBackground(btn);
        }

        // Page through the recommendations six at a time, wrapping to the start
        mSwitchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every non-null adapter set in this class is an ItemAdapter. Before any
                // recommendations arrive, the adapter is null and the click does nothing.
                ItemAdapter a = (ItemAdapter) gridLayout.getAdapter();
                if (a != null) {
                    int offset = a.getOffset();
                    offset = offset + 6;
                    if (offset > a.getItemsCount() - 6) {
                        offset = 0;
                    }
                    a.setOffset(offset);
                }
            }
        });

    }

    @Override
    public void showDeadLine(String dataStr,String time) {
        // Writes a fixed prefix, then the date string and the time separated by a space.
        mDeadLineTv.setText(String.format("截至日期：%s %s",dataStr,time));
    }

    @Override
    public void showHour(int hour) {
        mHourTv.setText(String.valueOf(hour));
    }

    @Override
    public void showWatchNum(int watchNum) {
        mTimesTv.setText(String.valueOf(watchNum));
    }

    @Override
    public void showRecommendList(List<Program> items) {
        // Each delivery replaces the adapter, so paging restarts from the new adapter's starting
        // offset.
        gridLayout.setAdapter(new ItemAdapter(items));
    }

    @Override
    public void showPreference(String preference) {
        // StringConfig.sYouMayLike is used as a format string that receives the preference as its
        // only argument.
        mPreferenceTv.setText(String.format(StringConfig.sYouMayLike,preference));
    }

    /**
     * A horizontal grid that shows six items per page with looping turned off. getItemsCount
     * exposes the list size for the switch button's wrap check.
     */
    private class ItemAdapter extends ArrayLoopWeightGridAdapter<Program> {
        public ItemAdapter(List<Program> events) {
            super(6);
            setEnableLoop(false);
            setOrientation(ORIENTATION_HORIZONTAL);
            setItems(events);
        }

        public int getItemsCount() {
            return items.size();
        }

        @Override
        public void bindData(View view, int pos) {
            Program data = getItem(pos);
            ItemHolder holder = (ItemHolder) view.getTag();
            holder.bindData(data, pos);
            // Every holder gets a reference to the whole item list, not just to its own item.
            holder.dataList = items;

        }

        @Override
        public View createView(ViewGroup viewGroup, int i) {
            View view = new HomedProgramView(viewGroup.getContext());
            // The focus zoom comes from the host's theme. The config is stored under
            // StbApp.tag_focus_type, while the default tag holds the ItemHolder that bindData and
            // onChildViewDetached read back.
            FocusConfig focusConfig = new FocusConfig(R.drawable.live_wx_focus5).zoom(adapterHost.getTheme().posterFocusZoom);
            view.setTag(StbApp.tag_focus_type, focusConfig);
            view.setTag(new ItemHolder(imgFetcher, adapterHost, view));
            view.setFocusable(true);

            return view;
        }

        @Override
        public void onChildViewDetached(View view) {
            ItemHolder holder = (ItemHolder) view.getTag();
            // Frees the holder's bitmap when a view leaves the grid, pairing with the image
            // fetcher given to the holder in createView.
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

}
