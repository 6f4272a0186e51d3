/*
 * Abstract base for a video-on-demand player screen. Static helpers build the launch Intent from a
 * Program, a BaseMediaItem or loose fields, storing values under the EXTRA_ keys declared here for
 * subclasses to read. onCreate installs the subclass layout and then calls initLayout, while
 * onResume and onPause flip the UI manager's paused flag. The UI and setting managers are created
 * lazily through abstract factories, and the station, data and ad managers are returned as null.
 * Public fields hold playback, series, authorization, ad and DVB state shared with subclasses and
 * collaborators.
 */
package com.melsadex.join.topway.homed.vod;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.MarkInfo;
import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespAuthorityInfo;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.pay.data.RespPriceInfo;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BaseActivity;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.manager.ADManager;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;

import java.util.List;
import java.util.Map;

/**
 * Implements IManager so the activity itself serves as the manager hub handed to the UI and
 * setting managers.
 */
public abstract class BasePlayerActivity extends BaseActivity implements IManager, KeyConfigManager.ISceneState {

    protected static final String TAG = BasePlayerActivity.class.getSimpleName();

    public static final String EXTRA_IDX_TYPE = "idx_type";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_SERIES_ID = "seriesId";
    public static final String EXTRA_SERIES_IDX = "seriesIdx";
    public static final String EXTRA_CHANNEL_ID = "chnlid";
    public static final String EXTRA_INITIAL_SEEK = "initSeek";
    public static final String EXTRA_CULUMN_ID = "label_id";
    public static final String EXTRA_CULUMN_NAME = "label_name";
    public static final String EXTRA_ORIGINAL_ID = "original_id";
    public static final String EXTRA_ORIGINAL_CULUMN_ID = "original_label_id";
    public static final String EXTRA_IS_PUSH = "isPush";
    public static final String EXTRA_PLAYLIST = "playlist";
    public static final String EXTRA_PLAY_SECNE = "play_scene";

    public static final String EXTRA_DATA_FROM = "data_from";
    public static final String EXTRA_TEMPLATEKEY = "templatekey";
    public static final String EXTRA_JSON_DATA = "json_data";

    public static final String EXTRA_ONLY_CAN_BACK = "only_can_back";

    public static final String EXTRA_SHOW_DETAILS = "show_details";
    public static final String EXTRA_PROGRAM = "program";
    public static final String EXTRA_FINISH_INTENT = "finish_intent";
    public static final String EXTRA_PAY_UI_SHOW = "pay_ui_show";
    public static final String EXTRA_MANAGER_TYPE = "manager_type";
    public static final String EXTRA_PARAMS = "extra_params";
    public static final String EXTRA_IS_FROM_LIVE = "isFromLiveEpg";

    public static final String EXTRA_MEDIA_FLAG = "media_flag";
    public static final String EXTRA_DRAINAGEMODE = "drainageMode";
    public static final String EXTRA_RECOMMENT_RELATED = "media_related_recomment";
    public static final String EXTRA_VOD_TYPE = "vod_type";

    public boolean isPush;
    public long contentType;

    public String type;
    public String rate;
    public List<String> rateList;
    public List<Item> mInfoItems;
    public List<Program> ads_list;
    public AdListResp adList;

    public boolean isLoadingComplete = false;
    public boolean onErrorExitSkipDetails = false;

    /**
     * Copied from the global config when the instance is constructed, so later changes to
     * BusinessConfig do not reach an activity that already exists.
     */
    public boolean mDetailsPlayVideo = BusinessConfig.sDetailsPlayVideo;

    public boolean hasVideoErrorTips;
    public boolean videoComplete = false;
    public int idxType;

    public boolean showDetails;
    public boolean canOnlyBack;

    public Video vodInfo;
    public String jsonData;
    public String lang;
    public RespSeriesEventList mSeriesEvent;
    public SeriesInfo seriesInfo;
    public Event eventInfo;
    public MarkInfo markInfo;
    public Template.ExtendContent templateConfig;

    public BaseTreeNavMediaDataSource unifiedDS;

    public VideoPlayerListener videoPlayerControl;

    public List<Video> extSeriesVideoList;

    public BaseMedia.StarTimeSequence activeStarTimeSequence;

    public Map<String, BaseMedia.StarTimeSequence> starTimeSequenceMap;

    public RespAuthorityInfo authInfo;
    public RespPriceInfo priceInfo;
    public boolean isAuthSuccess;

    protected UIManager mUIManager;
    protected SettingManager mDataSaveManager;

    /**
     * DVB cable state starts at 0 with no error shown and no message, until subclasses update
     * these fields.
     */
    public int dvbCableState = 0;
    public boolean dvbErrorDisplayed = false;
    public String dvbPlayMsg = null;

    /**
     * Default returned by getManagerType; subclasses may overwrite it, for example from the
     * EXTRA_MANAGER_TYPE value.
     */
    public int managerType = 2;

    /**
     * Starts at zero for each activity instance.
     */
    public int mAutoPlayedCount = 0;

    public boolean mEnableRecommend = true;

    /**
     * Both start overloads only wrap the matching getStartIntent; that intent carries
     * FLAG_ACTIVITY_NEW_TASK, so a non-activity Context can launch it.
     */
    public static void start(Context activity, Program program) {
        activity.startActivity(getStartIntent(activity, program));
    }

