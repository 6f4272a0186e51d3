/*
 * Pause overlay shown over playback: onCreateView inflates the layout and, for
 * BusinessConfig.sVodPauseStyle 1 or 2, restyles the content box, button strip and buttons. Any
 * other style keeps the layout's own sizes and only gets the shared rounded button backgrounds.
 * onShow puts focus on the continue button, and key and click handlers resume playback, hide the
 * overlay or end the activity. When the ID_UI_VOD_SHIFT fragment is shown together with this
 * overlay, its auto-hide is held while the overlay is built and restored by onHide. Creation and
 * hiding must therefore pair up for that fragment to hide on its own again.
 */
package com.melsadex.join.homed.operator.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;

public class VodPauseFragment extends BaseFragment implements View.OnClickListener
{
	public static String TAG = VodPauseFragment.class.getSimpleName();

    /**
     * Ad image view; only style 2 touches it, clearing its background.
     */
    ImgAdView2 ad;
    TextView play;
    TextView close;
    TextView hint;
    /**
     * Root layout whose ViewGroupSelector gets themed in style 2.
     */
    private SelectorRelativeLayout mRlRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching to container; the returned view becomes the fragment's
        // content.
        View v = inflater.inflate(R.layout.vod_frag_pause, container, false);

        mRlRoot = (SelectorRelativeLayout) v.findViewById(R.id.root);
        ad = (ImgAdView2)v.findViewById(R.id.ad_img);
        play = (TextView) v.findViewById(R.id.play_continue);
        play.setOnClickListener(this);
        close = (TextView) v.findViewById(R.id.close_ad);
        close.setText(StringConfig.sCloseAd);
        close.setOnClickListener(this);
        // This label is applied after the StringConfig.sCloseAd one, so it is the text that stays
        // on the button.
        close.setText("退出观看");
        hint = (TextView) v.findViewById(R.id.hint);
        // The hint starts invisible; style 1 styles it and fills its text but does not make it
        // visible here.
        hint.setVisibility(View.INVISIBLE);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        theme.getImgFile("vod_pause");
        // When ID_UI_VOD_SHIFT is already added and may show together with this overlay, its hide timer is
        // stopped and its duration set to -1. The root background is cleared as well. onHide puts
        // back a 5000 ms duration and restarts the timer.
        if(getUIManager().isFragmentAdded(UIManager.ID_UI_VOD_SHIFT) && BusinessConfig.sShowVodPfAndPauseInSameTime) {
            getUIManager().getCurrentFragment().cancelHideTimer();
            getUIManager().getConfigUI(106).setDuration(-1L);
            v.setBackgroundDrawable(null);
        }

