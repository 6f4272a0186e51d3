/*
 * Plays the video portal full screen, with a media-name label, a centred pause label and a
 * fragment container layered on top. DataProviderHomed is attached as the data source, and
 * handleIntent copies the entry extras into it. The provider reports back through
 * IDataProviderCallback: onActiveMediaUrl starts or stops playback, and each message is handled
 * here and then forwarded to the visible fragments. playState is shared with the fragments through
 * getPlayState and setPlayState, which drives the surface and reports every change to the
 * provider.
 */
package com.melsadex.join.homed.stb.videoportal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.fragment.FragmentHelper;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientHolderActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.manager.ADManager;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseSettingManagerImpl;
import com.melsadex.join.ui.ext.R;

/**
 * Client "video_portal": full-screen playback of the video portal with its navigation, bottom
 * menu and recommendation fragments on top. DataProviderHomed (fragment "_data_") holds the tree
 * and media lists; this activity plays its active item and routes its messages to the fragments.
 * Extras: label, label_position, label_child, program_id, content_type, channel_num, style.
 */
public class VideoPortalActivity extends ClientHolderActivity implements DataProviderFragment.IDataProviderCallback, IManager {
    static final String TAG = VideoPortalActivity.class.getSimpleName();

    /**
     * Set in onCreate; fragments reach it through their holder to open items and read the active
     * item.
     */
    public DataProviderFragment dataProvider;
    public VideoSurface videoSurface;
    /**
     * A fetcher owned by this activity, used by RecommendFragment for its posters.
     */
    public ImageFetcher imageFetcher;
    /**
     * Uid of the navigation fragment: NewNaviFragment in the new UI, NaviFragment otherwise.
     */
    public String navId;
    /**
     * Layout style from the "style" extra; 2 is the strict layout, where up/down switch items.
     */
    public int mStyle;
    /**
     * Set through setActiveStarTimeSequence and cleared whenever a new url arrives.
     */
    public BaseMedia.StarTimeSequence activeStarTimeSequence;

    /**
     * 0 stopped, 1 playing, 2 paused, 3 fast forward, 4 rewind.
     */
    int playState;
    TextView mediaName;
    TextView stateView;
    SettingManager settingManager;

    /**
     * Posted by reFreshActiveMediaName five seconds after a name is shown; it is removed before
     * each new post, so only the latest timer runs.
     */
    final Runnable hideMediaName = new Runnable() {
        @Override
        public void run() {
            mediaName.setVisibility(View.GONE);
        }
    };

