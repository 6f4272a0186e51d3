/*
 * Builds its view in code: a vertical root holding a title line, then any views a subclass adds,
 * then a ViewPager2 row of posters. The image fetcher is created in onActivityCreated and stopped
 * in onDestroy. updateDisplay fills the title and the adapter only once the fetcher exists and the
 * fragment's data is a List; calls before that do nothing. The anonymous host passes
 * ProgramAdapter the theme, the page width, the default poster key and focus changes. Subclasses
 * extend the fragment through addContent and onProgramFocused.
 */
package com.melsadex.join.homed.stb.programs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager2;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

import java.util.List;

/**
 * The programmes of one label as a row of posters under the label's name; a poster opens its
 * programme. The list comes as the fragment's data.
 */
public class ProgramsFragment extends BaseFragment<ProgramsActivity> {
    /**
     * Each poster page takes 1/6 of the pager's width, so six posters fit in view.
     */
    static final int ITEMS_PER_PAGE = 6;

    protected TextView title;
    protected ViewPager2 pager;
    protected ImageFetcher imageFetcher;
    protected LinearLayout root;

    protected final ProgramAdapter.SimpleAdapterHost host = new ProgramAdapter.SimpleAdapterHost() {
        @Override
        public ThemeManager.Theme getTheme() {
            ProgramsActivity act = getHolder();
            // It falls back to ThemeManager.mainTheme when there is no holder activity or the
            // activity has no theme.
            return act != null && act.theme != null ? act.theme : ThemeManager.mainTheme;
        }

        @Override
        public float getPageWidth(int position) {
            return 1f / ITEMS_PER_PAGE;
        }

        @Override
        public String getImgKey(int position) {
            // Every position gets the same default poster key.
            return BusinessConfig.sListPosterDefaultImg;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only views tagged with an ItemHolder are forwarded, and only when they gain focus,
            // not when they lose it.
            if (hasFocus && v.getTag() instanceof com.melsadex.join.homed.stbportal.ui.widget.ItemHolder) {
                onProgramFocused(((com.melsadex.join.homed.stbportal.ui.widget.ItemHolder) v.getTag()).data);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // 85dp padding on both sides, 40dp at the top, none at the bottom.
        root.setPadding(SysUtils.dp2px(85), SysUtils.dp2px(40), SysUtils.dp2px(85), 0);
        title = new TextView(ctx);
        root.addView(title, new LinearLayout.LayoutParams(-1, SysUtils.dp2px(80)));
        // This runs after the title is added and before the pager, so a subclass's views sit
        // between the two.
        addContent(ctx);
        pager = new ViewPager2(ctx);
        // Clipping is off, so neighbouring pages and anything a page draws outside its bounds stay
        // visible.
        pager.setClipChildren(false);
        pager.setClipToPadding(false);
        pager.setPageMargin(SysUtils.dp2px(20));
        root.addView(pager, new LinearLayout.LayoutParams(-1, SysUtils.dp2px(360)));
        return root;
    }

    /**
     * Views above the row; none here.
     */
    protected void addContent(Context ctx) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetcher is created only here, so an updateDisplay call before this point returns
        // early.
        imageFetcher = SharedImageFetcher.getNewFetcher(getActivity(), 3);
        updateDisplay();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateDisplay() {
        super.updateDisplay();
        if (imageFetcher == null || !(getData() instanceof List)) {
            return;
        }
        ThemeManager.Theme theme = host.getTheme();
        // This assumes a holder activity is attached whenever the guard above passes.
        title.setText(getHolder().getTitleName());
        title.setTextColor(theme.primaryTextColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp36);
        title.setTypeface(theme.primaryTypeface);
        // Each call builds a new adapter that replaces the previous one, and focus then moves to
        // the row.
        pager.setAdapter(new ProgramAdapter(imageFetcher, host, (List<Program>) getData()));
        pager.requestFocus();
    }

    /**
     * The poster now focused; nothing to do here.
     */
    protected void onProgramFocused(Program program) {
    }

    @Override
    public void onDestroy() {
        // The fetcher is still null if the fragment is destroyed before onActivityCreated.
        if (imageFetcher != null) {
            imageFetcher.stopFetcher();
        }
        super.onDestroy();
    }
}