    public static void start(Context activity, String cid, String videoType, String name, String seriesid, String index, String channelId, int idxType) {
        activity.startActivity(getStartIntent(activity, cid, videoType, name, seriesid, index, channelId, idxType));
    }

    /**
     * The whole Program is put as one extra. The play-scene extra is added only when collect V2 is
     * enabled and playPa is non-zero, so a receiver must handle its absence.
     */
    public static Intent getStartIntent(Context activity, Program program) {
        Intent intent = EntryRouter.getVodPlayer();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PROGRAM, program);

        if (BusinessConfig.sEnableCollectV2 && AppICHelper.me.playPa != 0) {
            intent.putExtra(BasePlayerActivity.EXTRA_PLAY_SECNE, AppICHelper.me.playPa);
        }
        return intent;
    }

    /**
     * item.type is turned into a string by concatenation, so a type of 1 becomes "1". The series
     * index is passed as null, so no episode position is requested.
     */
    public static Intent getStartIntent(Context activity, BaseMediaItem item) {
        return getStartIntent(activity, item.id, "" + item.type, item.name, item.seriesId, null, item.channelId, item.idxType);
    }

    /**
     * The id, name, type, series index, channel id and idxType are always put, even when null. The
     * series id is put only when it is non-null and not "0", so a receiver sees a null series id
     * for a single item.
     */
    public static Intent getStartIntent(Context activity, String cid, String videoType, String name, String seriesid, String index, String channelId, int idxType) {
        Log.d(TAG, "id = " + cid + ", type=" + videoType + ", seriesId=" + seriesid + "," + "name=" + name + "," + "seriesId="
                + seriesid + "," + "seriesIdx=" + index + ",channelId=" + channelId);
        Intent intent = EntryRouter.getVodPlayer();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BasePlayerActivity.EXTRA_ID, cid);
        intent.putExtra(BasePlayerActivity.EXTRA_NAME, name);
        intent.putExtra(BasePlayerActivity.EXTRA_TYPE, videoType);
        // a series id of "0" means the item is not part of a series
        if (seriesid != null && !"0".equals(seriesid)) {
            intent.putExtra(BasePlayerActivity.EXTRA_SERIES_ID, seriesid);
        }
        intent.putExtra(BasePlayerActivity.EXTRA_SERIES_IDX, index);
        intent.putExtra(BasePlayerActivity.EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(BasePlayerActivity.EXTRA_IDX_TYPE, idxType);
        if (BusinessConfig.sEnableCollectV2 && AppICHelper.me.playPa != 0) {
            intent.putExtra(BasePlayerActivity.EXTRA_PLAY_SECNE,
                    AppICHelper.me.playPa);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initLayout runs, so that the subclass can look up its
        // views.
        setContentView(bindLayout());
        initLayout();
    }

    @Override
    protected void onResume() {
        // getUIManager creates the manager on first use and throws if the subclass factory returns
        // null. The flag is cleared before the superclass resume runs.
        getUIManager().setPaused(false);
        super.onResume();
        LogHelper.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        // The paused flag is set before the superclass pause, mirroring onResume.
        getUIManager().setPaused(true);
        super.onPause();
        LogHelper.i(TAG, "onPause");
    }

    public abstract int bindLayout();

    protected abstract void getExtraData();

    public abstract void initLayout();

    public abstract void changeToEpisode(int index);

    public abstract boolean preOrNextEpisode(boolean pre);

    public abstract void resetPlayData(Intent intent);

    protected abstract UIManager createUIManager();

    protected abstract SettingManager createSettingManager();

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public StationManager getStationManager() {
        return null;
    }

    @Override
    public DataSourceManager getDataManager() {
        return null;
    }

    @Override
    public ADManager getADManager() {
        return null;
    }

    /**
     * Synchronized lazy creation, so concurrent callers get a single instance. If createUIManager
     * returns null, nothing is cached, and every call retries the factory and then throws
     * IllegalStateException.
     */
    @Override
    public synchronized UIManager getUIManager() {
        if (mUIManager == null) {
            mUIManager = this.createUIManager();
        }
        if (mUIManager == null) {
            throw new IllegalStateException(String.format("%s is not inited", "VodUIManager"));
        }
        return mUIManager;
    }

    /**
     * Works the same way as getUIManager, but uses createSettingManager and names SettingManager
     * in the exception message.
     */
    @Override
    public synchronized SettingManager getSettingManager() {
        if (mDataSaveManager == null) {
            mDataSaveManager = this.createSettingManager();
        }
        if (mDataSaveManager == null) {
            throw new IllegalStateException(String.format("%s is not inited", SettingManager.class.getSimpleName()));
        }
        return mDataSaveManager;
    }

    @Override
    public int getManagerType() {
        return managerType;
    }

    /**
     * Goes through onBackPressed rather than finish, so any back-key handling in subclasses also
     * runs on this exit path.
     */
    public void activityFinish() {
        onBackPressed();
    }

    /**
     * Only stores the reference. It does not check that the sequence is one of the values in
     * starTimeSequenceMap.
     */
    public void setActiveStarTimeSequence(BaseMedia.StarTimeSequence sequence) {
        this.activeStarTimeSequence = sequence;
    }

    /**
     * Default hooks: no BTV icon, and rate change and scale replay do nothing. Subclasses override
     * them when they support these features.
     */
    public boolean showBtvIcon() {
        return false;
    }

    public void setRate(String rate) {

    }

    public void changeScaleRePlay(){

    }

}
