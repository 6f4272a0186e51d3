package com.melsadex.join.homed.stbportal;
import android.net.Uri;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ScrollTextViewX;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.homed.stbportal.ui.TitleWrapper;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;
import java.text.ParseException;
import java.util.List;

public class MainActivity extends ClientActivity implements View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands, SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    final static String TAG = MainActivity.class.getSimpleName() + "_portal";

    public boolean alwaysHideTitle;
    public ViewPager2 titlePager;
    public ViewPager2 contentLayout;
    ImageView netStateView;
    public View topWrap;
    public View rightWrap;
    TitleWrapper titleWrap;
    View topBgView;
    public ScrollTextViewX scrollMsg;
    View topShadowView;
    public boolean isDefaultHome = true;
    public boolean isTop = true;
    public boolean backToTopHintShowed = false;
    public int lastDownScrollType = 0;
    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;
    ThemeManager.Theme lastTheme;
    public List<MenuEntry> menuList;
    public String themeId;
    public int extWidth;

    private void maybeUpdateRcState(OttoDongleState e) {
        View rcStateView = rightWrap.findViewWithTag("rc_state");
        Log.d(TAG, "onDongleStateChange rc view = " + rcStateView + ", rcState = " + e.rcState);
        if (null == rcStateView) {
            return;
        }
        rcStateView.setVisibility(View.VISIBLE);
        ThemeManager.ButtonItem item = null;
        // The low-battery icon is used only when not charging and the battery is in (0, 20]. A
        // reading of 0 skips it.
        if (e.rcCharge == 0 && 0 < e.rcBattery && e.rcBattery <= 20) {
            item = ThemeManager.getButton("rc_state_" + e.rcState + "_low");
        }
        if (null == item) {
            // Try the charge-specific key first, then the plain state key.
            item = ThemeManager.getButton("rc_state_" + e.rcState + "_" + e.rcCharge, "rc_state_" + e.rcState);
        }
        ThemeWidgetBuilder.setButtonStyle(rcStateView, currentTheme, item, 0.f);
        ThemeWidgetBuilder.setButtonText(rcStateView, item);
    }

    private void maybeUpdateOtherState(OttoDongleState e) {
        View otherStateView = rightWrap.findViewWithTag("other_state");
        Log.d(TAG, "onDongleStateChange other view = " + otherStateView + ", otherState = " + e.otherState);
        if (null == otherStateView) {
            return;
        }
        // The view is shown only for state 1, but its style is applied either way.
        otherStateView.setVisibility(e.otherState==1 ? View.VISIBLE : View.GONE);
        ThemeManager.ButtonItem item = ThemeManager.getButton("other_state_" + e.otherState);
        ThemeWidgetBuilder.setButtonStyle(otherStateView, currentTheme, item, 0.f);
        ThemeWidgetBuilder.setButtonText(otherStateView, item);
    }
    private void maybeUpdateEarphoneState(OttoDongleState e) {
        View earphoneStateView = rightWrap.findViewWithTag("earphone_state");
        Log.d(TAG, "onDongleStateChange earphone view = " + earphoneStateView + ", earphoneState = " + e.earphoneState);
        if (null == earphoneStateView) {
            return;
        }
        // Same rule as other_state: visible only for state 1.
        earphoneStateView.setVisibility(e.earphoneState==1 ? View.VISIBLE : View.GONE);
        ThemeManager.ButtonItem item = ThemeManager.getButton("earphone_state_" + e.earphoneState);
        ThemeWidgetBuilder.setButtonStyle(earphoneStateView, currentTheme, item, 0.f);
        ThemeWidgetBuilder.setButtonText(earphoneStateView, item);
    }

    private void updateNetStateImage(OttoNetworkSate otto) {
        ThemeManager.ImageItem item = null;
        ThemeManager.ButtonItem button = null;
        if (otto.connected) {
            // A button keyed by type and device wins over one keyed by type alone. A plain on/off
            // button is the last fallback.
            button = ThemeManager.getButton("portal_net_on_" + otto.type + "_" + otto.device, "portal_net_on_" + otto.type);
            item = currentTheme.getFirstImgFile("portal_net_on_" + otto.type + "_" + otto.device, "portal_net_on_" + otto.type);
        }
        if (null == button)
            button = ThemeManager.getButton(otto.connected ? "portal_net_on" : "portal_net_off");

        if (null != button) {
            Log.d(TAG, "updateNetStateImage connected = " + otto.connected + ", type = " + otto.type + ", device = " + otto.device);
            ThemeWidgetBuilder.setBgStyle(netStateView, currentTheme, button, 0.f);
            ThemeWidgetBuilder.setBtnIcon(currentTheme, button, netStateView);
            ThemeWidgetBuilder.setLayoutBounds(button, netStateView);
            if (button.focusable && button.intent != null) {
                // Copy into a final local because the lambda cannot capture button, which is
                // reassigned above.
                ThemeManager.ButtonItem finalButton = button;
                netStateView.setOnClickListener(v -> {
                    try {
                        LocalIntentUtils.runIntentUri(MainActivity.this, Uri.parse(finalButton.intent), MainActivity.this);
                    } catch (Exception e) {
                        Log.d(TAG, "invalid intent " + finalButton.intent);
                    }
                });
            } else {
                // Drop any listener left by a previous button that had an intent.
                netStateView.setOnClickListener(null);
            }
        } else {
            // The image path is used only when no button config exists.
            if (null == item) {
                String netId = otto.connected ? "portal_net_on" : "portal_net_off";
                item = currentTheme.getImgFile(netId);
            }
            Log.d(TAG, "updateNetStateImage connected = " + otto.connected + ", type = " + otto.type + ", device = " + otto.device + (item == null ? ", item is null" : ", item.url = " + item.url));
            if (null != item) {
                currentTheme.loadImage(netStateView, item, ThemeManager.sImageFetcher);
            } else {
                // fall back to default res
                netStateView.setImageResource(otto.connected ? R.drawable.portal_ic_net_on : R.drawable.portal_ic_net_off);
            }
        }
    }
    ProgramType displayRoot;
    /**
     * Reload only when connected, a root is loaded, nothing is shown yet and this is the default
     * home.
     */
    protected void reloadData(OttoNetworkSate otto) {
        Log.d(TAG, "reloadData displayRoot=" + displayRoot);
        if (!otto.connected || null == StbApp.root || null != displayRoot || !isDefaultHome)
            return;
        onRootType(StbApp.root);
    }

    @Subscribe
    public void onThemeChange(ThemeManager.OttoMainThemeChanged e) {
        Log.d(TAG, "onThemeChange theme=" + e.main.id + ", isImageFocus=" + e.main.isImageFocus());
        // The event theme is applied first, then replaced by themeId when one is set.
        currentTheme = e.main;
        baseCommonKeyEventHandler.setupKeySequences(this, getTarget());
        if (null != themeId)
            currentTheme = ThemeManager.getTheme(themeId);
        if (null != StbApp.root && !StbApp.sPortalDataError) {
            // Clearing displayRoot forces a full rebuild and re-opens the reloadData path.
            displayRoot = null;
            if (null != StbApp.currentUser)
                StbApp.sApp.mOpApp.onUserInfo(StbApp.currentUser);
            onRootType(StbApp.root);
        }
    }
    private void setupPortalInfo() {
        // Clear the corner icon and any pending end-of-window messages first, so running this
        // again never leaves an old picture or timer behind.
        ThemeManager.sCornerIconUrl = null;
        ThemeManager.sCornerIconLocation = null;
        uiHandler.removeMessages(19);
        uiHandler.removeMessages(20);
        if (null == StbApp.root || null == StbApp.root.portal_info) {
            Log.d(TAG, "setupPortalInfo end");
            return;
        }
        String stayDuration = StbApp.root.portal_info.stayDuration;
        Log.d(TAG, "setupPortalInfo " + StbApp.root.portal_info + " ,stayDuration = " + stayDuration);
        if (!TextUtils.isEmpty(stayDuration)) {
            // stayDuration is in seconds and is stored in ms, so "30" becomes 30000. A non-numeric
            // value throws NumberFormatException.
            BusinessConfig.sEnablePortalAutoToLiveTime = Integer.parseInt(stayDuration) * 1000L;
        }
        String cycleTime = StbApp.root.portal_info.cycleTime;
        if (!TextUtils.isEmpty(cycleTime)) {
            Log.d(TAG, "setupPortalInfo cycleTime = " + cycleTime);
            // cycleTime is in seconds and is stored in ms.
            BusinessConfig.sPortalResumeCheckInterval = Integer.parseInt(cycleTime) * 1000;
        }
        String navigationHiddenFlag = StbApp.root.portal_info.navigationHiddenFlag;
        // Flag 0 maps to scroll type 1 and flag 1 maps to scroll type 2. Any other value leaves
        // the current type unchanged.
        if (!TextUtils.isEmpty(navigationHiddenFlag)) {
            int v = Integer.parseInt(navigationHiddenFlag);
            if (0 == v) {
                BusinessConfig.sPortalDownScrollType = 1;
            } else if (1 == v) {
                BusinessConfig.sPortalDownScrollType = 2;
            }
        }
        Log.d(TAG, "setupPortalInfo sPortalDownScrollType = " + BusinessConfig.sPortalDownScrollType + ", navigationHiddenFlag = " + navigationHiddenFlag);

        long current = System.currentTimeMillis();
        long startTime = -1;
        long endTime = -1;
        String displayStyle = StbApp.root.portal_info.displayStyle;
        String startDate = StbApp.root.portal_info.startDate;
        String endDate = StbApp.root.portal_info.endDate;
        if (!TextUtils.isEmpty(startDate)) {
            try {
                startTime = TimeHelper.formatter_i.parse(startDate).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "setupPortalInfo failed parse startDate = " + startDate);
            }
        }
        if (!TextUtils.isEmpty(endDate)) {
            try {
                endTime = TimeHelper.formatter_i.parse(endDate).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "setupPortalInfo failed parse endDate = " + endDate);
            }
        }
        long delta = endTime - current;
        Log.d(TAG, "setupPortalInfo startTime = " + startTime + ", current = " + current + ", endTime = " + endTime + ", delta = " + delta);
        // The window is [start, end). A missing start stays -1 and never blocks. A missing or
        // unparsable end stays -1, so current < endTime is false and the window never applies.
        if (current >= startTime && current < endTime) {
            if (!TextUtils.isEmpty(displayStyle)) {
                ThemeManager.Theme theme = ThemeManager.getTheme(displayStyle);
                Log.d(TAG, "setupPortalInfo themeId = " + themeId + ", currentTheme.id = " + currentTheme.id + ", theme = " + theme + ", sPortalColorFilter = " + BusinessConfig.sPortalColorFilter);
                if (null != theme) {
                    if (null != theme.themedConfig) {
                        Log.d(TAG, "setupPortalInfo sPortalColorFilter = " + theme.themedConfig.get("sPortalColorFilter"));
                    }
                    ThemeManager.setMainTheme(displayStyle);
                    Log.d(TAG, "setupPortalInfo applyTheme = " + theme.id + ", sPortalColorFilter = " + BusinessConfig.sPortalColorFilter);
                    currentTheme = theme;
                    applyTheme(theme);
                    // delta is the time left until the end date, so message 19 fires when the
                    // theme window closes. For example, an end 10 minutes away gives 600000 ms.
                    uiHandler.sendEmptyMessageDelayed(19, delta);
                }
            }
        }
        String themeImageUrl = StbApp.root.portal_info.themeImageUrl;
        String cornerPictureStartDate = StbApp.root.portal_info.cornerPictureStartDate;
        String cornerPictureEndDate = StbApp.root.portal_info.cornerPictureEndDate;
        String cornerPictureUrl = StbApp.root.portal_info.cornerPictureUrl;
        String cornerPicturePosition = StbApp.root.portal_info.cornerPicturePosition;

        // The corner window reuses startTime and endTime. An empty or unparsable corner date keeps
        // the value from the theme window above instead of -1.
        if (!TextUtils.isEmpty(cornerPictureStartDate)) {
            try {
                startTime = TimeHelper.formatter_i.parse(cornerPictureStartDate).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "setupPortalInfo failed parse cornerPictureStartDate = " + cornerPictureStartDate);
            }
        }
        if (!TextUtils.isEmpty(cornerPictureEndDate)) {
            try {
                endTime = TimeHelper.formatter_i.parse(cornerPictureEndDate).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "setupPortalInfo failed parse cornerPictureEndDate = " + cornerPictureEndDate);
            }
        }
        delta = endTime - current;
        Log.d(TAG, "setupPortalInfo startTime2 = " + startTime + ", current = " + current + ", endTime2 = " + endTime + ", delta2 = " + delta);
        if (current >= startTime && current < endTime) {
            if (!TextUtils.isEmpty(cornerPictureUrl)) {
                ThemeManager.sCornerIconUrl = cornerPictureUrl;
                ThemeManager.sCornerIconLocation = cornerPicturePosition;
                // Message 20 is scheduled for the end of the corner picture window, computed the
                // same way as message 19.
                uiHandler.sendEmptyMessageDelayed(20, delta);
            }
        }
        Log.d(TAG, "setupPortalInfo end");
    }

    public void onContentReachTop(boolean isTop) {
        onContentReachTop(BusinessConfig.sPortalDownScrollType, isTop, -1);
    }

    /**
     * Fullscreen uses scroll type 0 and hides the shadow and title. Leaving it restores the
     * configured type as top.
     */
    public void onContentFullScreen(boolean fullscreen) {
        backToTopHintShowed = true;
        if (fullscreen) {
            onContentReachTop(0, false, -1);
            topShadowView.setVisibility(View.GONE);
            titlePager.setVisibility(View.GONE);
        } else {
            if (!alwaysHideTitle)
                titlePager.setVisibility(View.VISIBLE);
            onContentReachTop(BusinessConfig.sPortalDownScrollType, true, -1);
        }
    }

    public void onContentReachTop(boolean isTop, int position) {
        onContentReachTop(BusinessConfig.sPortalDownScrollType, isTop, position);
    }

    /**
     * downScrollType 0 keeps the content at margin 0. Type 1 slides the content up by base with a
     * shadow. Type 2 slides it up by base plus 50dp, hides the title and draws a divider.
     */
    public void onContentReachTop(int downScrollType, boolean isTop, int position) {
        // Shadow geometry is rebuilt only when the scroll type changes. Type 2 turns it into a 1px
        // divider just above the fixed-height content area.
        if (downScrollType!=lastDownScrollType) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topShadowView.getLayoutParams();
            lp.height = SysUtils.dp2px(downScrollType==1 ? 212 : 152);
            if (downScrollType==2) {
                lp.height = 1;
                lp.topMargin = SysUtils.dp2px(720)-contentLayout.mChildFixedHeight-1;
                topShadowView.setBackgroundDrawable(currentTheme.getGradientDrawable("portal_top_divider"));
                topShadowView.setVisibility(isTop?View.GONE:View.VISIBLE);
            } else {
                lp.topMargin = 0;
                topShadowView.setBackgroundDrawable(null);
            }
            if (downScrollType==0) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
                mlp.topMargin = 0;
                contentLayout.setLayoutParams(mlp);
            }
        }
        if (downScrollType == 1 || downScrollType == 2) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
            // base is negative when the fixed child height is below 720dp. For example, at density
            // 1 a height of 620 gives base -100, so type 1 shifts the content up by 100 and type 2
            // by 50.
            int base = contentLayout.mChildFixedHeight - SysUtils.dp2px(720);
            int newTop;
            if (isTop)
                newTop = 0;
            else if (downScrollType==2)
                newTop = SysUtils.dp2px(50)+base;
            else
                newTop = base;
            Log.d(TAG, "onContentReachTop scrollType = " + downScrollType + ", isTop = " + isTop + ", base = " + base + ", newTop = " + newTop);
            // Only touch the layout params when the margin actually changes, to avoid needless
            // relayouts.
            if (newTop != mlp.topMargin) {
                mlp.topMargin = newTop;
                contentLayout.forceLayout();
                contentLayout.setLayoutParams(mlp);
            }
            if (downScrollType==2) {
                ViewGroup titleParent = (ViewGroup) titleWrap.getParent();
                titleParent.invalidate();
            }
            if (downScrollType == 1) {
                if (null == topShadowView.getBackground())
                    topShadowView.setBackgroundResource(R.drawable.portal_top_part_shadow);
                topShadowView.setVisibility(isTop ? View.GONE : View.VISIBLE);
                // Scroll type 1 forces isTop to true once the shadow is set, so the hint, clipping
                // and title handling below always act as if the content were at the top.
                isTop = true;
            }
        }
        lastDownScrollType = downScrollType;
        Log.d(TAG, "onContentReachTop isTop=" + isTop + ", position=" + position);
        // The back-to-top hint shows once per scroll-down past the configured position and is
        // re-armed at the top.
        if (!isTop && position >= BusinessConfig.sPortalShowBackToTopHintPos) {
            if (!backToTopHintShowed) {
                Messager.show(StringConfig.textWithIconFont(StringConfig.sBackToTopHint), 3000);
                backToTopHintShowed = true;
            }
        } else
            backToTopHintShowed = false;
        // Everything below runs only when the top state flips.
        if (this.isTop == isTop)
            return;
        this.isTop = isTop;
        Log.d(TAG, "onContentReachTop hideScrollMsg=" + hideScrollMsg(currentTheme));
        if (downScrollType == 2) {
            // With type 2, children may draw outside the content only while scrolled down.
            contentLayout.setClipChildren(!isTop);
            contentLayout.setClipToPadding(!isTop);
            if (!hideScrollMsg(currentTheme))
                scrollMsg.setVisibility(View.VISIBLE);
            topShadowView.setVisibility(isTop ? View.GONE : View.VISIBLE);
            topBgView.setVisibility(View.VISIBLE);
        } else if (isTop) {
            contentLayout.setClipChildren(false);
            contentLayout.setClipToPadding(false);
            if (!hideScrollMsg(currentTheme))
                scrollMsg.setVisibility(View.VISIBLE);
            topShadowView.setVisibility(View.GONE);
            topBgView.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setClipChildren(true);
            contentLayout.setClipToPadding(true);
            scrollMsg.setVisibility(View.GONE);
            // Themes with rounded buttons keep children unclipped and show the shadow even when
            // scrolled.
            if (null != lastTheme && lastTheme.useRoundedButton) {
                contentLayout.setClipChildren(false);
                contentLayout.setClipToPadding(false);
                if (null == topShadowView.getBackground())
                    topShadowView.setBackgroundResource(R.drawable.portal_top_part_shadow);
                topShadowView.setVisibility(View.VISIBLE);
            }
            topBgView.setVisibility(View.INVISIBLE);
        }
        if (downScrollType == 2) {
            titlePager.setVisibility(isTop && !alwaysHideTitle ? View.VISIBLE : View.GONE);
            titlePager.forceLayout();
            titlePager.requestLayout();
            ViewGroup titleParent = (ViewGroup) titleWrap.getParent();
            titleParent.forceLayout();
            titleParent.requestLayout();
            titleParent.postInvalidateDelayed(50);
            titleParent.postInvalidateDelayed(150);
            titleParent.postInvalidateDelayed(300);
        }
        // topWrap and the title padding are only updated while the title pager is visible.
        if (titlePager.getVisibility() != View.VISIBLE)
            return;
        if (isTop)
            topWrap.setVisibility(View.VISIBLE);
        else
            topWrap.setVisibility(View.GONE);
        titleWrap.setPadding(0, 0, isTop ? 0 : StbApp.dp2px(17), 0);
        ViewGroup titleParent = (ViewGroup) titleWrap.getParent();
        titleParent.forceLayout();
        titleParent.requestLayout();
    }

    protected float getTitleWidth() {
        float titleWidth = BusinessConfig.sPortalTitleWidth;
        if (extWidth > 0)
            titleWidth = extWidth - (1280f - BusinessConfig.sPortalTitleWidth);
        return titleWidth;
    }

    protected void centerTitlePager() {
        int align = BusinessConfig.sPortalTitleAlign;
        if (!isDefaultHome && null != currentTheme) {
            Object alignObj = currentTheme.getThemedConfig("sPortalTitleAlign");
            if (null != alignObj)
                align = Double.valueOf(String.valueOf(alignObj)).intValue();
        }
        // Align 1 means left-aligned with no offset.
        if (align == 1) {
            titlePager.setTranslationX(0);
            return;
        }
        float totalWidth = 0;
        boolean keepFoldMenuExpand = 1 == BusinessConfig.getExtIntOption("portal.keep.fold.menu.expand", 0);
        Log.d(TAG, "centerTitlePager keepFoldMenuExpand = " + keepFoldMenuExpand);
        // pageWidth values are fractions of the title width. An expanded fold menu counts its
        // foldPageWidth instead. menuList must not be null here.
        for (MenuEntry e : menuList) {
            if (e.keepExpand && e.isFoldMenu && e.foldPageWidth > 0)
                totalWidth += e.foldPageWidth;
            else
                totalWidth += e.pageWidth;
        }
        Log.d(TAG, "centerTitlePager total = " + totalWidth);
        if (totalWidth > 1)
            titlePager.setTranslationX(0);
        else
            titlePager.setTranslationX(StbApp.dp2px((int) (getTitleWidth()*(1-totalWidth) / 2)));
    }

    public void moveToIpColumn() {
        if (null == menuList) {
            return;
        }
        // Select the first column whose label is IP. With no such column the current page is kept.
        for (int i = 0; i < menuList.size(); i++) {
            MenuEntry e = menuList.get(i);
            if (null != e.label && PortalConfig.isLabelIP(e.label.labelPosition)) {
                titlePager.setCurrentItem(i);
                return;
            }
        }
    }
}
