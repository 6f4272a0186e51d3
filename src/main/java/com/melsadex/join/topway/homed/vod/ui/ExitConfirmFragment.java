/*
 * Asks the viewer to confirm leaving playback, with an ad image and two buttons. onCreateView
 * styles the buttons from the main theme and applies a compact layout when
 * BusinessConfig.sVodPauseStyle is 1. onShow picks the ad source and puts focus on the confirm
 * button. Clicking confirm hides the dialog, then runs the video activity's back action or
 * restarts live play, depending on the host activity; cancel only hides it. Back hides the dialog
 * and left or right go to changeFocus, and generalKeyHandle decides the return value for every
 * key.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

public class ExitConfirmFragment extends BaseFragment implements View.OnClickListener
{
    public static String TAG = ExitConfirmFragment.class.getSimpleName();
    
    TextView play, close;
    ImgAdView2 ad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.live_frag_homed_shift_pause, container, false);
        ad = v.findViewById(R.id.ad_img);
        play = v.findViewById(R.id.play_continue);
        play.setText(StringConfig.sExitConfirm);
        play.setOnClickListener(this);
        close = v.findViewById(R.id.close_ad);
        close.setText(StringConfig.sExitCancel);
        close.setOnClickListener(this);

        // The theme image vod_exit fills the ad view up front; if the theme lacks it, the view
        // keeps its layout default until onShow supplies an ad.
        ThemeManager.Theme t = ThemeManager.mainTheme;
        ThemeManager.ImageItem imgFile = t.getImgFile("vod_exit");
        if (imgFile != null) {
			t.loadImage(ad,  imgFile, SharedImageFetcher.getSharedFetcher(ad.getContext()));
		}
        // Each button gets a state list from ResUtils.getDrawableList: a rounded rectangle in the
        // theme focus color with a 10 dp radius, paired with the normal button drawable.
        Drawable d = getActivity().getResources().getDrawable(R.drawable.vod_wx_try_watch_btn_normal);
        int roundRectRadius = SysUtils.dp2px(10);
        play.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(t.primaryFocusColor, roundRectRadius), d));
        close.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(t.primaryFocusColor, roundRectRadius), d));
        // Style 1 makes the content 568 dp wide with 5 dp corners and turns the button row into a
        // dark 76 dp bar with no top margin. It also restyles both buttons with theme backgrounds
        // and 28 dp text.
        if (BusinessConfig.sVodPauseStyle == 1) {
        	final BaseMediaLayout content = v.findViewById(tvkit.item.R.id.content);
        	// If the layout has no content view, the default styling above stays in place.
        	if (content != null) {
				int size = SysUtils.dp2px(5);
				content.setRadius(size);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
				lp.width = SysUtils.dp2px(568);

				View btnLine = v.findViewById(R.id.btn_line);
				btnLine.setBackgroundColor(0xFF282834);
				lp = (ViewGroup.MarginLayoutParams) btnLine.getLayoutParams();
				lp.height = SysUtils.dp2px(76);
				lp.topMargin = 0;

				ThemeWidgetBuilder.setBgStyle(play, t, null, size, 0);
				ThemeWidgetBuilder.setBgStyle(close, t, null, size, 0);
				ThemeWidgetBuilder.setDefaultTextStyle(t, play, t.textDp28);
				ThemeWidgetBuilder.setDefaultTextStyle(t, close, t.textDp28);
				lp = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
				lp.leftMargin = 0;
			}
		}
        return v;
    }

    @Override
    public void onShow()
    {
        // For ad type 1 the ad comes from a Homed ad URI. Inside the video player the id is the
        // VOD or BTV exit id, chosen by isVod; in the live activity it is the VOD exit id. In any
        // other host adId stays null and is still passed to getAdUri2. Other ad types go to the
        // operator app's custom ad hook with the VOD exit id.
        if(BusinessConfig.sImageAdType == 1) {
            String adId = null;
            if(getActivity() instanceof VideoPlayerActivity) {
                adId = getVodActivity().isVod() ? 
                        BusinessConfig.sHomedAdIdVodExitConfirm : BusinessConfig.sHomedAdIdBtvExitConfirm;
            } else if(getActivity() instanceof LiveActivity) {
                adId = BusinessConfig.sHomedAdIdVodExitConfirm;
            }
            ad.adShowedListener = ICHelper.getInstance().getAdShowedListener();
            ad.setAdUri(HomedDataManager.getAdUri2(adId, null).toString());
        } else {
            StbApp.sApp.mOpApp.applyCustomAd(ad, 
                    BusinessConfig.sHomedAdIdVodExitConfirm, null);
        }
        
        // Focus starts on the confirm button, so a click from the remote confirms without moving
        // first.
        play.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
        // Back hides the dialog but still falls through to generalKeyHandle, whose result decides
        // whether the key is consumed.
        case KeyEvent.KEYCODE_BACK:
            getUIManager().hideFragment(this);
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_LEFT:
            changeFocus(keyCode);
            break;
        }
        return generalKeyHandle(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return generalKeyHandle(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.play_continue) {
            // The hide comes first, so the dialog is gone before the activity goes back or live
            // play restarts.
            getUIManager().hideFragment(this);
            if (getActivity() instanceof VideoPlayerActivity) {
                getVodActivity().doBackAction();
            } else if(getActivity() instanceof LiveActivity) {
                ((LiveActivity)getActivity()).getStationManager().startLivePlay();
            }
        } else if (id == R.id.close_ad) {
            getUIManager().hideFragment(this);
        }
    }
}