    @Override
    protected FragmentHelper createFragmentHelper() {
        // Fragments go into the container that onCreate creates with the id content.
        return new FragmentHelper(this, R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Child order sets drawing order: the surface at the bottom, then the two labels, then the
        // fragment container on top.
        FrameLayout root = new FrameLayout(this);
        videoSurface = new VideoSurface(this);
        root.addView(videoSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mediaName = createLabel(this, 32);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = lp.topMargin = SysUtils.dp2px(60);
        root.addView(mediaName, lp);
        stateView = createLabel(this, 40);
        root.addView(stateView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        imageFetcher = SharedImageFetcher.getNewFetcher(this, 3);
        // Prepared goes through setPlayState(1), so the surface starts if idle and the provider
        // hears of the change.
        videoSurface.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                setPlayState(1);
            }
        });
        videoSurface.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // The surface duration is in ms; the completion handler receives whole seconds.
                notifyOnCompletion(videoSurface.getDuration() / 1000);
            }
        });
        videoSurface.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // The state is written directly, so the provider's onPlayStateChange is not called
                // for errors.
                playState = 0;
                showMessage(dataProvider.getPlayErrorMsg(what, extra), null);
                return true;
            }
        });

        // navId records which navigation fragment MSG_DS_READY shows; the bottom menu exists only
        // in the new UI.
        if (BusinessConfig.sAppUINewPerform) {
            navId = NewNaviFragment.class.getSimpleName();
            getFragmentHelper().register(new NewNaviFragment());
            getFragmentHelper().register(new NewBottomMenuFragment());
        } else {
            navId = NaviFragment.class.getSimpleName();
            getFragmentHelper().register(new NaviFragment());
        }
        getFragmentHelper().register(new RecommendFragment());

        // The callback and the data source manager are set here, before onPostCreate runs
        // handleIntent, which relies on both.
        dataProvider = DataProviderFragment.attach(this, DataProviderHomed.class);
        dataProvider.dataProviderCallback = this;
        dataProvider.mDataSourceManager = getDataManager();
    }

    /**
     * The data provider has its activity by now, so it can take the entry's tree.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    static TextView createLabel(Context context, int sizeDp) {
        TextView tv = new TextView(context);
        // White text with a black shadow, so the label stays readable over bright or dark video.
        tv.setTextColor(0xffffffff);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        tv.setShadowLayer(2, 1, 1, 0xff000000);
        tv.setVisibility(View.GONE);
        return tv;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest entry.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Copies the entry extras into the data provider and (re)builds its tree from the current
     * column tree.
     */
    void handleIntent(Intent intent) {
        // The style and extras are copied before the provider's own handleIntent runs, so it sees
        // this entry's values.
        mStyle = intent.getIntExtra("style", 0);
        dataProvider.naviStyle = mStyle;
        dataProvider.labelId = stringExtra(intent, "label");
        dataProvider.label_position = stringExtra(intent, "label_position");
        dataProvider.labelId_2 = stringExtra(intent, "label_child");
        dataProvider.programId = stringExtra(intent, "program_id");
        dataProvider.contentType = stringExtra(intent, "content_type");
        // 0 when the extra is absent.
        dataProvider.channel_num = intent.getIntExtra("channel_num", 0);
        Log.d(TAG, "handleIntent label=" + dataProvider.labelId + ", position=" + dataProvider.label_position
                + ", style=" + mStyle);
        dataProvider.handleIntent(this, intent);
        // The tree is rebuilt only when the app's column tree root exists.
        if (StbApp.root != null && dataProvider instanceof DataProviderHomed) {
            ((DataProviderHomed) dataProvider).onProgramType(StbApp.root);
        }
    }

    /**
     * The extras arrive as strings or numbers depending on the caller; "-1" and empty mean unset.
     */
    static String stringExtra(Intent intent, String key) {
        // Bundle.get accepts any stored type; for example, an int extra of 5 gives "5", while an
        // int of -1 or an empty string gives null.
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value);
        return TextUtils.isEmpty(s) || "-1".equals(s) ? null : s;
    }

    @Override
    public boolean afterFragmentOnKeyDown(int keyCode, KeyEvent event) {
        // Keys reach the provider only after the fragments have declined them; the result is false
        // while there is no provider.
        return dataProvider != null && dataProvider.afterFragmentOnKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any paused state resumes here, whether onPause or the user paused it.
        if (playState == 2) {
            setPlayState(1);
        }
    }

    @Override
    protected void onPause() {
        // Only actual playback is paused, so a stopped or seeking state is not overwritten with 2.
        if (videoSurface.isPlaying()) {
            setPlayState(2);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Playback stops and the hide timer is dropped before the activity goes away; the setting
        // manager is released only if it was ever created.
        videoSurface.stopPlayback();
        mediaName.removeCallbacks(hideMediaName);
        if (settingManager != null) {
            settingManager.destroyData();
        }
        super.onDestroy();
    }

    // IDataProviderCallback

    @Override
    public void onDataMessage(int what, Object... args) {
        Log.d(TAG, "onDataMessage " + what);
        switch (what) {
            case MSG_DS_READY:
                // When the tree is ready, the active item's name is shown first and then the
                // navigation fragment.
                if (dataProvider.activeMediaItem != null) {
                    reFreshActiveMediaName();
                }
                showFragment(navId);
                break;
            case MSG_OPEN_RECOMMEND_UI:
                // args[0], if given, becomes the fragment's data, and its BaseItem type selects
                // the recommendation list.
                getFragmentHelper().showFragment(RecommendFragment.class.getSimpleName(), args.length > 0 ? args[0] : null, true);
                break;
            case MSG_OPEN_PAY_UI:
                openPay(dataProvider.activeMediaItem);
                break;
            case MSG_ON_ACTIVE_MEDIA_CHANGE:
                reFreshActiveMediaName();
                break;
            case MSG_ON_PLAY_ERROR:
                if (args.length > 0 && args[0] != null) {
                    showMessage(String.valueOf(args[0]), null);
                }
                // Playback stops even when the error carries no message.
                videoSurface.stopPlayback();
                setPlayState(0);
                break;
            default:
                break;
        }
        // After the activity's own handling, fragments that implement the callback get the message
        // itself. Other visible fragments are redrawn, except on MSG_DS_READY.
        for (BaseFragment<?> f : getFragmentHelper().getVisibleFragments()) {
            if (f instanceof DataProviderFragment.IDataProviderCallback) {
                ((DataProviderFragment.IDataProviderCallback) f).onDataMessage(what, args);
            } else if (what != MSG_DS_READY) {
                f.updateDisplay();
            }
        }
    }

    @Override
    public void onMediaListUpdate() {
        // Same dispatch as for messages, but every visible fragment that does not implement the
        // callback is redrawn.
        for (BaseFragment<?> f : getFragmentHelper().getVisibleFragments()) {
            if (f instanceof DataProviderFragment.IDataProviderCallback) {
                ((DataProviderFragment.IDataProviderCallback) f).onMediaListUpdate();
            } else {
                f.updateDisplay();
            }
        }
    }

    @Override
    public void onTreeListUpdate() {
        for (BaseFragment<?> f : getFragmentHelper().getVisibleFragments()) {
            if (f instanceof DataProviderFragment.IDataProviderCallback) {
                ((DataProviderFragment.IDataProviderCallback) f).onTreeListUpdate();
            } else {
                f.updateDisplay();
            }
        }
    }

    /**
     * Plays the url of the active item; an empty url stops playback.
     */
    @Override
    public void onActiveMediaUrl(String url, Object... args) {
        Log.d(TAG, "onActiveMediaUrl " + url);
        // Cleared on every url, so a sequence belonging to the previous item is not carried over.
        activeStarTimeSequence = null;
        if (TextUtils.isEmpty(url)) {
            videoSurface.stopPlayback();
            setPlayState(0);
            return;
        }
        videoSurface.setVideoURI(Uri.parse(url));
        videoSurface.start();
        // Set directly, so the provider is not told here; onPrepared later calls setPlayState(1),
        // which does tell it.
        playState = 1;
        reFreshPlayState();
    }

    // playback state used by the fragments

    public int getPlayState() {
        return playState;
    }

    /**
     * 1 resumes and 2 pauses the surface; 3 and 4 (seeking) and 0 only record the state.
     */
    public void setPlayState(int state) {
        // Start and pause run only when they change the surface, so playback is never restarted or
        // paused twice.
        if (state == 1 && !videoSurface.isPlaying()) {
            videoSurface.start();
        } else if (state == 2 && videoSurface.isPlaying()) {
            videoSurface.pause();
        }
        playState = state;
        // The provider is told about every state, including 0, 3 and 4, which do not touch the
        // surface.
        dataProvider.onPlayStateChange(state);
        reFreshPlayState();
    }

    public void pause() {
        // Toggles between paused and playing; for example, from 3 (fast forward) it pauses, and
        // from 2 it resumes.
        setPlayState(playState == 2 ? 1 : 2);
    }

    public void reFreshPlayState() {
        // The label appears only while paused and is hidden in every other state.
        stateView.setText(playState == 2 ? "暂停" : null);
        stateView.setVisibility(playState == 2 ? View.VISIBLE : View.GONE);
    }

    public void reFreshPlayVolume(boolean up) {
        SettingManager sm = getSettingManager();
        // Shows either the mute notice or the current and maximum volume for 1.5 seconds.
        Messager.show(sm.getMute() ? "静音" : "音量 " + sm.getCurrentVoluome() + "/" + sm.getMaxVoluome(), 1500);
    }

    public void setPlayRate(float rate) {
        videoSurface.setPlaySpeed(rate);
    }

    /**
     * Scale index as in the live player: 0 full, 1 original, 2 4:3 (configurable), 3 16:9.
     */
    public void setProgramFlag(int scaleIndex) {
        switch (scaleIndex) {
            case 0:
                videoSurface.setScaleType(3);
                break;
            case 1:
                videoSurface.setScaleType(0);
                break;
            case 2:
                // Index 2 uses the surface scale type from the option live.scale_4_3, which
                // defaults to 2; indexes outside 0 to 3 leave the scale unchanged.
                videoSurface.setScaleType(BusinessConfig.getExtIntOption("live.scale_4_3", 2));
                break;
            case 3:
                videoSurface.setScaleType(1);
                break;
            default:
                break;
        }
    }

    public void setActiveStarTimeSequence(BaseMedia.StarTimeSequence sequence) {
        activeStarTimeSequence = sequence;
    }

    /**
     * Playback of the active item ended: the data provider picks what follows (-1 nothing, else
     * the next item), and the state drops to stopped otherwise.
     */
    public void notifyOnCompletion(long durationSeconds) {
        Log.d(TAG, "notifyOnCompletion duration=" + durationSeconds);
        // changeMediaItem(1, false) is tried only when onPlayComplete returns a negative value,
        // and the state drops to 0 only when that call also returns false. A non-negative result
        // leaves the state as it was.
        if (dataProvider.onPlayComplete() < 0 && !dataProvider.changeMediaItem(1, false)) {
            setPlayState(0);
        }
    }

    public void showMessage(String msg, String title) {
        // Without a title, a plain three-second message is shown; with a title, the titled form is
        // used.
        if (TextUtils.isEmpty(title)) {
            Messager.show(msg, 3000);
        } else {
            Messager.show(title, msg, 2, 3000);
        }
    }

    public void reFreshActiveMediaName() {
        BaseMediaItem item = dataProvider.activeMediaItem;
        // The old timer is removed first, so it cannot hide the new name early.
        mediaName.removeCallbacks(hideMediaName);
        if (item == null || TextUtils.isEmpty(item.name)) {
            mediaName.setVisibility(View.GONE);
            return;
        }
        mediaName.setText(item.name);
        mediaName.setVisibility(View.VISIBLE);
        mediaName.postDelayed(hideMediaName, 5000);
    }

    public void hideActiveMediaName() {
        mediaName.removeCallbacks(hideMediaName);
        mediaName.setVisibility(View.GONE);
    }

    /**
     * Unpurchased items go to the ordering page; EntryRouter.openPay keeps the child-lock check.
     */
    public void openPay(BaseItem item) {
        if (item == null) {
            return;
        }
        // The item type is passed as its decimal string.
        EntryRouter.openPay(this, item.id, String.valueOf(item.type), item.name);
    }

    // IManager

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public StationManager getStationManager() {
        // This activity supplies no station manager, AD manager or UI manager; all three getters
        // return null.
        return null;
    }

    @Override
    public ADManager getADManager() {
        return null;
    }

    @Override
    public DataSourceManager getDataManager() {
        return LiveApp.getInstance().dataSourceManager;
    }

    @Override
    public UIManager getUIManager() {
        return null;
    }

    @Override
    public synchronized SettingManager getSettingManager() {
        // Created lazily on first use, under the method's lock; a change of mute state refreshes
        // the state label.
        if (settingManager == null) {
            settingManager = new BaseSettingManagerImpl(this, new SettingManager.CallBack() {
                @Override
                public void onMuteStateChange(boolean isMute) {
                    reFreshPlayState();
                }
            });
        }
        return settingManager;
    }

    @Override
    public int getManagerType() {
        // Identifies this manager as the VOD type.
        return TYPE_VOD;
    }
}
