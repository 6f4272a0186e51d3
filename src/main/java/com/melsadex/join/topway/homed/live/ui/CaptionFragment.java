/*
 * Overlay on the live player that shows a channel logo, a tag for the playback source, a text ad,
 * CA messages, an audio-level readout and debug text. onShow registers on the Otto bus and places
 * a theme corner mark; onHide unregisters, ends TS watching and stops the ad. onRefresh runs for
 * the current play channel: it starts or ends TS watching through CaProxyManager commands, reloads
 * the logo, picks the tag and sets up the ad. The tsWatching flag keeps the start and end commands
 * paired, because each is sent only when the state changes. A TS-watch message is shown only if
 * its tick matches the playing channel's playTick.
 */
package com.melsadex.join.topway.homed.live.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.ad.widget.TextAdView3;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.dvb.CaProxyManager;
import com.melsadex.join.homed.stb.otto.OttoAudioState;
import com.melsadex.join.homed.stb.otto.OttoProgramRoom;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.squareup.otto.Subscribe;

public class CaptionFragment extends BaseFragment {
    ImageView mCaption, tag;
    TextAdView3 textAdView;
    TextView msgView, bottomInfo, debugInfo;
    /**
     * Channel seen on the previous refresh; a different reference hides any message left over from
     * the old channel.
     */
    AbsChannel lastChannel;
    /**
     * True between a sent "ts_watch_start" and the matching "ts_watch_end"; it stops duplicate
     * commands.
     */
    boolean tsWatching = false;
    /**
     * Created lazily on the first show that has an active corner mark, then reused on later shows.
     */
    private ImageView cornerMark;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
		View v = inflater.inflate(R.layout.live_frag_caption, root, false);
        mCaption = (ImageView) v.findViewById(R.id.caption);
        tag = (ImageView) v.findViewById(R.id.tag2);
		msgView = (TextView) v.findViewById(R.id.msg);
        textAdView = (TextAdView3) v.findViewById(R.id.text_ad);

