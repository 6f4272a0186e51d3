package com.melsadex.join.homed.stbportal;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.KeySequenceDetector;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.ScrollTextViewX;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.ralletro.RalleTro;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.DeviceCompatibilityUtils;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.settings.HomedSettingsActivity;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.FragmentFactory;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.homed.stbportal.ui.TitleWrapper;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.squareup.otto.Produce;

import ipanel.join.configuration.IFocusFinder;
import ipanel.join.configuration.JoinFocusFinder;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

public class MainActivity extends ClientActivity implements View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands, SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {

    static final String TAG = MainActivity.class.getSimpleName() + "_portal";
    static OttoPortalIdleState portalIdleState;
    /**
     * Otto calls this producer whenever a subscriber registers, so new subscribers get the current
     * static idle state at once. It is registered only once per process, in onCreate.
     */
    static Object portalStateObj = new Object(){
        @Produce
        public OttoPortalIdleState getPortalIdleState() {
            return portalIdleState;
        }
    };

    /// 主题相关配置
    public String themeId;
    public JSONObject extraParams;

    public BgImgView bgImgView;
    public ImageFetcher imgFetcher;

    /**
     * 是否是默认的主页面（非三方调起）
     */
    public boolean isDefaultHome = true;

    SelectorRelativeLayout rootLayout;
    TopTitleWidget titleWidget;
    TextView weatherView;
    View topBgView;
    public View topWrap, scrollMsgIcon;
    View topShadowView;
    FlowAdapterLayout topUserList;
    TitleWrapper titleWrap;
    public View extContentHolder;
    View btnLine;
    Button btnSearch, btnSettings, btnUserCenter, btnUname;
    ImageView btnUpic, logoView;
    public View rightWrap;
    ImageView netStateView, rankView;
    public ScrollTextViewX scrollMsg;
    public ViewPager2 titlePager, contentLayout;
    public long rootLabel;
    public String rootStrId;
    ThemeManager.Theme lastTheme;
    Drawable preloadLeft, preloadRight;
    TextPaint titlePaint;
    TextView timeView;
    long launchLabelId;
    int launchLabelPosition;
    String launchOriginalLabelId;

    public List<String> childLabelIds;

    protected AudioManager mAudioManager;
    protected BaseTreeNavMediaDataSource mUniDS;
    public KeySequenceDetector mKeySeqDetector;

    public boolean linePwImageLoaded = false;

    public boolean paused = false;
    boolean stopped = false;
    boolean visible = false;

    public SharedDvbPlayerHolder sharedDvbPlayerHolder;

    BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "timeReceiver onReceive " + intent.toUri(0));
            // Removing pending message 2 before posting it again merges a burst of time broadcasts
            // into a single pending refresh.
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }
    };

    @Override
    public SharedDvbPlayerHolder getSharedDvbPlayerHolder() {
        return sharedDvbPlayerHolder;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StbApp.sApp.mOpApp.onHomeCreate(this);
        String target = getIntent().getStringExtra("_target_");
        Log.d(TAG, "onCreate this=" + this + ", savedInstanceState=" + savedInstanceState);
        // Any non-empty "_target_" other than "home" (case-insensitive) marks this as a
        // third-party launch. Such a launch uses its own theme, which defaults to "patchwall", and
        // leaves the main theme alone.
        if (!TextUtils.isEmpty(target) && !"home".equalsIgnoreCase(target)) {
            isDefaultHome = false;
            themeId = getIntent().getStringExtra("theme");
            if (TextUtils.isEmpty(themeId)) themeId = "patchwall";
            currentTheme = ThemeManager.getTheme(themeId);
        }
        // Only the default home may replace the shared main theme.
        if (isDefaultHome) {
            String theme = getIntent().getStringExtra("theme");
            if (!TextUtils.isEmpty(theme)) {
                ThemeManager.setMainTheme(theme);
            }
        }
        rootLabel = LocalIntentUtils.getLongExtra(getIntent(), "label", 0L);
        rootStrId = getIntent().getStringExtra("originalid");

        String child = getIntent().getStringExtra("children");
        if (child != null) {
            // "a,b" gives ["a", "b"]. Trailing empty parts are dropped, but "" still gives [""].
            // The list is fixed-size, so adding or removing entries throws.
            childLabelIds = Arrays.asList(child.split(","));
        }

        mKeySeqDetector = new KeySequenceDetector(5, mKeySeqListener);
        // Four MENU presses open settings, but only on the default home.
        if (isDefaultHome) {
            mKeySeqDetector.addPattern(
                    "settings",
                    new int[]{
                            KeyEvent.KEYCODE_MENU,
                            KeyEvent.KEYCODE_MENU,
                            KeyEvent.KEYCODE_MENU,
                            KeyEvent.KEYCODE_MENU,
                    });
        }
        mKeySeqDetector.setAutoClearDelay(1500);

        Log.d(TAG, "onCreate 0 isDefaultHome " + isDefaultHome);
        setContentView(R.layout.portal_activity_main);
        Log.d(TAG, "onCreate 1");
        imgFetcher = SharedImageFetcher.getNewFetcher(this, 2);
        rootLayout = (SelectorRelativeLayout) findViewById(R.id.root);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "onCreate initView");
        initViews();
        initSelector();
        sharedDvbPlayerHolder = new SharedDvbPlayerHolder((ViewGroup) findViewById(R.id.video_holder));
        if (isDefaultHome) {
            Log.d(TAG, "onCreate isHisiStb = " + DeviceCompatibilityUtils.isHisiStb() + ", board=" + android.os.Build.BOARD);
            // This runs only on a fresh create, so a recreated activity does not show the alert
            // again.
            if (savedInstanceState == null) {
                if (HomedDataManager.isSystemUser() && DeviceCompatibilityUtils.isHisiStb()) {
                    HisiBootFocusFixer.showInvisibleSysAlert(getApplicationContext());
                }
            }
            loadThemeBg(ThemeManager.mainTheme);
        } else {
            loadThemeBg(currentTheme);
        }
        // The idle state and its producer are static and created once. The weak reference points
        // at the first activity that got here, not at later instances.
        if (portalIdleState == null) {
            portalIdleState = new OttoPortalIdleState(2);
            portalIdleState.activityRef = new WeakReference<>(this);
            OttoUtils.getBus().register(portalStateObj);
        }
        Log.d(TAG, "onCreate intent=" + getIntent().toUri(0));
        // mUniDS stays null when there is no backend or it returns no data source, so every use
        // must check for null. A missing "ds_id" falls back to "home".
        if (StbApp.sApp.mThirdPartyBackend != null) {
            String dsId = getIntent().getStringExtra("ds_id");
            if (dsId == null) dsId = "home";
            mUniDS = StbApp.sApp.mThirdPartyBackend.createDataSource(dsId, this);
            if (mUniDS != null) {
                mUniDS.addCallback(this);
                mUniDS.initData(this);
            }
        }
        // Launch focus and extra params are read only on a fresh create. On recreation they keep
        // their defaults of 0 or null.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            launchLabelPosition = LocalIntentUtils.getIntExtra(intent, "label_position", 0);
            launchLabelId = LocalIntentUtils.getLongExtra(intent, "focus_label", 0L);
            launchOriginalLabelId = getIntent().getStringExtra("original_focus_label");
            loadExtraParams(getIntent());
        }
        // Both objects are unregistered in onDestroy, in reverse order.
        OttoUtils.getBus().register(this);
        OttoUtils.getBus().register(ottoGeneric);

        PortalVoiceControlFragment voiceControlFragment = new PortalVoiceControlFragment();
        voiceControlFragment.attachTo(this);
        Log.d(TAG, "onCreate end");
    }

    /**
     * Malformed JSON is ignored and leaves extraParams as it was, which is null unless set before.
     */
    private void loadExtraParams(Intent intent) {
        String extra = intent.getStringExtra("params");
        if (!TextUtils.isEmpty(extra)) {
            try {
                extraParams = new JSONObject(extra);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory level = " + level);
        super.onTrimMemory(level);
        // Shared portal resources are released at critical memory pressure even while this
        // activity is resumed. The thresholds are TRIM_MEMORY_RUNNING_CRITICAL (15) and up, which
        // also covers the background levels 20 through 80.
        if (isDefaultHome && BusinessConfig.sKeepPortalBitmaps && level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            FragmentFactory.releaseResources();
        }
        // Clearing the cache and trimming the bitmap pool happen only when the activity is not
        // resumed, so visible content is not dropped.
        if (!_mResumed) {
            if (isDefaultHome && level >= TRIM_MEMORY_RUNNING_CRITICAL) {
                FragmentFactory.clearCache();
            }
            Log.d(TAG, "onTrimMemory2 level = " + level);
            RalleTro.trimMemory(level);
        }
    }

    protected void onDestroy() {
        Log.d(TAG, "onDestroy " + this);

        // The adapter is detached and pending handler messages are removed before views and the
        // player are released. This stops a queued message, such as the time refresh, from
        // touching released objects.
        if (titlePager != null) {
            titlePager.setAdapter(null);
        }
        uiHandler.removeCallbacksAndMessages(null);

        bgImgView.clearDrawables();
        sharedDvbPlayerHolder.release();

        imgFetcher.stopFetcher();

        OttoUtils.getBus().unregister(ottoGeneric);
        OttoUtils.getBus().unregister(this);

        super.onDestroy();
    }

    KeySequenceDetector.OnKeySequenceListener mKeySeqListener = new KeySequenceDetector.OnKeySequenceListener() {

        @Override
        public void onKeySequence(String name) {
            if ("settings".equals(name)) {
                HomedSettingsActivity.start(MainActivity.this);
            }
        }
    };

    /**
     * Because super is not called either, view and fragment state are not saved for recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is deliberately not saved.
    }

    /**
     * This moves the selected state, and bold text when the theme asks for it, from the last
     * selected title to the current one. The theme falls back to the main theme while no theme has
     * been applied.
     */
    public void setItemSelection() {
        ThemeManager.Theme theme = lastTheme;
        if (theme == null) theme = ThemeManager.mainTheme;
        if (mLastSelected != null) {
            mLastSelected.setSelected(false);
            if (theme.portalTitleTextBold) {
                TextView tv = (TextView) mLastSelected.findViewById(tvkit.item.R.id.text);
                if (tv != null) {
                    TextPaint tp = tv.getPaint();
                    tp.setFakeBoldText(false);
                }
            }
            mLastSelected = null;
        }
        View v = titlePager.getCurrentView();
        if (v != null) {
            if (theme.portalTitleTextBold) {
                TextView tv = (TextView) v.findViewById(tvkit.item.R.id.text);
                if (tv != null) {
                    TextPaint tp = tv.getPaint();
                    tp.setFakeBoldText(true);
                }
            }
            v.setSelected(true);
        }
        // This is stored even when it is null, so the next call has nothing to reset.
        mLastSelected = v;
    }

    /**
     * This is read from the main theme when the instance is built. onCreate replaces it only for
     * third-party launches.
     */
    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;
    Rect mTempRect = new Rect();
    IFocusFinder focusFinder = JoinFocusFinder.getInstance();
    View mLastSelected;

    private void initViews() {
        titleWidget = (TopTitleWidget) findViewById(R.id.title_widget);
        bgImgView = (BgImgView) findViewById(R.id.bg_img);
        logoView = (ImageView) findViewById(R.id.logo);
        topBgView = findViewById(R.id.top_bg);
        topWrap = findViewById(com.melsadex.join.ui.user.R.id.top_wrap);
        scrollMsgIcon = findViewById(com.melsadex.join.ui.ext.R.id.scroll_msg_icon);
        topShadowView = findViewById(R.id.top_shadow);
        topUserList = (FlowAdapterLayout) topWrap.findViewById(R.id.user_list);
        titleWrap = (TitleWrapper) findViewById(com.melsadex.join.ui.user.R.id.title_wrap);
        titlePager = (ViewPager2) findViewById(tvkit.item.R.id.title);
        titlePager.setPageScrollDuration(500);
        titlePager.setKeyRepeatDelayLimit(200);
        titlePager.setMaxPageFlingDuration(375);
        // This matches onSaveInstanceState, which keeps nothing, so the pager never restores an
        // old position.
        titlePager.disableSaveState = true;
        titlePager.firstLayoutScrollToBegin = true;
        Scroller scroller = new Scroller(this, new AccelerateDecelerateInterpolator());
        titlePager.setScroller(scroller);

        titlePaint = new TextPaint();
        titlePaint.setTextSize(StbApp.dp2px(28));
        scrollMsg = (ScrollTextViewX) findViewById(R.id.scroll_msg);
        scrollMsg.setText(StringConfig.sPlentyProgMeetDemand);
        // The marquee gap comes from "portal.marquee.space", default 80 dp, converted to pixels.
        scrollMsg.textSpace = StbApp.dp2px(BusinessConfig.getExtNumOption("portal.marquee.space", Integer.valueOf(80)).intValue());
        scrollMsg.setFromBegin(true);
        scrollMsg.getPaint().setAntiAlias(true);
        scrollMsg.setTextColor(0xFFFFFFFF);
        scrollMsg.setTextSize(StbApp.dp2px(20));
        scrollMsg.clearOnPause = 1;
        contentLayout = (ViewPager2) findViewById(tvkit.item.R.id.content);
        extContentHolder = findViewById(R.id.ext_holder);
        contentLayout.useJoinFocusFinder = true;
        contentLayout.allowNoneFocusPaging = false;
        contentLayout.allowNoneIdlePaging = false;
        // Every content page is laid out at a fixed 648 dp height.
        contentLayout.mChildFixedHeight = StbApp.dp2px(648);
        contentLayout.setScrollResistence(0.5f);
        contentLayout.setInterPageFocusMode(-1);
        contentLayout.setOnPageChangeListener(contentPageChangeListener);
        contentLayout.setPageScrollDuration(500);
        contentLayout.setOffscreenPageLimit(BusinessConfig.sPortalOffscreenLimit);
        contentLayout.setMaxPageFlingDuration(375);
        // A Scroller keeps its own scroll state, so each pager needs its own instance rather than
        // sharing one.
        scroller = new Scroller(this, new AccelerateDecelerateInterpolator());
        contentLayout.setScroller(scroller);
        titlePager.setOnPageChangeListener(pageListener);
        titlePager.useFocusFinder = false;

        rightWrap = findViewById(R.id.right_wrap);
        weatherView = (TextView) rightWrap.findViewById(R.id.weather);
        timeView = (TextView) rightWrap.findViewById(tvkit.item.R.id.time);
        netStateView = (ImageView) rightWrap.findViewById(R.id.net_state);
        rankView = (ImageView) rightWrap.findViewById(R.id.rank_icon);

        btnLine = findViewById(R.id.btn_line);

        btnSearch = (Button) btnLine.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        btnSettings = (Button) btnLine.findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(this);
        btnUserCenter = (Button) btnLine.findViewById(R.id.btn_user_center);
        btnUserCenter.setOnClickListener(this);

        btnUname = (Button) topWrap.findViewById(R.id.btn_uname);
        btnUname.setOnClickListener(this);

        btnUpic = (ImageView) topWrap.findViewById(R.id.btn_upic);
        btnUpic.setOnClickListener(this);

        boolean supportLargeBg = BusinessConfig.sPortalSupportLargeBg;
        Log.d(TAG, "initView supportLargeBg = " + supportLargeBg);
        bgImgView.setLargeBgSupport(supportLargeBg);
    }

    public Stack<Integer> bgOffsetStack = new Stack<>();

    /**
     * The scroll position and the offset stack are reset together, so the stack never holds
     * offsets for a position the view has left.
     */
    public void resetBgOffset() {
        Log.d(TAG, "resetBgOffset 1 scrollY = " + bgImgView.getScrollY() + ", size = " + bgOffsetStack.size());
        bgImgView.scrollTo(0, 0);
        bgOffsetStack.clear();
        Log.d(TAG, "resetBgOffset 2 scrollY = " + bgImgView.getScrollY() + ", size = " + bgOffsetStack.size());
    }

    /**
     * This host stores preloaded background drawables in two slots. Any tag other than "left",
     * including null, reads and writes the right slot.
     */
    IDrawableHost bgPreloadHost = new IDrawableHost(){

        @Override
        public Drawable getDrawable(String tag) {
            return "left".equals(tag) ? preloadLeft : preloadRight;
        }

        @Override
        public void setDrawable(String tag, Drawable dw) {
            if ("left".equals(tag)){
                preloadLeft = dw;
            } else {
                preloadRight = dw;
            }
        }

        @Override
        public Resources getResources() {
            return MainActivity.this.getResources();
        }
    };

}
