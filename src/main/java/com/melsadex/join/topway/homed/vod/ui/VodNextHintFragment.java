/*
 * A fragment shown near the end of video playback that offers a choose-series button, a restart
 * button, a hint text and, when a business flag is set, a pager of recommended programs.
 * onActivityCreated borrows the activity's image fetcher and recommend manager and registers as
 * its listener, and onDestroy unregisters. onShow fills the views and starts a handler loop that
 * re-posts message 0 every 200 ms to refresh a seconds count-down, and onHide stops that loop.
 * Arrow keys are routed through changeFocus.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager2;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.IViewGroupSelector;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.RecommendManager;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;

import java.util.List;

public class VodNextHintFragment extends BaseFragment implements RecommendManager.OnDataChangeListener {
    ViewPager2 pager;
    Button btnChooseSeries, btnRestart;
    TextView hintText;
    ImageFetcher imageFetcher;
    TextView countDown;

    RecommendManager dataManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.vod_frag_next_hint, container, false);
        initView(view);
        return view;
    }


    private void initView(View view) {
        View bottom = view.findViewById(R.id.shadow_bottom);
        View top = view.findViewById(R.id.shadow_top);
        // The bottom shade runs from near-opaque to 0xaa black, and the top shade starts at that
        // same 0xaa alpha and fades to fully transparent.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xee000000, 0xaa000000});
        bottom.setBackgroundDrawable(gd);
        gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xaa000000, 0});
        top.setBackgroundDrawable(gd);

        pager = view.findViewById(R.id.pager);
        pager.setPageMargin(SysUtils.dp2px(10));
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        ThemeSelectorHelper.setupSelector(pager.getViewGroupSelector(), theme);

        ThemeSelectorHelper.setupSelector(((IViewGroupSelector) view.findViewById(R.id.btn_wrap))
                .getViewGroupSelector(), theme);

        btnChooseSeries = view.findViewById(R.id.btn_choose_series);

        // One corner radius, from the theme's dp value, is shared by both buttons' backgrounds.
        float r = SysUtils.dp2px(theme.posterCornerRaiusDp);
        // Pairs a theme-focus-coloured rounded rect with a translucent black one of the same
        // radius, and pairs the text colours the same way below.
        btnChooseSeries.setBackgroundDrawable(ResUtils.getDrawableList(
                StaticResources.buildRoundRect(theme.primaryFocusColor, r),
                StaticResources.buildRoundRect(0xa0000000, r)
        ));
        btnChooseSeries.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffffffff));
        btnChooseSeries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the VOD shift UI with the "series" argument.
                getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, "series");
            }
        });
        btnRestart = view.findViewById(R.id.btn_restart);
        btnRestart.setBackgroundDrawable(ResUtils.getDrawableList(
                StaticResources.buildRoundRect(theme.primaryFocusColor, r),
                StaticResources.buildRoundRect(0xa0000000, r)
        ));
        btnRestart.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffffffff));
        btnRestart.setText("重新播放");
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides this hint first, then seeks the current video back to position 0.
                getUIManager().hideFragment(VodNextHintFragment.this);
                getVodActivity().videoPlayerControl.seek(0);
            }
        });
        hintText = view.findViewById(R.id.hint);
        countDown = view.findViewById(R.id.count_down);
        countDown.setBackground(StaticResources.buildRoundRect(0x90000000, SysUtils.dp2px(75)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the activity's mFetcher and mRecommendManager to be set by now, because later
        // calls use them without null checks.
        imageFetcher = getVodActivity().mFetcher;
        dataManager = getVodActivity().mRecommendManager;
        dataManager.setOnDataChangeListener(this);
        dataManager.setType(-1);
    }

    /**
     * Relies on onActivityCreated having run, since dataManager is only assigned there.
     */
    public void onDestroy() {
        super.onDestroy();
        dataManager.setOnDataChangeListener(null);
    }

    @Override
    public void onShow() {
        Log.d(TAG, "onShow" + " canChooseSeries= " + getVodActivity().canChooseSeries());
        if (getVodActivity().canChooseSeries()) {
            int idxType = getVodActivity().idxType;
            // An idxType of 1 picks the first label; any other value picks the second.
            btnChooseSeries.setText(idxType == 1 ? "选集" : "选期");
            btnChooseSeries.setVisibility(View.VISIBLE);
        } else {
            btnChooseSeries.setVisibility(View.GONE);
        }
        // String.valueOf renders any value as text, and a null value becomes the word null.
        hintText.setText(String.valueOf(getValue()));
        // Starts the count-down loop handled in handleFragmentMessage.
        mHandler.sendEmptyMessage(0);
        if (BusinessConfig.sVodShowNextHintRecommends) {
            showRecommends();
            pager.requestFocus();
        } else {
            btnChooseSeries.requestFocus();
        }

    }


    @Override
    public void handleFragmentMessage(Message msg) {
        // Removing pending 0 messages before re-posting keeps at most one tick queued, even if
        // onShow posts again while a tick is waiting.
        if (msg.what == 0) {
            updateCountDown();
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, 200);
        } else super.handleFragmentMessage(msg);
    }


    /**
     * Whole seconds come from integer division. For example, duration 125400 ms gives d=125 and
     * position 118900 gives p=118, so 7 is left and "07" shows. At position 114000 the 11 seconds
     * left hide the view, and so does d=0.
     */
    public void updateCountDown() {
        VideoPlayerListener player = getVodActivity().videoPlayerControl;
        if (player != null) {
            long d = player.getDuration() / 1000, p = player.getCurrentPosition() / 1000;
            if (d > 0 && (d - p) <= 10) {
                countDown.setVisibility(View.VISIBLE);
                countDown.setText(String.format("%02d", d - p));
            } else countDown.setVisibility(View.GONE);
        } else {
            countDown.setVisibility(View.GONE);
        }
    }

    private void showRecommends() {
        // Reads list 0 from the recommend manager; a null list leaves the pager as it was.
        List<Program> data = dataManager.getProgramList(0);
        if (data == null) return;
        // The adapter is created on the first show and only refilled through setItems on later
        // shows.
        ProgramAdapter adapter = (ProgramAdapter) pager.getAdapter();
        if (adapter == null) {
            pager.setAdapter(new ProgramAdapter(imageFetcher, host, data));
        } else {
            adapter.setItems(data);
        }
    }


    /**
     * Every item uses the same layout and the same default poster key, and every position returns
     * page width 0.125.
     */
    ProgramAdapter.AdapterHost host = new ProgramAdapter.SimpleAdapterHost() {

        @Override
        public int getItemLayoutId() {
            return R.layout.portal_item_program0;
        }

        @Override
        public String getImgKey(int pos) {
            return BusinessConfig.sListPosterDefaultImg;
        }

        @Override
        public float getPageWidth(int position) {
            return 0.125f;
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // UP while the pager has focus moves focus to the restart button and consumes the key. Any
        // other UP goes through changeFocus and then on to super. DOWN, LEFT and RIGHT go through
        // changeFocus and are always consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (pager.hasFocus()) {
                    btnRestart.requestFocus();
                    return true;
                }
                changeFocus(keyCode);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                changeFocus(keyCode);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onHide() {
        // Without this the 200 ms ticks would keep updating the hidden count-down view.
        mHandler.removeMessages(0);
    }

    /**
     * Both data-change callbacks are empty, so recommendations are read only in showRecommends
     * during onShow.
     */
    @Override
    public void onDataChange(int type, Object result) {

    }

    @Override
    public void onDataChange(int type, List<Program> list) {
    }
}
