/*
 * Shows a mosaic channel: one video stream of a page that combines several channels, with a grid
 * of transparent, focusable cells laid over it. The intent's channel id, or else the first entry
 * of a fetched channel list, leads to a channel-info request. The first page of that channel then
 * sets the grid's position, its size in cells and its adapter, and starts playback. Focusing a
 * cell switches the audio track to that cell's channel, clicking opens the channel's live view,
 * and moving up or down past the grid turns the page. Any data or playback error shows a message
 * and closes the activity.
 */
package com.melsadex.join.homed.stb.mosaic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.SelectorFrameLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.MosaicChannel;
import com.melsadex.join.homed.lib.data.media.RespMosaicChannelInfo;
import com.melsadex.join.homed.lib.data.media.RespMosaicChannelList;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.ext.R;

import java.util.List;

public class MosaicChannelActivity extends ClientActivity {
    static final String TAG = MosaicChannel.class.getSimpleName();
    static final String EXTRA_CHNL_ID = "chnl_id";
    /**
     * One helper serves both the list and the info requests; each call sets its root URL and
     * serializer first.
     */
    ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
    SelectorFrameLayout bg;
    WeightGridLayout grid;
    VideoSurface videoSurface;
    String chnl_id;

    RespMosaicChannelList channelList;
    RespMosaicChannelInfo channelInfo;
    /**
     * Page being shown; onResume, changePage and the audio fallback all read it.
     */
    RespMosaicChannelInfo.MosaicPage currentPage;
    /**
     * Last focused cell, kept so onPrepared can apply its audio when focus arrived before playback
     * started.
     */
    RespMosaicChannelInfo.LogicCell activeCell;
    String errorData = "数据异常";
    String errorPlay = "播放异常";
    /**
     * Grid size in cells; parseMosaicStyle resets it to 6 by 4 for each page before reading the
     * style.
     */
    int xSize = 6;
    int ySize = 4;
    /**
     * Cell gaps in pixels, set by setGridLayout and read by the adapter.
     */
    int xSpace;
    int ySpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mosaic_activity);

        grid = (WeightGridLayout) findViewById(R.id.grid);
        videoSurface = (VideoSurface) findViewById(R.id.video);
        // A playback error closes the activity just like a data error.
        videoSurface.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer engine, int errno, int arg2) {
                onDataError(errorPlay);
                return true;
            }
        });
        videoSurface.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());
        videoSurface.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (activeCell != null) {
                    setAudioTrackFor(activeCell);
                }
            }
        });
        if (HomedDataManager.isCtcPlayer()) {
            videoSurface.setVideoBoundsOffset(new Rect(1, 1, -1, -1));
        }
        if (HomedDataManager.isDvbPlayer()) {
            videoSurface.setVodServer("native", 0);
        }

        bg = (SelectorFrameLayout) findViewById(R.id.wrap);

        // The theme's focus drawable wins; the built-in rectangle is used only when the theme
        // gives none.
        Drawable focus = ThemeManager.mainTheme.getFocusDrawable("main");
        if (focus == null)
            focus = getResources().getDrawable(R.drawable.portal_focus_rect);
        bg.setSelector(focus);
        ThemeManager.mainTheme.setBackground(bg, null);

        handleIntent(getIntent());
    }


    /**
     * Clears its own area to fully transparent, so the video behind shows through each cell and
     * only the parent's focus selector is drawn on top.
     */
    class PunchView extends View {

        public PunchView(Context context) {
            super(context);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Maps each logic cell to a grid tile, taking its width and height in grid units from the
     * cell's mosaic_idx slots.
     */
    class CellAdapter extends WeightGridLayout.WeightGridAdapter implements View.OnFocusChangeListener, View.OnClickListener,
            WeightGridLayout.OnUnhandledFocusDirectionListener {

        List<RespMosaicChannelInfo.LogicCell> items;

        public CellAdapter(List<RespMosaicChannelInfo.LogicCell> items) {
            this.items = items;
        }
        @Override
        public int getChildXSize(int position) {
            // Counts leading slots less than xSize past the first one. For example, with xSize 6
            // and mosaic_idx {7,8,13,14}: 7 and 8 count, 13−7=6 stops the loop, so the width is 2.
            RespMosaicChannelInfo.LogicCell data = getItem(position);
            if (data.mosaic_idx.length > 1) {
                int idx = 0;
                int a = data.mosaic_idx[0];
                for (int b : data.mosaic_idx) {
                    if (b - a < xSize) idx++;
                    else break;
                }
                return idx;
            }
            return 1;
        }

        @Override
        public int getChildYSize(int position) {
            RespMosaicChannelInfo.LogicCell data = getItem(position);
            if (data.mosaic_idx.length > 1) {
                // Height is the slot count divided by the width; for {7,8,13,14} that is 4/2 = 2.
                return data.mosaic_idx.length / getChildXSize(position);
            }
            return 1;
        }
        @Override
        public int getXSize() {
            return xSize;
        }

        @Override
        public int getYSize() {
            return ySize;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RespMosaicChannelInfo.LogicCell getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getXSpace() {
            return xSpace;
        }

        @Override
        public int getYSpace() {
            return ySpace;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Views may be reused for another cell, so the tag and listeners are set again on
            // every call.
            if (convertView == null) {
                convertView = new PunchView(parent.getContext());
                convertView.setFocusable(true);
            }
            RespMosaicChannelInfo.LogicCell data = getItem(position);
            convertView.setTag(data);
            convertView.setOnFocusChangeListener(this);
            convertView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                RespMosaicChannelInfo.LogicCell data = (RespMosaicChannelInfo.LogicCell) v.getTag();
                Log.d(TAG, "onFocusChange active channel id= " + data.chnl_id + ", audio pid=" + data.audio_pid);

                activeCell = data;
                // Audio switches at once only if the stream is playing; otherwise onPrepared
                // applies activeCell.
                if (videoSurface.isPlaying()) {
                    setAudioTrackFor(data);

                }
            }
        }

        @Override
        public void onClick(View v) {
            RespMosaicChannelInfo.LogicCell data = (RespMosaicChannelInfo.LogicCell) v.getTag();
            HomedDataManager.startLiveActivityByChannelId(MosaicChannelActivity.this, String.valueOf(data.chnl_id));
        }

        @Override
        public boolean onUnhandledDirection(int direction) {
            if (direction == View.FOCUS_DOWN) {
                // Moving down past the grid goes to the next page and moving up goes to the
                // previous one; changePage ignores moves beyond the first or last page.
                changePage(1);
            } else if (direction == View.FOCUS_UP) {
                changePage(-1);
            }
            return false;
        }
    }

    /**
     * Set in onPause, which stops playback, so onResume restarts the stream only after a real
     * pause; the first resume after onCreate skips it because showMosaicPage starts playback.
     */
    private boolean paused = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        videoSurface.stopPlayback();
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused && currentPage != null) {
            // Playback restarts 100 ms after resume, with the URL rebuilt from currentPage.
            videoSurface.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoSurface.setVideoURI(Uri.parse(HomedDataManager.buildLivePlayUrl(currentPage.demand_url, String.valueOf(currentPage.page_id),
                            "DUMMYTOKENMOSAIC")));
                    videoSurface.start();
                }
            }, 100);
        }
        paused = false;
    }

    private void handleIntent(Intent intent) {
        chnl_id = intent.getStringExtra(EXTRA_CHNL_ID);
        // With no channel id, the channel list is fetched and its first entry is used.
        if (TextUtils.isEmpty(chnl_id)) {
            getMosaicChannelList();
        } else {
            getMosaicChannelInfo(chnl_id);
        }
    }

    void getMosaicChannelList() {
        serviceHelper.setRootUrl(HomedAPI.MEDIA_MOSAICCHANNEL_GET_LIST);
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = HomedDataManager.getRequestParams();
        // Asks for the first page of up to 20 channels, though only the first channel is shown.
        params.put("pageidx", "1");
        params.put("pagenum", "20");

        serviceHelper.callServiceAsync(this, params, RespMosaicChannelList.class, new ServiceHelper.ResponseHandlerT<RespMosaicChannelList>() {
                    @Override
                    public void onResponse(boolean success, RespMosaicChannelList result) {
                        // The success flag is not consulted; a null result or one failing
                        // isSuccess closes the activity.
                        if (result == null || !result.isSuccess()) {
                            onDataError(errorData);
                        } else {
                            channelList = result;
                            if (channelList.list != null && channelList.list.size() > 0) {
                                String id = String.valueOf(result.list.get(0).chnl_id);

                                getMosaicChannelInfo(id);

                            } else {
                                onDataError(errorData);
                            }

                        }
                    }
                }
        );

    }

    private void getMosaicChannelInfo(String chnlId) {
        // Keeps chnl_id in step with the channel actually requested, including the one picked from
        // the list.
        chnl_id = chnlId;
        serviceHelper.setRootUrl(HomedAPI.MEDIA_MOSAICCHANNEL_GET_INFO);
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("chnlid", chnlId);
        serviceHelper.callServiceAsync(this, params, RespMosaicChannelInfo.class,
                new ServiceHelper.ResponseHandlerT<RespMosaicChannelInfo>() {
                    @Override
                    public void onResponse(boolean success, RespMosaicChannelInfo result) {
                        if (result == null || !result. isSuccess()) {
                            onDataError(errorData);
                        } else {
                            showMosaicChannel(result);
                        }
                    }
                }
        );
    }

    private void showMosaicChannel(RespMosaicChannelInfo result) {
        channelInfo = result;
        // A channel with no pages is treated as a data error.
        if (channelInfo.page_list != null && channelInfo.page_list.size() > 0) {
            showMosaicPage(channelInfo.page_list.get(0));
        } else {
            onDataError(errorData);
        }
    }

    private void showMosaicPage(RespMosaicChannelInfo.MosaicPage mosaicPage) {
        currentPage = mosaicPage;
        // Layout and style run before setAdapter because the new adapter reads xSpace, ySpace,
        // xSize and ySize.
        setGridLayout(currentPage.location);
        parseMosaicStyle(currentPage.mosaic_style);
        grid.setAdapter(new CellAdapter(currentPage.logic_cell_list));
        grid.requestFocus();
        videoSurface.setVideoURI(Uri.parse(HomedDataManager.buildLivePlayUrl(currentPage.demand_url, String.valueOf(currentPage.page_id),
                "DUMMYTOKENMOSAIC")));
        videoSurface.start();
    }

    /**
     * Needs at least four dash-separated parts and takes the second and third as columns and rows:
     * "6-6-4-5" gives 6 by 4. Fewer parts leave the defaults. A null style or a number that fails
     * to parse is caught, though xSize may already be changed when only the row value fails.
     */
    private void parseMosaicStyle(String mosaic_style) {

        //eg mosaic 6-6-4-5
        xSize = 6;
        ySize = 4;
        try {
            String[] secs = mosaic_style.split("-");
            if (secs.length > 3) {
                xSize = Integer.parseInt(secs[1]);
                ySize = Integer.parseInt(secs[2]);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    // scales the server's layout from its screen width to the display width
    private void setGridLayout(RespMosaicChannelInfo.Location location) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) grid.getLayoutParams();
        // For example, a 1280-wide server layout on a 1920-wide display gives a scale of 1.5, so x
        // = 100 becomes a 150-pixel margin.
        float scale = (float) getResources().getDisplayMetrics().widthPixels / location.screenWidth;
        lp.leftMargin = convertSize(location.x, scale);
        lp.topMargin = convertSize(location.y, scale);
        lp.width = convertSize(location.width, scale);
        lp.height = convertSize(location.height, scale);
        xSpace = convertSize(location.horizontalSpace, scale);
        ySpace = convertSize(location.verticalSpace, scale);
        // Gaps are never smaller than 10 dp, however small the scaled value.
        xSpace = Math.max(xSpace, SysUtils.dp2px(10));
        ySpace = Math.max(ySpace, SysUtils.dp2px(10));
    }

    int convertSize(int value, float scale) {
        // Rounds to the nearest pixel for non-negative values: 101 × 1.5 = 151.5, plus 0.5 gives
        // 152. Negative values are truncated toward zero.
        return (int) (value * scale + 0.5f);
    }


    private void onDataError(String msg) {
        Log.d(TAG, "onDataError");
        // The message stays for 3000 ms while the activity finishes.
        Messager.show(msg, 3000);
        finish();

    }

    @Override
    protected void onDestroy() {
        serviceHelper.clearCallbackHandler();
        super.onDestroy();
    }


    /**
     * First picks the track whose pid equals the cell's audio_pid. Failing that, it uses the
     * cell's position in the page list to choose among tracks with a positive pid. For example,
     * with tracks [0, 101, 102] and the cell at position 1, pid 0 is skipped, 101 uses up position
     * 1, and track index 2 is selected. If neither step matches, the track is left unchanged.
     */
    public void setAudioTrackFor(RespMosaicChannelInfo.LogicCell data) {
        List<Integer> audios = videoSurface.getAudioTracks();
        if (audios != null) {
            for (int i = 0; i < audios.size(); i++) {
                Integer pid = audios.get(i);
                if (pid != null && data.audio_pid == pid) {
                    Log.d(TAG, "setAudioTrack index =" + i + ", pid=" + pid);
                    videoSurface.setAudioTrack(i);
                    return;
                }
            }
            Log.d(TAG, "no audio track found matching audio pid " + data.audio_pid + ", chnl id " + data.chnl_id);
            if (currentPage != null && currentPage.logic_cell_list != null) {
                int idx = currentPage.logic_cell_list.indexOf(data);
                // The bound is checked against all tracks, including those with no positive pid.
                if (idx >= 0 && idx < audios.size()) {

                    for (int i = 0; i < audios.size(); i++) {
                        Integer pid = audios.get(i);
                        if (pid != null && pid> 0) {
                            if (idx == 0) {
                                Log.d(TAG, "setAudioTrack2 index =" + i + ", pid=" + pid);
                                videoSurface.setAudioTrack(i);
                                return;
                            }
                            idx--;
                        }
                    }
                }
            }

        }
    }

    private void changePage(int i) {
        // Moves from the current page's index by i; an index outside the list leaves the page as
        // it is, so paging does not wrap.
        int idx = channelInfo.page_list.indexOf(currentPage);
        idx += i;
        if (idx >= 0 && idx < channelInfo.page_list.size()) {
            showMosaicPage(channelInfo.page_list.get(idx));
        }
    }
}
