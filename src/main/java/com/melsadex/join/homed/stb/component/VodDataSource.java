package com.melsadex.join.homed.stb.component;

import android.content.Context;
import android.util.Log;

import com.melsadex.join.homed.stb.component.ds.AuthResponse;
import com.melsadex.join.homed.stb.component.ds.Container;
import com.melsadex.join.homed.stb.component.ds.LocalAction;
import com.melsadex.join.homed.stb.component.ds.Page;
import com.melsadex.join.homed.stb.component.ds.VideoItem;
import com.melsadex.join.homed.stb.component.ds.VodPage;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.util.Map;

/**
 * The player's data for a server-described programme page (extra "ds_cls" naming this class and
 * "url" the page): the page's item plays, its details, info bar and recommendation UIs are the
 * component fragments, and the page's actions reach this source as the func target "player".
 * Callback codes as the player's loading helper reads them: 1 info ready, 4 play url ready,
 * 5 error.
 */
public class VodDataSource extends BaseTreeNavMediaDataSource implements LocalIntentUtils.IntentFuncContext {
    static final String TAG = VodDataSource.class.getSimpleName();

    final VideoPlayerActivity activity;
    final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    public VodPage vodPage;
    public VideoItem[] playList;
    String playUrl;

    public VodDataSource(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void initData() {
        UIManager ui = activity.getUIManager();
        setFragment(ui, UIManager.ID_UI_VOD_DETAILS, VodDetailsFragment.class);
        setFragment(ui, UIManager.ID_UI_VOD_SHIFT, VodInfoFragment.class);
        setFragment(ui, UIManager.ID_UI_VOD_RECOMMEND, VodRecommendFragment.class);
        LocalAction source = new LocalAction();
        source.url = activity.getIntent().getStringExtra("url");
        DataHelper.callDS(sHelper, activity, source, VodPage.class, new ServiceHelper.ResponseHandlerT<VodPage>() {
            @Override
            public void onResponse(boolean success, VodPage page) {
                if (!success || page.item == null) {
                    Log.w(TAG, "no page from " + source.url);
                    notifyCallbacks(5);
                    return;
                }
                vodPage = page;
                playList = page.series == null ? null : page.series.toArray(new VideoItem[0]);
                setActiveItem(page.item);
                notifyCallbacks(1);
                loadActiveMediaItemPlayUrl();
            }
        });
    }

    static void setFragment(UIManager ui, int uid, Class<?> cls) {
        BaseUIManagerImpl.UIConfig config = ui.getConfigUI(uid);
        if (config != null) {
            config.setC(cls);
        }
    }

    void showItem(VideoItem item) {
        setActiveItem(item);
        loadActiveMediaItemPlayUrl();
    }

    void setActiveItem(VideoItem item) {
        vodPage.item = item;
        BaseMediaItem media = new BaseMediaItem();
        media.id = item.id;
        media.videoId = item.id;
        media.name = item.name;
        media.type = item.type;
        media.url = item.url;
        media.series_idx = item.series_idx;
        mActiveMediaItem = media;
        mCurrentMediaList.clear();
        mCurrentMediaList.add(media);
    }

    /**
     * The url comes from the item's auth_source when it has one, else it is the item's own.
     */
    @Override
    public void loadActiveMediaItemPlayUrl() {
        final VideoItem item = vodPage.item;
        if (item.auth_source == null) {
            playUrl = item.url;
            notifyCallbacks(4);
            return;
        }
        DataHelper.callDS(sHelper, activity, item.auth_source, AuthResponse.class, new ServiceHelper.ResponseHandlerT<AuthResponse>() {
            @Override
            public void onResponse(boolean success, AuthResponse result) {
                if (item != vodPage.item) {
                    return;
                }
                playUrl = success ? result.url : null;
                notifyCallbacks(success ? 4 : 5);
            }
        });
    }

    @Override
    public String getMediaItemPlayUrl(BaseMediaItem item, String id, String rate) {
        return item == mActiveMediaItem ? playUrl : super.getMediaItemPlayUrl(item, id, rate);
    }

    @Override
    public boolean openItem(Context ctx, BaseMediaItem item) {
        for (int i = 0; playList != null && i < playList.length; i++) {
            if (playList[i].id.equals(item.id)) {
                showItem(playList[i]);
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the episode at that offset of the play list.
     */
    public void switchSeries(int seriesOffset) {
        for (int i = 0; playList != null && i < playList.length; i++) {
            if (playList[i].series_offset == seriesOffset) {
                showItem(playList[i]);
                return;
            }
        }
    }

    /**
     * player.next: the next episode, if there is one.
     */
    public void next() {
        if (vodPage != null) {
            switchSeries(vodPage.item.series_offset + 1);
        }
    }

    /**
     * Full screen leaves the details page for the plain video; back from it returns to the
     * details.
     */
    public void toFullScreen(boolean fullScreen) {
        if (fullScreen) {
            activity.getUIManager().hideUI(UIManager.ID_UI_VOD_DETAILS);
        } else {
            activity.getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
        }
    }

    /**
     * player.fullscreen
     */
    public void fullscreen() {
        toFullScreen(true);
    }

    /**
     * player.more: the whole details of the programme.
     */
    public void more() {
        showPage(vodPage);
    }

    /**
     * player.openPage(url): a page (e.g. of a person) over the player.
     */
    public void openPage(String url) {
        LocalAction source = new LocalAction();
        source.url = url;
        DataHelper.callDS(sHelper, activity, source, Container.class, new ServiceHelper.ResponseHandlerT<Container>() {
            @Override
            public void onResponse(boolean success, Container page) {
                if (page instanceof Page) {
                    showPage((Page) page);
                }
            }
        });
    }

    void showPage(Page page) {
        if (page != null) {
            activity.getUIManager().showUI(UIManager.ID_UI_VOD_RECOMMEND, page);
        }
    }

    @Override
    public void addFuncContext(Map<String, Object> extTargets) {
        extTargets.put("player", this);
    }
}
