/*
 * Shows a menu line of episodes as a horizontal pager sized for four posters per screen, with a
 * row of range buttons under it when the list is longer than groupSize. showProgramList finds the
 * episode whose series_idx matches the entry's current index, scrolls the pager to it and builds a
 * GroupAdapter. Pager page changes then move the highlighted range through onItemIndex, and a
 * focused range button moves the pager through onGroupIndex. Clicks inside a VideoPlayerActivity
 * are routed, sent to payment, replayed or switch playback to the chosen program; other clicks go
 * to the base host.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.widget.CornerImgTextView;

import java.util.List;

public class MenuLineQiTab extends BaseMenuLine {
    /**
     * Position of the episode matching menuLineEntry.currentIdx, or 0 when none matches;
     * GroupAdapter's constructor reads it to pick the first highlighted range.
     */
    int currentIndex = 0;
    protected WeightGridLayout grid2;
    private GroupAdapter groupAdapter;
    /**
     * Episodes per range button; the button row appears only when the list holds more than this
     * many items.
     */
    private int groupSize = 10;
    int dp10 = SysUtils.dp2px(10);
    /**
     * As a field initializer this lookup runs after the superclass constructor returns; if the
     * layout has no subtitle view it stays null, which showProgramList checks.
     */
    private TextView subtitle  = (TextView) findViewById(R.id.subtitle);
    public MenuLineQiTab(Context context, int layoutId) {
        super(context, layoutId);
        Log.d("MenuLineQi","subtitle = "+subtitle);
    }

    @Override
    void init() {
        super.init();
        grid2 = (WeightGridLayout) findViewById(R.id.grid2);
        grid2.setPopulateOptimization(true);
        grid2.setFocusOnSelectedChildFirst(true);
        ThemeSelectorHelper.setupSelector(getViewGroupSelector(), theme, true);
    }

    @Override
    public void releaseBitmaps() {
        super.releaseBitmaps();
        grid2.setAdapter(null);
    }

    @Override
    protected void showProgramList() {
        super.showProgramList();
        List<Program> items = (List<Program>) menuLineEntry.data;
        int toIndex;
        // Reset before searching so a stale index from an earlier list is not kept when nothing
        // matches.
        currentIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            Program p = items.get(i);
            // The first program whose series_idx equals currentIdx wins; programs with a null
            // series_idx are skipped.
            if (p.series_idx != null && p.series_idx.equals(menuLineEntry.currentIdx)) {
                currentIndex = i;
                break;
            }
        }

        toIndex = currentIndex;
        Log.d("MenuLineQi","showProgramList "+(menuLineEntry == null?"menuLineEntry is null":"ignoreSubtitle = "+menuLineEntry.ignoreSubtitle));
        if (menuLineEntry != null && !menuLineEntry.ignoreSubtitle){
            String subtitleText = null;
            Object obj = null;
            if (items != null && items.size() > 0){
                // The subtitle text comes from commonOp on the first program; a result that is not
                // a non-empty String leaves the subtitle untouched.
                obj = StbApp.sApp.mOpApp.commonOp(126, "ji", items.get(0));
            }
            if (obj instanceof String)
                subtitleText = (String)obj;
            Log.d("MenuLineQi","subtitleText = "+subtitleText);
            if (subtitle != null && !TextUtils.isEmpty(subtitleText)) {
                subtitle.setText(subtitleText);
                Log.d("MenuLineQi","getVisibility = "+subtitle.getVisibility()+";getText = "+subtitle.getText()+";titleView.getText = "+titleView.getText());
            }
        }
        // Clamping keeps four posters filling the screen: with 20 items and currentIndex 18, the
        // pager goes to min(18, 16) = 16.
        if (items.size() < 4) {
            viewPager.setCurrentItem(0, false);
        } else
            viewPager.setCurrentItem(Math.min(currentIndex, items.size() - 4), false);

        // A small offscreen limit for the first layout, then the posted runnable raises it to 4
        // and moves to the exact matched episode, which can lie past the clamped page chosen
        // above.
        viewPager.setOffscreenPageLimit(1);
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setOffscreenPageLimit(4);
                viewPager.setCurrentItem(toIndex, false);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager2.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // groupAdapter stays null until a list longer than groupSize has been shown.
                if (groupAdapter != null) {
                    groupAdapter.onItemIndex(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
        // With 12 items the range row is shown and the pager gets a 60dp bottom margin to make
        // room for it; with 10 or fewer the row is hidden and the margin removed.
        if (items.size() > groupSize) {
            mlp.bottomMargin = SysUtils.dp2px(60);
            grid2.setVisibility(View.VISIBLE);
            grid2.setAdapter(groupAdapter = new GroupAdapter(items));
        } else {
            mlp.bottomMargin = 0;
            grid2.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initAdapterHost() {
        host = new ProgramAdapter.SimpleAdapterHost() {

            @Override
            public int getItemLayoutId() {
                return R.layout.portal_item_program0;
            }

            @Override
            public String getImgKey(int position) {
                if (menuLineEntry.imgKey != null)
                    return menuLineEntry.imgKey;
                else
                    return BusinessConfig.sListPosterDefaultHorizontalImg;
            }

            @Override
            public float getPageWidth(int position) {
                // Each page is a quarter of the line width minus three 30dp gaps, as a fraction of
                // that width; if padding were 60, dpw = 1160 and the result is (1160 - 90) / 4 /
                // 1160 ≈ 0.23.
                float dpw = 1280 - padding * 2;
                int count = 4;
                return (dpw - (count - 1) * 30) / count / dpw;
            }

            @Override
            public boolean onClick(View v) {
                Log.d("MenuLineQi","onClick");
                // Only inside the player activity is the click handled here; everywhere else the
                // base host's behaviour applies.
                if (v.getContext() instanceof VideoPlayerActivity){
                    VideoPlayerActivity vpa = (VideoPlayerActivity) v.getContext();
                    ItemHolder holder = (ItemHolder) v.getTag();
                    Program program = holder.data;
                    // The checks run in order: content routing first, then payment, then replaying
                    // the program already loaded, and only then a switch of the player.
                    if (HomedDataManager.handleContentRouteConfig(v.getContext(), program)) {
                        Log.d("MenuLineQi","handleContentRouteConfig");
                        return true;
                    } else if (program.type == 2 && BusinessConfig.sVodBossAuthType != 1 && program.is_purchased == 0 && program.free_trial_type == 0) {
                        vpa.openPay();
                        return true;
                    } else if (vpa.id != null && vpa.id.equals(String.valueOf(program.id))) {
                        Fragment fragment = vpa.getUIManager().getCurrentFragment();
                        if (fragment instanceof IVodDetails) {
                            ((IVodDetails) fragment).clickPlay();
                            return true;
                        }
                    }

                    if (BusinessConfig.sEnableCollectV2)
                        AppICHelper.me.playPa = 9;
                    // Reloads the player with the new program's start intent in the same activity,
                    // then hides the overlay UI.
                    Intent intent = BasePlayerActivity.getStartIntent(v.getContext(), program);
                    vpa.resetPlayData(intent);
                    vpa.getUIManager().hideCurrentUI();
                    return true;
                }
                Log.d("MenuLineQi","super.onClick");
                return super.onClick(v);
            }

            public void onItemInit(ItemHolder holder) {
                super.onItemInit(holder);
                holder.homedProgramView.setNameFocusMode(0);
                holder.forceImageFocus = true;
                holder.mForceSeriesIdx = true;
                holder.mForceVideoPoster = true;
            }

            public void bindData(ItemHolder holder, int position) {
                super.bindData(holder, position);
                // The name colour and the active-video monitor are applied only when
                // sEnableMenuLineJiShowPlayIcon is set.
                if (BusinessConfig.sEnableMenuLineJiShowPlayIcon) {
                    holder.homedProgramView.setNameColor(ResUtils.getColorList(theme.posterTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));
                    holder.homedProgramView.monitorActivePortalVideo();
                }
            }
        };
    }


    /**
     * Builds a focusable, centred text button with a translucent background and the theme's focus
     * drawable; a themed button entry, chosen by isGroup, then overrides its text and background
     * styles.
     */
    public CornerImgTextView createTextVew(boolean isGroup) {
        Context context = getContext();
        CornerImgTextView tv = new CornerImgTextView(context);

        tv.setFocusable(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);
        tv.setGravity(Gravity.CENTER);
        // From here on, theme means ThemeManager.mainTheme, shadowing the field; the text size
        // above still used the field.
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffaab5b6));
        GradientDrawable noraml = StaticResources.buildRoundRect(0x10efefef, SysUtils.dp2px(0));
        if (BusinessConfig.sButtonFrame == 1)
            noraml.setStroke(1, 0x80a0a0a0);
        Drawable forcus = theme.getPrimaryFocusDrawable(0);
        tv.setBackgroundDrawable(ResUtils.getDrawableList(forcus, noraml));

        ThemeManager.ButtonItem item = ThemeManager.getButton(isGroup ? "details_btn_ji_group" : "details_btn_ji");
        if (item != null) {
            ThemeWidgetBuilder.setTextStyle(theme, item, tv);
            ThemeWidgetBuilder.setBgStyle(tv, theme, item, 0);
        }
        return tv;
    }

    /**
     * Moves the pager to the first episode of the group, so group 2 goes to item 20; the focus
     * item offset is 0 during the move and -1 afterwards.
     */
    private void onGroupIndex(int gIndex) {
        viewPager.setFocusItemOffset(0);
        viewPager.setCurrentItem(groupSize * gIndex);
        viewPager.setFocusItemOffset(-1);
    }

    /**
     * The line's pager (vod_line_qi_tab): the episode before the focused one stays in sight, so the focused
     * episode and both its neighbours show whole.
     */
    public static class EpisodePager extends ViewPager2 {
        public EpisodePager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected int focusTarget(int position) {
            // Shifts the focus target one episode back, clamped at 0, so position 5 gives 4 and
            // position 0 stays 0.
            return Math.max(0, super.focusTarget(position) - 1);
        }
    }

    /**
     * Backs the range buttons: each item is a group index, and currentIndex marks the highlighted
     * group.
     */
    class GroupAdapter extends ArrayLoopWeightGridAdapter<Integer> implements View.OnFocusChangeListener {
        /**
         * A group index, unlike the outer episode index of the same name, which is why the
         * constructor reads MenuLineQiTab.this.currentIndex.
         */
        int currentIndex = 0;
        List<Program> programs;

        public GroupAdapter(List<Program> items) {
            super(5);
            this.programs = items;
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            // Ceiling division: 23 programs give (23 + 9) / 10 = 3 groups.
            int count = (items.size() + groupSize - 1) / groupSize;
            for (int i = 0; i < count; i++) {
                this.items.add(i);
            }
            // Starts at group 0, so this only moves the window or redraws when the current episode
            // lies beyond the first group.
            onItemIndex(MenuLineQiTab.this.currentIndex);
        }

        public void bindData(View convertView, int position) {
            int index = getItem(position);
            TextView tv = (TextView) convertView;
            // Labels the range with the series_idx of its first and last program; the last group
            // of 23 covers programs 20 to 22, because its end is clamped to the list size.
            tv.setText(String.format("%s-%s", programs.get(groupSize * index).series_idx, programs.get(Math.min(programs.size() - 1, groupSize * index + groupSize - 1)).series_idx));

            // The tag lets onFocusChange recover which group the focused button stands for.
            tv.setTag(index);
            tv.setSelected(index == currentIndex);
        }

        public View createView(ViewGroup parent, int position) {
            View view = createTextVew(true);
            view.setOnFocusChangeListener(this);
            return view;
        }

        @Override
        public int getXSpace() {
            return dp10;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing a group button highlights it and jumps the pager to that group's first
            // episode.
            if (hasFocus) {
                int gIndex = (int) v.getTag();
                if (gIndex != currentIndex) {
                    currentIndex = gIndex;
                    notifyDataSetChanged();
                }
                onGroupIndex(gIndex);
            }
        }

        public void onItemIndex(int index) {
            // Integer division maps an episode to its group: page 57 belongs to group 5.
            int gIndex = index / groupSize;
            if (currentIndex != gIndex) {
                int delta = gIndex - currentIndex;
                currentIndex = gIndex;
                // A group before the visible window becomes the new offset, one past its end
                // shifts the window by the group delta, and one already visible only needs a
                // redraw.
                if (gIndex < offset) {
                    setOffset(gIndex);
                } else if (gIndex >= offset + displaySize) {
                    changeOffset(delta);
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public boolean onUnhandledDirection(int direction) {
            // Left and right are always reported as handled, so horizontal key presses at the
            // row's ends do not move focus out of the grid.
            return super.onUnhandledDirection(direction) || direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT;
        }
    }
}