        LayoutBuilder lb = new LayoutBuilder(inflater.getContext(), root, v, false);
        // bottomInfo (bottom right) and debugInfo (bottom left) are added to the inflated view on
        // a half-transparent black rounded background and start hidden.
        bottomInfo = lb.addText(TextView.class).size(24).color(-1).bg(StaticResources.buildRoundRect(0x80000000, SysUtils.dp2px(8))).layout(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT).padding(20, 10, 20, 10).margin(0, 30, 0, 30).addRule(RelativeLayout.ALIGN_PARENT_RIGHT).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM).visibility(View.GONE).getView();
        debugInfo = lb.addText(TextView.class).size(24).color(-1).bg(StaticResources.buildRoundRect(0x80000000, SysUtils.dp2px(8))).layout(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT).padding(20, 10, 20, 10).margin(0, 30, 0, 30).addRule(RelativeLayout.ALIGN_PARENT_LEFT).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM).visibility(View.GONE).getView();

		return v;
	}

    @Override
    public void onShow() {
        // Registration lets the @Subscribe handlers below receive events while shown; onHide
        // undoes it.
        OttoUtils.getBus().register(this);

        ThemeManager.ImageItem item = StaticResources.getActiveCornerMark();
        // The old mark is hidden first, so it stays hidden when there is no active item now.
        if(cornerMark != null)
            cornerMark.setVisibility(View.GONE);
        if(item != null) {
            if(cornerMark == null) {
                cornerMark = new ImageView(getActivity());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((ViewGroup)getView()).addView(cornerMark, lp);
            }
            Log.d(TAG, "load cornerMark "+item);
            // backToExit is set on the live activity whenever a corner mark is shown.
            getLiveActivity().backToExit = true;
            cornerMark.setVisibility(View.VISIBLE);
            ThemeWidgetBuilder.setImageWithMargin(ThemeManager.forContext(getActivity()), cornerMark, ThemeManager.sImageFetcher, item);
        }
    }

    @Subscribe
	public void onAudioState(OttoAudioState e) {
        OttoProgramRoom ottoProgramRoom = getLiveActivity().ottoProgramRoom;
        // Audio levels are shown only while the program room state is 2; any other state or a
        // missing room hides them.
        if(ottoProgramRoom != null && ottoProgramRoom.state == 2) {
            bottomInfo.setVisibility(View.VISIBLE);
            bottomInfo.setText("PLAY: "+e.playDb + " MIC:"+e.micDb);
        } else {
            bottomInfo.setVisibility(View.GONE);
        }
    }

	@Subscribe
	public void onMessage(CaProxyManager.MsgTsWatchStart msg) {
		Log.d(TAG, "onMessage visible = "+msg.visiable+", "+msg.notice);
		if(!BusinessConfig.sVgateShowMessage)
			return;
		
		AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
		// Drops messages from an earlier play; for example, msg.tick 5 against channel.playTick 6
		// is ignored.
		if(channel == null || channel.playTick != msg.tick) {
			Log.d(TAG, "drop message, invalid tick channel = "+channel);
			if(channel != null)
				Log.d(TAG, "channel playTick = "+channel.playTick+", msg tick = "+msg.tick);
			return;
		}
		
		if(msg.visiable) {
            // A theme button restyles msgView: it removes centering and lifts the width and line
            // limits so that the theme's style, margin and gravity decide them.
            if(msg.themeButtonId != null) {
                ThemeManager.Theme theme = ThemeManager.forContext(getActivity());
                ThemeManager.ButtonItem item = ThemeManager.getButton(msg.themeButtonId);
                if(item != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) msgView.getLayoutParams();
                    lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    msgView.setMaxWidth(Integer.MAX_VALUE);
                    msgView.setMaxLines(Integer.MAX_VALUE);
                    ThemeWidgetBuilder.setTextOnlyStyle(msgView, theme, item, 0);
                    ThemeWidgetBuilder.setMargin((ViewGroup.MarginLayoutParams)msgView.getLayoutParams(), item.margin);
                    ThemeWidgetBuilder.layoutGravity(item, msgView);
                }
            }
			msgView.setVisibility(View.VISIBLE);
			// HTML text wins over notice lines. The notice lines are joined with newlines, so
			// ["A","B"] becomes "A\nB". With neither, the text is cleared.
			if(!TextUtils.isEmpty(msg.msgHtml))
    			StringConfig.setHtmlText(msgView, msg.msgHtml);
			else if(msg.notice != null) {
				StringBuilder sb = new StringBuilder();
				for(String line : msg.notice) {
					if(sb.length() > 0)
						sb.append("\n");
					sb.append(line);
				}
				msgView.setText(sb.toString());
			} else
				msgView.setText("");
		} else {
			msgView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		StationManager sm = getLiveActivity().getStationManager();
		AbsChannel channel = sm.getPlayChannel();
		// This is a reference comparison, so only a different channel object hides the message.
		if(channel != lastChannel)
			msgView.setVisibility(View.GONE);
		lastChannel = channel;
		
		boolean shiftMode = sm.isShiftMode();
		
		// TS watching runs only for live (non-shift) play of a channel with a non-empty "delivery"
		// URL; every other case ends it.
		if(!shiftMode && channel != null && !TextUtils.isEmpty(channel.getLiveUrlBy("delivery"))) {
			startTsWatch();
		} else {
			endTsWatch();
		}

        // The previous logo is released first, so a channel that doesn't qualify below is left
        // with no logo.
        Drawable drawable = mCaption.getDrawable();
        if (drawable != null) {
            ImageWorker.releaseImageView(mCaption);
        }
				
        if(channel instanceof HomedChannel) {
			Channel homed = ((HomedChannel)channel).homedChannel;
            // Only channel types listed in config that have posters get a logo, using the
            // "100x100_1.png" poster variant.
            if(BusinessConfig.sLiveCustomLogoChannelTypes != null && BusinessConfig.sLiveCustomLogoChannelTypes.contains(homed.chnl_type) && homed.poster_list != null) {
				String url = homed.poster_list.getUrl(true, new String[]{"100x100_1.png"});
				Log.d(TAG, "load channel logo "+channel.getChannelName()+", url="+url);
				ImageFetcher sharedFetcher = SharedImageFetcher.getSharedFetcher(getActivity());
				BaseImageFetchTask task = sharedFetcher.getBaseTask(url);
				// The density comes from the "live.logo.target_width" option, which defaults to
				// -1, and is applied only when it is positive.
				int density = ThemeWidgetBuilder.getBitmapDensity(BusinessConfig.getExtNumOption("live.logo.target_width", -1).intValue());
				if(density > 0)
					task.setBitmapDensity(density);
				sharedFetcher.loadImage(url, mCaption);
			}
        }
        if(HomedDataManager.showVGateTag() || HomedDataManager.getsHomedSettingsSP().getBoolean("homed.live.tag", false)) {
            if(shiftMode) {
                tag.setImageDrawable(StaticResources.tag_ip);
            } else {
				// Returning here, in live mode for a non-Homed channel, also skips the ad,
				// audio-info and debug steps below.
				if(!(channel instanceof HomedChannel))
					return;
				
				HomedChannel hChannel = (HomedChannel) channel;
                boolean isDVB = (HomedDataManager.isDvbPlayer() && hChannel.getFrequency() > 0 && hChannel.getServiceId() > 0);
                boolean isDVBPlus = false;
                String url = channel.getIPPlayUrl();
				if(url != null && url.contains("dvb2IP://"))
                    isDVB = true;

                if(isDVB && url != null) {
                    isDVBPlus = url.contains("httpicc");
                }
				
				// The tag is chosen in this order: 4K (definition 3), DVB-plus, DVB, udp, then IP.
				// iccDvbState 0 selects icc or ip, and 2 selects udp.
				boolean is4K = hChannel.homedChannel.definition == 3;
                if(is4K) {
                    tag.setImageDrawable(StaticResources.tag_4K);
                } else if(isDVBPlus) {
                	int iccDvbState = sm.getIccDvbState();
                    tag.setImageDrawable(iccDvbState == 0 ? StaticResources.tag_icc : StaticResources.tag_dvb);
                } else if(isDVB) {
        			if(HomedDataManager.isDvbPlayer() && !TextUtils.isEmpty(url)) {
                    	int iccDvbState = sm.getIccDvbState();
                        tag.setImageDrawable(iccDvbState == 0 ? StaticResources.tag_ip : StaticResources.tag_dvb);
        			} else
                        tag.setImageDrawable(StaticResources.tag_dvb);
                } else if(url != null && url.contains("udp://")) {
                	if(url.contains("http://")) {
                    	int iccDvbState = sm.getIccDvbState();
                        tag.setImageDrawable(iccDvbState == 2 ? StaticResources.tag_udp : StaticResources.tag_icc);
                	} else
                        tag.setImageDrawable(StaticResources.tag_udp);
                } else
                	tag.setImageDrawable(StaticResources.tag_ip);
            }
        }

		// Shift mode and live mode use separate text-ad ids from config.
		String id;
		if(shiftMode)
			id = BusinessConfig.sHomedAdIdShiftText;
		else
			id = BusinessConfig.sHomedAdIdLiveText;

		Log.d(TAG, "onRefresh: adId =" + id);

		// Ad type 1 polls the Homed ad URI for the current channel, with the delay configured in
		// seconds; for example, 30 becomes 30000 ms. Other types pass the id and channel to
		// applyCustomAd.
		if(BusinessConfig.sImageAdType == 1) {
			if (!TextUtils.isEmpty(id)) {
				textAdView.detectDataChange = true;
				textAdView.setDataPollingDelay(BusinessConfig.sLiveTextAdPollingDelay * 1000);
				textAdView.setAdUri(HomedDataManager.getAdUri2(id, sm.getHomedPlayChannelId()).toString());
			}
		} else {
			Log.d(TAG, "onRefresh: applyCustomAd");
			StbApp.sApp.mOpApp.applyCustomAd(textAdView,
					id,
					sm.getPlayChannel());
		}

        // Only hiding is done here; showing is left to onAudioState when an event arrives.
        OttoProgramRoom ottoProgramRoom = getLiveActivity().ottoProgramRoom;
        if(ottoProgramRoom == null || ottoProgramRoom.state  != 2) {
            bottomInfo.setVisibility(View.GONE);
        }

		// With "live.play.debug" at 1, the last play info from the station manager is shown;
		// otherwise it is hidden and cleared.
		if(BusinessConfig.getExtIntOption("live.play.debug") == 1) {
			debugInfo.setText(sm.lastPlayStaticInfo);
			debugInfo.setVisibility(View.VISIBLE);
		} else {
            debugInfo.setVisibility(View.GONE);
            debugInfo.setText("");
        }
	}
		
	@Override
	public void onHide() {
		Log.d(TAG, "onHide tsWatching = "+tsWatching);
		
		// Otto's unregister throws if this object is not registered, so the failure is logged and
		// the teardown goes on.
		try {
		    OttoUtils.getBus().unregister(this);
		} catch(Exception e) {
			e.printStackTrace();
			Log.d(TAG, "onHide e = "+e);
		}
		Log.d(TAG, "onHide 1");
		
		// This also hides msgView when watching was active.
		endTsWatch();
		
		Log.d(TAG, "onHide 2");
		textAdView.stopAd();
		Log.d(TAG, "onHide");
	}

	private void startTsWatch() {
		if(!tsWatching) {
			//start ts watch
			Log.d(TAG, "startTsWatch");
			tsWatching = true;
			CaProxyManager.getMe().sendCmd("ts_watch_start");
		}
	}

	private void endTsWatch() {
		if(tsWatching) {
			Log.d(TAG, "endTsWatch");
			tsWatching = false;
			msgView.setVisibility(View.GONE);
			CaProxyManager.getMe().sendCmd("ts_watch_end");
		}
	}

	@Override
	public void onDataChange(int type, Object data) {
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Fades in from alpha 0 to 1 on enter and out from 1 to 0 on exit.
		float from = enter ? 0 : 1.0f, to = enter ? 1.0f : 0;
		ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "alpha", from, to);
		anim.setDuration(DEFAULT_ANIMATION_TIME);
		return anim;
	}
}