        // Both buttons share this one normal-state drawable, paired with a 10dp rounded rectangle
        // in the theme's primary focus color via ResUtils.getDrawableList.
        Drawable drawable = getVodActivity().getResources().getDrawable(R.drawable.vod_wx_try_watch_btn_normal);
        int cornerRadius = SysUtils.dp2px(10);
        play.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(ThemeManager.mainTheme.primaryFocusColor, cornerRadius),drawable));
        close.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(ThemeManager.mainTheme.primaryFocusColor, cornerRadius),drawable));

        // Style 1: narrows the content box to 568dp with 5dp corners, makes the button strip 76dp
        // high with no top gap, applies theme background and 28dp text to both buttons and styles
        // the hint. If the content view is absent, none of this runs.
        if(BusinessConfig.sVodPauseStyle == 1) {
            // The content id comes from the tvkit.item resource package, not this app's R.
            BaseMediaLayout view = (BaseMediaLayout) v.findViewById(tvkit.item.R.id.content);
            if(view != null) {
                int radius = SysUtils.dp2px(5);
                view.setRadius(radius);

                // The params objects are changed in place and not passed back through
                // setLayoutParams.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.width = SysUtils.dp2px(568);

                View line = v.findViewById(R.id.btn_line);
                line.setBackgroundColor(0xFF282834);
                params = (ViewGroup.MarginLayoutParams) line.getLayoutParams();
                params.height = SysUtils.dp2px(76);
                params.topMargin = 0;

                ThemeWidgetBuilder.setBgStyle(play, theme, null, radius, 0);
                ThemeWidgetBuilder.setBgStyle(close, theme, null, radius, 0);

                ThemeWidgetBuilder.setDefaultTextStyle(theme, play, theme.textDp28);
                ThemeWidgetBuilder.setDefaultTextStyle(theme, close, theme.textDp28);

                // Drops the gap before the close button so the two buttons sit side by side.
                params = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
                params.leftMargin = 0;

                // Local variable shadowing the field; it finds the same hint view again.
                TextView hint = (TextView) v.findViewById(R.id.hint);
                ThemeWidgetBuilder.setDefaultTextStyle(theme, hint, theme.textDp24);
                // Top-to-bottom gradient between two ARGB colors with 30dp corners behind the hint
                // text.
                hint.setBackgroundDrawable(StaticResources.buildRoundRect(new int[] { 0xF4414152,0xF46B6B7C}, GradientDrawable.Orientation.TOP_BOTTOM,SysUtils.dp2px(30)));
                StringConfig.setHtmlText(hint,StringConfig.sVodPauseCloseAdHint);
            }
        } else if(BusinessConfig.sVodPauseStyle == 2) {
            BaseMediaLayout view = (BaseMediaLayout) v.findViewById(tvkit.item.R.id.content);
            ad.setBackground(null);
            if(view != null) {
                view.setClipChildren(false);

                int radius = SysUtils.dp2px(5);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.width = SysUtils.dp2px(568);

                // In this style the 5dp corners go on the description wrapper instead of the
                // content box.
                BaseMediaLayout wrapper = (BaseMediaLayout) v.findViewById(R.id.desc_wrapper);
                wrapper.setRadius(radius);

                View line = v.findViewById(R.id.btn_line);
                line.setPadding(0, SysUtils.dp2px(12), 0, SysUtils.dp2px(12));
                params = (ViewGroup.MarginLayoutParams) line.getLayoutParams();
                params.height = SysUtils.dp2px(77);
                params.topMargin = SysUtils.dp2px(14);

                // Themes the root's focus selector so focus moves between the buttons draw with
                // the main theme.
                ViewGroupSelector selector = mRlRoot.getViewGroupSelector();
                ThemeSelectorHelper.setupSelector(selector, ThemeManager.mainTheme);

                // Both buttons take the "details_btn_s" theme button item and the common item
                // background color.
                ThemeManager.ButtonItem item = ThemeManager.getButton("details_btn_s");
                ThemeWidgetBuilder.setBgStyle(play, theme, item, 60.0f, theme.commonItemBgColor);
                ThemeWidgetBuilder.setBgStyle(close, theme, item, 60.0f, theme.commonItemBgColor);

                ThemeWidgetBuilder.setDefaultTextStyle(theme, play, theme.textDp28);
                ThemeWidgetBuilder.setDefaultTextStyle(theme, close, theme.textDp28);

                // 86.6dp on the strip's outer sides and 34dp between the buttons center the pair.
                params = (ViewGroup.MarginLayoutParams) play.getLayoutParams();
                params.leftMargin = (int)SysUtils.dp2px(86.6f);
                params = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
                params.leftMargin = SysUtils.dp2px(34);
                params.rightMargin = (int)SysUtils.dp2px(86.6f);
            }
        }

        return v;
    }

    @Override
    public void onShow() {
        // Ad id choice: the VOD pause id by default, the BTV pause id when the activity is not VOD
        // and that id is non-empty. The id is only logged here.
        String adId2 = BusinessConfig.sHomedAdIdVodPause;
        if(!getVodActivity().isVod() && !TextUtils.isEmpty(BusinessConfig.sHomedAdIdBtvPause)) {
            adId2 = BusinessConfig.sHomedAdIdBtvPause;
        }
        Log.d(TAG, "adId2 = " + adId2 + ",sImageAdType = " + BusinessConfig.sImageAdType + ",sVodPauseStyle = " + BusinessConfig.sVodPauseStyle);
        // Focusing play first means OK on the remote resumes playback.
        play.requestFocus();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onHide() {
        // Reverses the onCreateView change to ID_UI_VOD_SHIFT, but only if the same conditions still hold
        // at hide time.
        if(getUIManager().isFragmentAdded(UIManager.ID_UI_VOD_SHIFT) && BusinessConfig.sShowVodPfAndPauseInSameTime){
            getUIManager().getConfigUI(106).setDuration(5 * 1000L);
            getUIManager().getCurrentFragment().resetHideTimer();
        }
    }

    @Override
    public void onDataChange(int what, Object jdata) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Each case only adds side effects; the return value always comes from generalKeyHandle
        // below.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(BusinessConfig.sVodPauseStyle == 1 || BusinessConfig.sVodPauseStyle == 2) {
                    // Only styles 1 and 2 close the overlay on DOWN; other styles leave DOWN to
                    // the general handler.
                    getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_PAUSE);
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Same sequence as the "play" button: toggle playback first, then hide this
                // overlay, ID_UI_VOD_SHIFT if shown together, and show ID_UI_VOD_WATCH.
                getVodActivity().videoPlayerControl.playOrPause();
                getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_PAUSE);
                if (BusinessConfig.sShowVodPfAndPauseInSameTime) {
                    getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
                }
                getVodActivity().getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	// LEFT and RIGHT go to changeFocus to move between the two buttons.
            	changeFocus(keyCode);
                break;
        }

        return generalKeyHandle(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events are left entirely to the shared handler.
        return generalKeyHandle(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Resume: toggles playback, hides this overlay, also hides ID_UI_VOD_SHIFT when both were
        // shown together, then shows ID_UI_VOD_WATCH.
        if (id == R.id.play_continue) {
            getVodActivity().videoPlayerControl.playOrPause();
            getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_PAUSE);
            if (BusinessConfig.sShowVodPfAndPauseInSameTime) {
                getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
            }
            getVodActivity().getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
        } else if (id == R.id.close_ad) {
            // The close button ends the whole playback activity rather than just this overlay.
            getVodActivity().finish();
        }
    }
}
