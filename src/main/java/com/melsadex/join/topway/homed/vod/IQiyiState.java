package com.melsadex.join.topway.homed.vod;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.IImageProcessor;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.JSONUtil;
import cn.melsadex.android.util.StringUtils;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ButtonIds;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.MediaPlayerFactory;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.vod.ui.homed.IDataBinder;
import com.melsadex.join.topway.homed.vod.ui.homed.IVodDetails;
import com.melsadex.join.topway.homed.widget.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tvkit.item.R;

public class IQiyiState {
    static   final String TAG = IQiyiState.class.getSimpleName();
    /**
     * Set only by a successful registerPlayer; while false, hookPlayUrlOnPlay never rewrites a
     * URL.
     */
    static boolean hasIqiyiPlayer = false;

   public VideoPlayerActivity activity;


    /**
     * Loads the SDK class by reflection and calls its static init(Context) with the application,
     * then registers the player class under the "iqiyi" option. Any failure, including the class
     * being absent, is only logged, so the engine simply stays unavailable.
     */
    public static void registerPlayer() {
        try {
            Class<?> sdk = Class.forName("com.melsadex.join.mediaplayer.iqiyi.IQiyiSdk");
            sdk.getDeclaredMethod("init", Context.class).invoke(null, StbApp.sApp);
            MediaPlayerFactory.setOptions("iqiyi", "com.melsadex.join.mediaplayer.iqiyi.IQiyiMediaPlayer");
            hasIqiyiPlayer = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "failed to initialize IQIYI SDK" + e.getLocalizedMessage());
        }

    }
    public static String hookPlayUrlOnPlay(BaseMedia media, String url, String extraData) {
        if(hasIqiyiPlayer && media instanceof Video) {
            Video vodInfo = (Video) media;
            if(BusinessConfig.sSPIQiyiProviderIds != null && BusinessConfig.sSPIQiyiProviderIds.contains(vodInfo.providerid)) {
                long startedAt = 0;
                Activity current = StbApp.sApp.getCurrentActivity();
                if(current instanceof VideoPlayerActivity) {
                    VideoPlayerActivity activity = (VideoPlayerActivity) current;
                    startedAt = activity.initialSeek;
                }

                Log.d(TAG, "hook iqiyi player for " + vodInfo.video_name);
                return "player://iqiyi:1/?type=0&albumId=" + vodInfo.originalinfo.seriesid.replace("IQIYI_", "") +
                        "&tvId=" + vodInfo.originalinfo.programid.replace("IQIYI_", "") +
                        "&isVip=1&startPosition=" + startedAt;
            }
        }
        return null;
    }

    /**
     * Registers the region processor under the same "region" key that RegionImage uses as its URI
     * scheme, so region URIs passed to this fetcher are decoded by it.
     */
    public static void addRegionProcTo(ImageFetcher fetcher) {
        fetcher.addImageProcessor("region", new RegionImageProcessor());
    }

    public IQiyiState(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Property keys passed to VideoSurface.getProp and setProp.
     */
    public static final int OP_SEEK_PREVIEW_IMAGE_URL = 1;
    public static final int OP_SPEED_RATE = 2;
    public static final int OP_SPEED_RATE_LIST = 3;

    public static final int OP_JUST_CARE_STAR_ID = 4;
    public static final int OP_SWITCH_BITSTREAM = 5;
    public static final int OP_STITCH_AUDIO_TYPE = 6;
    public static final int OP_GET_AD_COUNT_DOWN_TIME = 7;
    public static final int OP_IS_PREVIEW = 8;
    public static final int OP_HANDLE_AD_EVENT = 9;
    public static final int OP_INTERCEPT_BACK_PRESSED = 10;
    public static final int OP_IS_SHOW_AD_TIP = 11;
    public static final int OP_VIDEO_RATIO = 12;
    public static final int OP_SKIP_HEADER_AND_TAIL = 13;

    /**
     * Values of the what argument seen by onInfo; only some of them are handled there.
     */
    public static final int AD_INFO_STARTED = 10001;
    public static final int AD_INFO_END = 10002;
    public static final int AD_INFO_PAUSED = 10003;
    public static final int AD_INFO_RESUMED = 10004;

    public static final int PLAYER_STATE_INFO_STARTED = 10005;
    public static final int PLAYER_STATE_INFO_PAUSED = 10006;
    public static final int PLAYER_STATE_INFO_SLEEPED = 10007;
    public static final int PLAYER_STATE_INFO_WAKEUPED = 10008;

    public static final int IQIYI_INFO_BITSTREAM_UPDATE = 10009;
    public static final int IQIYI_INFO_STAR_VALUE_POINTS_UPDATE = 10010;
    public static final int IQIYI_INFO_SEEK_PREVIEW = 10011;
    public static final int IQIYI_INFO_PLAY_RATE_SUPPORTED = 10012;
    public static final int IQIYI_INFO_BITSTREAM_SELECTED = 10013;
    public static final int IQIYI_INFO_STAR_CUT_PLAYBACK_STATE_STARTED = 10014;
    public static final int IQIYI_INFO_STAR_CUT_PLAYBACK_STATE_STOPPED = 10015;
    public static final int IQIYI_INFO_STAR_CUT_PLAYBACK_STATE_COMPLETED = 10016;
    public static final int IQIYI_INFO_PREVIEW_READY = 10017;
    public static final int IQIYI_INFO_ERROR_MSG = 10018;
    public static final int IQIYI_INFO_HEAD_TAIL = 10019;

    /**
     * Set from IQIYI_INFO_PLAY_RATE_SUPPORTED: true only when value1 is 1.
     */
    public boolean support_rate = false;

    /**
     * Raw JSON arrays from the latest update events, kept as strings and parsed again on every
     * getStreamList or getStarList call.
     */
    private String streamList;
    private String starList;

    /**
     * Raw JSON text of the last error event, read by both getDisplayErrorMsg and
     * getDisplayErrorCode.
     */
    private String lastErrorMsg;
    /**
     * Preview length in whole seconds, set only for previewType 2. A positive value makes details
     * closing and playback completion show the preview-related UI.
     */
    public long previewTime;
    public  int headerTime;

    /**
     * Mapping order: BusinessConfig message mapping, then StringConfig ext string, both keyed
     * "iqiyi_error_"+code. Otherwise the text is built as "[code] content". For
     * {"code":"A1","content":"x"} with no mapping, the result is "[A1] x". Text that is not JSON
     * is returned as it stands, and null means no error was received.
     */
    public String getDisplayErrorMsg() {
        Log.d(TAG, "getDisplayErrorMsg lastErrorMsg = " + lastErrorMsg);
        if(lastErrorMsg != null) {
            try {
                JSONObject obj = new JSONObject(lastErrorMsg);
                String errorCode = obj.optString("code");
                if(!TextUtils.isEmpty(errorCode)) {
                    String mapError = BusinessConfig.getMessageMapping("iqiyi_error_" + errorCode, null);
                    Log.d(TAG, "getDisplayErrorMsg mapError1 = " + mapError);
                    if(!TextUtils.isEmpty(mapError)) {
                        return mapError;
                    }else {
                        mapError = StringConfig.getExtString("iqiyi_error_" + errorCode);
                        Log.d(TAG, "getDisplayErrorMsg mapError = " + mapError);
                        if (!TextUtils.isEmpty(mapError)) {
                            return mapError;
                        }
                    }
                }

                String content = obj.optString("content");
                StringBuilder builder = new StringBuilder();
                if(!TextUtils.isEmpty(errorCode)) {
                    builder.append("[");
                    builder.append(errorCode);
                    builder.append("] ");
                }

                builder.append(content);
                return builder.toString();
            }catch (Exception e) {
            }

            return lastErrorMsg;
        }

        return null;
    }


    /**
     * Returns "" when the JSON has no code, because optString defaults to empty. Returns null when
     * there is no message or it fails to parse.
     */
    public String getDisplayErrorCode() {
       if(!TextUtils.isEmpty(lastErrorMsg)) {
           try {
               JSONObject obj = new JSONObject(lastErrorMsg);
               return obj.optString("code");
           } catch (Exception e) {
               e.printStackTrace();
           }
       }
       return null;
    }

    /**
     * A rectangle inside a remote image, plus an index, carried through the image fetcher as a
     * single URI string.
     */
    public static class RegionImage {
        public static final String REGION = "region";
        public String url;
        public Rect region;
        public int offset;

        public RegionImage(String url, Rect r, int offset) {
            this.url = url;
            this.region = r;
            this.offset = offset;
        }
        /**
         * Inverse of toRegionUri. All six query parameters must be present and numeric, or
         * parseInt throws.
         */
        public RegionImage(Uri uri) {
            this.url = uri.getQueryParameter("url");
            this.offset = Integer.parseInt(uri.getQueryParameter("offset"));
            this.region = new Rect(Integer.parseInt(uri.getQueryParameter("left")),
                    Integer.parseInt(uri.getQueryParameter("top")),
                    Integer.parseInt(uri.getQueryParameter("right")),
                    Integer.parseInt(uri.getQueryParameter("bottom")));
        }
        public String toRegionUri() {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(REGION).authority("")
                    .appendQueryParameter("url", this.url)
                    .appendQueryParameter("offset", "" + this.offset)
                    .appendQueryParameter("left", "" + this.region.left)
                    .appendQueryParameter("top", "" + this.region.top)
                    .appendQueryParameter("right", "" + this.region.right)
                    .appendQueryParameter("bottom", "" + this.region.bottom);

            return builder.toString();
        }
    }

    /**
     * Downloads a sprite image once and decodes only the requested rectangle from it.
     */
    public static class RegionImageProcessor implements IImageProcessor {
        /**
         * Holds up to four decoders keyed by sprite URL, so successive seek frames taken from the
         * same sprite skip the download.
         */
        private LruCache<String, BitmapRegionDecoder> cache = new LruCache<>(4);

        @Override
        public Bitmap processBitmap(String uri, ImageFetchTask task) {
            try {
                RegionImage r = new RegionImage(Uri.parse(uri));
                BitmapFactory.Options opts = new BitmapFactory.Options();
                BitmapRegionDecoder decoder =  cache.get(r.url);
                if (decoder == null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    HttpUtils.syncGet(r.url, null, null, bos);
                    // An empty download yields no bitmap rather than an exception from the
                    // decoder.
                    if(bos.size() == 0)
                        return null;
                    byte [] bits = bos.toByteArray();
                    decoder = BitmapRegionDecoder.newInstance(bits, 0, bits.length, true);
                }
                 Bitmap bmp = decoder.decodeRegion(r.region, opts);
                // Put again even on a cache hit, which refreshes the entry's recent-use order in
                // the LruCache.
                cache.put(r.url, decoder);
                return bmp;
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            return null;
        }
    }

    /**
     * Seek thumbnails are offered only while the player reports a non-empty base image URL.
     */
    public boolean supportSeekImage(VideoSurface videoView) {
        String url = videoView.getProp(OP_SEEK_PREVIEW_IMAGE_URL);
        return !TextUtils.isEmpty(url);
    }

    public RegionImage getSeekImage(VideoSurface videoView, long position) {
        String baseUrl = videoView.getProp(OP_SEEK_PREVIEW_IMAGE_URL);
        if(TextUtils.isEmpty(baseUrl))
            return null;
        // one thumbnail per 10s; each sprite image stacks 30 thumbnails of 220x124 vertically
        int imagePosition = (int)(position / 10000);
        // Example: position 315000 gives imagePosition 31, urlPosition 2, offset 1 and rect
        // (0,124,220,248). A base of "a.jpg" then becomes "a_220_124_2.jpg". Sprite numbers start
        // at 1.
        int urlPosition = imagePosition / 30 + 1;
        int imageOffset = imagePosition % 30;
        Rect rect = new Rect(0, imageOffset * 124, 220, imageOffset * 124 + 124);

        String data = baseUrl.replace(".jpg", "_220_124_" + urlPosition + ".jpg");
        return new RegionImage(data, rect, imagePosition);
    }

    /**
     * Stores state for the event types it knows, ignores the rest and returns true in every case.
     */
    public boolean onInfo(IMediaPlayer mp, int what, int value1, String value2){
        switch (what) {
            case IQIYI_INFO_BITSTREAM_UPDATE:
                streamList = value2;
            break;
            case IQIYI_INFO_STAR_VALUE_POINTS_UPDATE:
                starList = value2;
                break;
            case IQIYI_INFO_PLAY_RATE_SUPPORTED:
                support_rate = value1 == 1;
                break;
            case IQIYI_INFO_ERROR_MSG:
                lastErrorMsg = value2;
                if(!TextUtils.isEmpty(value2)) {
                    // A purchase-related code is forwarded only while the details fragment is in
                    // front. A code matches if it occurs anywhere inside the configured option
                    // string.
                    if (activity.getUIManager().getCurrentFragment() instanceof IVodDetails) {
                        IVodDetails detailsFragment = (IVodDetails) activity.getUIManager().getCurrentFragment();
                        String purchaseCode = BusinessConfig.getExtOption("iqiyi_purchase_code");
                        if(!TextUtils.isEmpty(purchaseCode)) {
                            String code = getDisplayErrorCode();
                            Log.d(TAG, "code =" + code + ", ext=" + purchaseCode);
                            if (!TextUtils.isEmpty(code) && purchaseCode.contains(code)) {
                                Log.d(TAG, "notify state not purchased");
                                detailsFragment.onVideoStateEvent(1, null);
                            }
                        }
                    }
                }
                break;

            case IQIYI_INFO_PREVIEW_READY:
                if(!TextUtils.isEmpty(value2)) {
                    try {
                        Log.d(TAG, "preview info = " + value2);
                        JSONObject obj = new JSONObject(value2);
                        int type = obj.getInt("previewType");
                        if (2 == type) {
                            // Integer division truncates: 359999 ms becomes 359 s, and anything
                            // under 1000 ms becomes 0, which shows no UI.
                            previewTime = obj.getInt("previewTimeMs") / 1000;
                            Log.d(TAG, "preview previewTime = " + previewTime);
                            if (previewTime > 0) {
                                activity.getUIManager().showUI(119);
                            }
                        }
                    }catch (Exception e) {
                        Log.w(TAG, e);

                    }
                }
                break;

            case  IQIYI_INFO_HEAD_TAIL:
                headerTime = value1;
                Log.d(TAG, "on head tail info headerTime = " + headerTime);
                break;
        }
        return true;
    }

    /**
     * Re-shows the same UI as the preview-ready event whenever the details view is hidden while a
     * preview limit is active.
     */
    public void onDetailsChange(boolean show) {
        Log.d(TAG, "onDetailsChange show=" + show + ", previewTime=" + previewTime);
        if(!show && previewTime > 0) {
            activity.getUIManager().showUI(119);
        }
    }

    /**
     * Applies the stored skip-header preference and video ratio to the player. It needs
     * activity.videoview to exist when called.
     */
    public void onPlayStart() {
        SharedPreferencesManager spm = SharedPreferencesManager.getInstance(activity);
        if(spm.getValueBoolean("isSkipFilmHeaderAndEnd")) {
            activity.videoview.setProp(OP_SKIP_HEADER_AND_TAIL, "1");
        }
        String ratio = spm.getValueString("iqiyiVideoRatio");
        if(ratio != null) {
            activity.videoview.setProp(OP_VIDEO_RATIO, ratio);
        }
    }

    /**
     * One entry of the star menu, filled from the star-list JSON through JSONUtil. An instance
     * whose starInfoList is null stands for playing the whole video.
     */
    public static class StarValuePoint implements IDataBinder, View.OnClickListener {
        public static class StarInfo {
            public String id;
            public String name;
            public String imageUrl;
        }

        public static class StarLine {
            public long start;
            public long end;
        }

        public String id;
        public long totalTime;
        public List<StarLine> starLines;
        public List<StarInfo> starInfoList;

        /**
         * Null list gives a fixed label. Otherwise the names are joined with "&" and a fixed
         * suffix is added, so names A and B give "A&B" plus the suffix. An empty list gives "".
         */
        String getDisplayName(){
            if(starInfoList == null) {
                return "观看完整视频";
            }else {
                StringBuilder builder = new StringBuilder();
                for(StarInfo i : starInfoList) {
                    if(builder.length() > 0)
                        builder.append("&");

                    builder.append(i.name);
                }

                if(builder.length() > 0)
                    builder.append(" 片段");

                return builder.toString();
            }
        }

        @Override
        public View createView(Context context, int position, WeightGridLayout grid) {
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            LinearLayout base = new LinearLayout(context);
            base.setOrientation(LinearLayout.VERTICAL);
            base.setGravity(Gravity.CENTER);
            base.setFocusable(true);

            LinearLayout line1 = new LinearLayout(context);
            line1.setOrientation(LinearLayout.HORIZONTAL);
            line1.setId(R.id.line1);

            base.addView(line1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SysUtils.dp2px(40)));

            TextView tv = new TextView(context);
            tv.setSingleLine();
            tv.setDuplicateParentStateEnabled(true);
            tv.setPadding(0, SysUtils.dp2px(4), 0, SysUtils.dp2px(4));
            tv.setId(com.melsadex.join.homed.stb.R.id.name);
            ThemeWidgetBuilder.setDefaultTextStyle(theme, tv, theme.textDp20);
            base.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


            tv = new TextView(context);
            tv.setSingleLine();
            tv.setId(R.id.info);
            tv.setDuplicateParentStateEnabled(true);
            ThemeWidgetBuilder.setDefaultTextStyle(theme, tv, theme.textDp16);
            base.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ThemeWidgetBuilder.setFocusConfig(base, "main_text");
            return base;
        }

        @Override
        public void bindData(View view, int position) {
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            // The cast requires the grid's views to be created with a VideoPlayerActivity as their
            // context.
            VideoPlayerActivity activity = (VideoPlayerActivity) view.getContext();

            TextView tv = (TextView) view.findViewById(com.melsadex.join.homed.stb.R.id.name);
            LinearLayout line1 = (LinearLayout) view.findViewById(R.id.line1);
            TextView tv1 = (TextView) view.findViewById(R.id.info);

            if(starInfoList == null) {
                line1.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
            }else {
                line1.setVisibility(View.VISIBLE);
                tv1.setVisibility(View.VISIBLE);
                // Avatars are rebuilt on every bind, so a reused view never keeps the previous
                // star's images.
                line1.removeAllViews();
                for(StarInfo si : starInfoList) {
                    if(TextUtils.isEmpty(si.imageUrl))
                        continue;

                    RoundedImageView image = new RoundedImageView(view.getContext());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setRadius(SysUtils.dp2px(20));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(SysUtils.dp2px(40), SysUtils.dp2px(40));
                    if(line1.getChildCount() > 0) {
                        // From the second avatar on, a -10dp margin makes the 40dp circles
                        // overlap.
                        layoutParams.leftMargin = SysUtils.dp2px(-10);
                    }

                    line1.addView(image, layoutParams);
                    SharedImageFetcher.getSharedFetcher(view.getContext()).loadImage(si.imageUrl, image);
                }
            }
            ThemeManager.ButtonItem btn =  ThemeManager.getButton(starInfoList == null ? "iqiyi_star_select_none" : "iqiyi_star_select", ButtonIds.VOD_MENU_COMMON_ITEM);
            ThemeWidgetBuilder.setBgStyle(view, theme, btn, SysUtils.dp2px(theme.posterCornerRaiusDp));

            if(btn != null) {
                ThemeWidgetBuilder.setTextStyle(theme, btn, tv);
            }else {
                tv.setTextColor(theme.getTextColorList(true));
            }
            btn = ThemeManager.getButton("iqiyi_star_select_info");
            if(btn != null) {
                ThemeWidgetBuilder.setTextStyle(theme, btn, tv1);
            }else {
                tv1.setTextColor(theme.getTextColorList(true));
            }
            tv.setText(getDisplayName());
            // totalTime is in milliseconds and is passed to TimeHelper as whole seconds.
            tv1.setText("本集共" + TimeHelper.getTime((int) (totalTime / 1000)));

            String curId = activity.videoview.getProp(OP_JUST_CARE_STAR_ID);
            // Marks the entry that matches the star id the player currently reports.
            view.setSelected(StringUtils.compare(this.id, curId) == 0);
            // The tag lets the shared click handler read the item bound to this view.
            view.setTag(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            StarValuePoint spv = (StarValuePoint) view.getTag();

            VideoPlayerActivity activity = (VideoPlayerActivity) view.getContext();
            // Remembered here because getStarSequences reads the segment list from the clicked
            // entry.
            activity.iQiyiState.activeStarValuePoint = spv;
            activity.videoview.setProp(OP_JUST_CARE_STAR_ID, spv.id);
            activity.getUIManager().hideCurrentUI();
        }
    }

    /**
     * When a preview limit is active, shows the try-watch-over screen and returns true; otherwise
     * returns false.
     */
    public boolean onCompletion() {
        if(previewTime > 0) {
            activity.showTryWatchOverFragment();
            return true;
        }
        return false;
    }

    /**
     * One bitstream menu entry parsed from the stream-list JSON. vid identifies the stream in the
     * player and fontName is its display name.
     */
    public static class IQiyiStream implements IDataBinder, View.OnClickListener {
        public String vid;
        public String definitionName;
        public String fontName;
        public int previewTime;
        public int supportDolby;
        public int dynamicRange;
        public int ctrlType;
        public int benefitType;
        WeightGridLayout grid;

        @Override
        public View createView(Context context, int position, WeightGridLayout grid) {
            this.grid = grid;
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            LinearLayout btn = (LinearLayout) ThemeWidgetBuilder.buildButton(context, theme, theme.textDp24);
            btn.setGravity(Gravity.CENTER);
            ThemeWidgetBuilder.setFocusConfig(btn, "main_text");
            return btn;
        }

        @Override
        public void bindData(View view, int position) {
            ThemeManager.Theme theme = ThemeManager.mainTheme;

            TextView tv = (TextView) view.findViewById(com.melsadex.join.homed.stb.R.id.name);
            // A theme button keyed by "iqiyi_stream_"+fontName can restyle the entry and supply
            // HTML text. Without one, the default style and the plain fontName are used.
            ThemeManager.ButtonItem btn =  ThemeManager.getButton("iqiyi_stream_" + fontName, ButtonIds.VOD_MENU_COMMON_ITEM);
            if(btn != null) {
                ThemeWidgetBuilder.setButtonStyle(view, theme, btn, SysUtils.dp2px(theme.posterCornerRaiusDp));
                if(btn.text != null) {
                    StringConfig.setHtmlText(tv, btn.text);
                }else {
                    tv.setText(fontName);
                }
            }else {
                ThemeWidgetBuilder.setBgStyle(view, theme, null, SysUtils.dp2px(theme.posterCornerRaiusDp));
                tv.setTextColor(theme.getTextColorList(true));
                tv.setText(fontName);
            }

            VideoPlayerActivity activity = (VideoPlayerActivity) view.getContext();
            // Selected when vid equals the bitstream the player currently reports.
            view.setSelected(StringUtils.compare(this.vid, activity.videoview.getProp(OP_SWITCH_BITSTREAM)) == 0);
            view.setTag(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            IQiyiStream stream = (IQiyiStream) view.getTag();
            VideoPlayerActivity activity = (VideoPlayerActivity) view.getContext();
            // Switching is requested by setting the player property; the menu then closes.
            activity.videoview.setProp(OP_SWITCH_BITSTREAM, stream.vid);
            activity.getUIManager().hideCurrentUI();
        }
    }

    /**
     * Returns null before any stream update has arrived or when the JSON fails to parse.
     */
    public List<IQiyiStream> getStreamList() {
        try {
            if(streamList != null) {
                return JSONUtil.fromJSONArray(new JSONArray(streamList), IQiyiStream.class);
            }
        }catch (Exception e) {
            Log.w(TAG, e);
        }

        return null;
    }

    public List<StarValuePoint> getStarList() {
        try {
            if(starList != null) {
                Log.d(TAG, "parse starList: " + starList);
                List<StarValuePoint> points = JSONUtil.fromJSONArray(new JSONArray(starList), StarValuePoint.class);
                    // The blank entry at index 0 has a null id and null starInfoList, so it shows
                    // the whole-video label. Clicking it sets a null star id.
                    points.add(0, new StarValuePoint());
                return points;
            }
        }catch (Exception e) {
            Log.w(TAG, e);
        }

        return null;
    }

    public StarValuePoint activeStarValuePoint;
    /**
     * True while the player reports a non-empty star id.
     */
    public boolean isInStarSequence() {
        String value = activity.videoview.getProp(OP_JUST_CARE_STAR_ID);
        return !TextUtils.isEmpty(value);
    }
    /**
     * Returns [start, end] pairs in seconds from the clicked entry. StarLine start 65000 and end
     * 125500 give [65,125]. Returns null when no star is active or the entry has no lines.
     */
    public List<List<Integer>> getStarSequences() {
        String value = activity.videoview.getProp(OP_JUST_CARE_STAR_ID);
        if(TextUtils.isEmpty(value)) {
            return null;
        }else if(activeStarValuePoint == null || activeStarValuePoint.starLines == null || activeStarValuePoint.starLines.size() <= 0) {
            return null;
        }else {
            List<List<Integer>> res = new ArrayList<List<Integer>>();
            for(StarValuePoint.StarLine line : activeStarValuePoint.starLines) {
                List<Integer> seqs = Arrays.asList((int) line.start / 1000, (int) line.end / 1000);
                res.add(seqs);
            }
            return res;
        }
    }

}
