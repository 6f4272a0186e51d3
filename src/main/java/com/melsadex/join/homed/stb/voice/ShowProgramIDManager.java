/*
 * Numbers the clickable, on-screen programme views of the current activity and clicks one by its
 * number. showProgramIDWindow walks the decor view tree depth-first, keeps the matches in
 * programViews, and lays a full-size FrameLayout over the decor with a numbered badge at each
 * view's top-left corner. invokHomedProgramOnClick reads the same list, so numbers stay valid
 * until releaseProgramIDWindow clears it, even after the overlay is dismissed. The showing flag is
 * only stored and returned here.
 */
package com.melsadex.join.homed.stb.voice;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers the programmes on screen for the voice command "play number N": while shown, each
 * visible programme view of the current activity carries its number, and
 * invokHomedProgramOnClick(N) clicks it.
 */
public class ShowProgramIDManager {
    static final ShowProgramIDManager sMe = new ShowProgramIDManager();

    final List<View> programViews = new ArrayList<>();
    FrameLayout overlay;
    boolean showing;

    public static ShowProgramIDManager getInstance() {
        return sMe;
    }

    public boolean getIsShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * Numbers the programme views now visible, in layout order, from 1.
     */
    public void showProgramIDWindow() {
        Activity activity = StbApp.sApp.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Removes any earlier overlay first, so a repeated call replaces the badges instead of
        // stacking a second layer.
        dismissProgramIDWindow();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        programViews.clear();
        collect(decor);
        overlay = new FrameLayout(activity);
        int[] origin = new int[2];
        // Badge margins are screen positions minus the decor's own origin: a view at (300, 200)
        // with the decor at (0, 40) gets margins 300 and 160.
        decor.getLocationOnScreen(origin);
        for (int i = 0; i < programViews.size(); i++) {
            View v = programViews.get(i);
            int[] pos = new int[2];
            v.getLocationOnScreen(pos);
            TextView num = new TextView(activity);
            num.setText(String.valueOf(i + 1));
            num.setTextColor(0xffffffff);
            num.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            num.setGravity(Gravity.CENTER);
            num.setBackgroundDrawable(StaticResources.buildRoundRect(0xccff6a00, SysUtils.dp2px(18)));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SysUtils.dp2px(36), SysUtils.dp2px(36));
            lp.leftMargin = pos[0] - origin[0];
            lp.topMargin = pos[1] - origin[1];
            overlay.addView(num, lp);
        }
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void collect(View v) {
        // A view that is invisible or gone is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A matching programme view is taken whole and its children are not searched; it must be
        // clickable and at least partly on screen.
        if (v instanceof HomedProgramView && v.isClickable() && v.getGlobalVisibleRect(new Rect())) {
            programViews.add(v);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i));
            }
        }
    }

    public void dismissProgramIDWindow() {
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        // Only the overlay is dropped; programViews stays filled, so a number can still be clicked
        // afterwards.
        overlay = null;
    }

    /**
     * Forgets the numbered views.
     */
    public void releaseProgramIDWindow() {
        programViews.clear();
    }

    /**
     * Clicks the programme numbered id (from 1); unknown numbers do nothing.
     */
    public void invokHomedProgramOnClick(int id) {
        // Numbers start at 1, so id 3 clicks index 2; 0 or any id above the list size is ignored.
        if (id >= 1 && id <= programViews.size()) {
            programViews.get(id - 1).performClick();
        }
    }
}
