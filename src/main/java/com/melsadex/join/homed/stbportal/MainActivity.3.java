package com.melsadex.join.homed.stbportal;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.KeySequenceDetector;
import cn.melsadex.android.util.ThreadUtils;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.ScrollTextViewX;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.ad.widget.TextAdLoader;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.homed.stbportal.ui.TitleWrapper;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.melsadex.join.topway.homed.widget.RoundedImageView;
import java.util.Arrays;

public class MainActivity extends ClientActivity implements View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands, SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    static final String TAG = MainActivity.class.getSimpleName() + "_portal";

    public boolean isDefaultHome = true;
    TopTitleWidget titleWidget;
    TitleWrapper titleWrap;
    TextPaint titlePaint;
    public ViewPager2 titlePager,contentLayout;
    private int textFocusZoomStyle;

    ImageView logoView,netStateView;
    TextView weatherView,timeView;
    FlowAdapterLayout topUserList;
    TopUserListAdapter topUserListAdapter;

    public ScrollTextViewX scrollMsg;
    public View scrollMsgIcon;

    Button btnSearch, btnSettings, btnUserCenter;
    View btnLine, topBgView;
    Button btnUname;
    ImageView btnUpic;

    public ImageFetcher imgFetcher;

    // last applied theme; applying the same theme again is skipped
    ThemeManager.Theme lastTheme;
    public boolean isTop = true;
    public String lastBgUrl,pendingCurrentUrl;
    TextAdLoader textAdLoader;

    public KeySequenceDetector mKeySeqDetector;

    public void applyTheme(ThemeManager.Theme t) {
        // Calls off the main thread are logged with a stack trace and dropped, not re-posted, so
        // the caller must switch threads itself.
        if (!ThreadUtils.isMainThread()) {
            Log.w(TAG, "applyTheme from wrong thread ignored", new RuntimeException());
            return;
        }
        // This is a reference comparison. Passing the same Theme object again does nothing, but an
        // equal copy is applied in full.
        if (t == lastTheme) {
            return;
        }

        int titlePageMargin = BusinessConfig.getExtIntOption("portal.title.page.margin", 0);
        int pageMarginPx = StbApp.dp2px(titlePageMargin);
        float focusZoomMax = BusinessConfig.getExtNumOption("portal.title.focus.zoom", 0).floatValue();
        textFocusZoomStyle = BusinessConfig.getExtIntOption("portal.title.text.focus.zoom", 0);
        Log.d(TAG, "applyTheme id=" + t.id + ", isImageFocus= " + t.isImageFocus() + ", portalLabelBg= " + BusinessConfig.sPortalLabelBackground + ", titlePageMargin = " + titlePageMargin + ", pageMargin = " + pageMarginPx + ", getPageMargin = " + titlePager.getPageMargin()+
                ", focusZoom = " + focusZoomMax + ", textFocusZoomStyle = " + textFocusZoomStyle + ", thread=" + Thread.currentThread() + ", this=" + this);
        // The zoom is applied only when the option is positive. A value of 0 or below leaves
        // whatever zoom the selector already had.
        if (focusZoomMax > 0) {
            titlePager.getViewGroupSelector().setFocusZoom(focusZoomMax);
        }
        // lastTheme is recorded here, after the title zoom and before any view is updated.
        lastTheme = t;
        titlePager.setFocusItemOffset(BusinessConfig.sPortalLabelFocusOffset);
        // The margin is set only when it differs from the current one. The option is in dp, so the
        // default 0 gives 0 px.
        if (titlePager.getPageMargin() != pageMarginPx)
            titlePager.setPageMargin(pageMarginPx);

        // The right logo is optional in the layout. When a logo image exists, the user list sits
        // left of it with no right padding. Without one, the rule is removed and 73dp of padding
        // takes its place.
        ImageView rightLogo = (ImageView) findViewById(R.id.right_layout);
        if (rightLogo != null) {
            ThemeManager.ImageItem ii = t.getImgFile("portal_logo_right");
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topUserList.getLayoutParams();
            RelativeLayout.LayoutParams lpif = (RelativeLayout.LayoutParams) rightLogo.getLayoutParams();
            if (ii != null && ii.margin != null) {
                ThemeWidgetBuilder.setMargin(lpif, ii.margin);
            } else {
                ThemeWidgetBuilder.setMargin(lpif, 0, 0, 73, 10);
            }
            if (ii != null) {
                t.loadImage(rightLogo, ii, imgFetcher);
                lpif.leftMargin = SysUtils.dp2px(5);
                lp.addRule(RelativeLayout.LEFT_OF, rightLogo.getId());
                topUserList.setPadding(topUserList.getPaddingLeft(), topUserList.getPaddingTop(), 0, topUserList.getPaddingBottom());
            } else {
                lpif.leftMargin = 0;
                rightLogo.setImageDrawable(null);
                lp.removeRule(RelativeLayout.LEFT_OF);
                topUserList.setPadding(topUserList.getPaddingLeft(), topUserList.getPaddingTop(), SysUtils.dp2px(73), topUserList.getPaddingBottom());
            }
        }
        // This runs before the scroll text is styled below, so the theme's typeface and size
        // override the color and size set from the title line.
        bindTitleWidget(t);
        bindTopRight(t);

        // Example mappings: a switch of 0 gives mode -1 and paging type 0, 1 gives mode 1 and type
        // 0, and 2 gives mode 1 and type 1.
        contentLayout.setInterPageFocusMode(BusinessConfig.sPortalContentArrowSwitch > 0 ? 1 : -1);
        contentLayout.specialPagingType = BusinessConfig.sPortalContentArrowSwitch == 2 ? 1 : 0;

        if (t.useRoundedButton) {
            int m = StbApp.dp2px(8);
            titlePager.setPadding(0, m, 0, m);
        } else {
            titlePager.setPadding(0, 0, 0, 0);
        }

        if (t.portalLogoImage != null) {
            t.loadImage(logoView, t.portalLogoImage, imgFetcher);
            ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
            if (t.portalLogoImage.margin != null) {
                ThemeWidgetBuilder.setMargin(rlp, t.portalLogoImage.margin);
            } else {
                ThemeWidgetBuilder.setMargin(rlp, 73, 0, 0, 10);
            }
            logoView.setLayoutParams(rlp);
        } else if (isDefaultHome && 1 == BusinessConfig.getExtIntOption("portal.left.logo", 1)) {
            logoView.setImageResource(R.drawable.portal_logo1);
        } else {
            logoView.setImageDrawable(null);
        }

        topBgView.setBackgroundDrawable(new ColorDrawable(t.portalTopBgColor));
        btnUname.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
        btnUname.setBackgroundDrawable(ResUtils.getDrawableList(t.primaryFocusColor, 0));
        btnUname.setTypeface(t.primaryTypeface);
        btnUname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);

        ThemeManager.ButtonItem topUserIcon = ThemeManager.getButton("portal_top_user_fixed", "portal_top_user");
        if (topUserIcon != null) {
            ThemeWidgetBuilder.setTextStyle(t, topUserIcon, btnUname);
            ThemeWidgetBuilder.setPadding(btnUname, topUserIcon);
        }

        weatherView.setTypeface(t.primaryTypeface);
        weatherView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);
        timeView.setTypeface(t.primaryTypeface);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);
        titlePaint.setTextSize(StbApp.dp2px(t.textDp28));
        titlePaint.setTypeface(t.primaryTypeface);

        if (btnUpic instanceof RoundedImageView) {
            ((RoundedImageView) btnUpic).setRadius(SysUtils.dp2px(BusinessConfig.sPortalUserIconCorner));
        }
        btnUpic.setBackgroundDrawable(ResUtils.getDrawableList(t.primaryFocusColor, 0));
        // Image-focus themes get a bottom line color of 0.
        titleWrap.setBottomLineColor(t.isImageFocus() ? 0 : t.primaryFocusColor);
        scrollMsg.getPaint().setTypeface(t.primaryTypeface);
        scrollMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);
        scrollMsg.scrollStrategy = BusinessConfig.sPortalScrollMsgStrategy;
        scrollMsg.refreshDelta = BusinessConfig.sPortalScrollMsgRefresh;
        scrollMsg.setSpeed(BusinessConfig.sPortalScrollMsgSpeed);

        // An empty theme message falls back to the default string.
        if (TextUtils.isEmpty(t.portalScrollMessage)) {
            scrollMsg.setText(StringConfig.sPlentyProgMeetDemand);
        } else {
            scrollMsg.setText(t.portalScrollMessage);
        }
        updateScrollMsgIcon();

        // The remembered URLs are dropped once the theme background is loaded, so later
        // comparisons start from none.
        loadThemeBg(t);
        lastBgUrl = null;
        pendingCurrentUrl = null;

        btnSearch.setTypeface(t.primaryTypeface);
        Log.d(TAG, "applyTheme:  sPortalSearch" + StringConfig.sPortalSearch);
        btnSearch.setText(StringConfig.sPortalSearch);
        btnSearch.setBackgroundDrawable(ResUtils.getDrawableList(t.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
        btnSearch.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
        btnSearch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);
        btnSettings.setTypeface(t.primaryTypeface);
        btnSettings.setBackgroundDrawable(ResUtils.getDrawableList(t.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
        btnSettings.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
        btnSettings.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);

        btnUserCenter.setTypeface(t.primaryTypeface);
        btnUserCenter.setBackgroundDrawable(ResUtils.getDrawableList(t.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
        btnUserCenter.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
        btnUserCenter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);

        if (t.isImageFocus() && !t.noFocusFrameForText) {
            handleTopEdgeView(btnSearch, true);
            handleTopEdgeView(btnSettings, true);
            handleTopEdgeView(btnUserCenter, true);
            handleTopEdgeView(btnUpic, true);
            handleTopEdgeView(btnUname, true);
        } else {
            handleTopEdgeView(btnSearch, false);
            handleTopEdgeView(btnSettings, false);
            handleTopEdgeView(btnUserCenter, false);
            handleTopEdgeView(btnUpic, false);
            handleTopEdgeView(btnUname, false);
        }

        // A theme-supplied search focus image overrides the focus frames chosen just above. The
        // three buttons are forced onto the framed path, and all four backgrounds are cleared
        // until the image arrives.
        if (t.portalSearchFocusId != null) {
            handleTopEdgeView(btnSearch, true);
            handleTopEdgeView(btnSettings, true);
            handleTopEdgeView(btnUserCenter, true);
            btnSearch.setBackgroundDrawable(null);
            btnSettings.setBackgroundDrawable(null);
            btnUserCenter.setBackgroundDrawable(null);
            btnUname.setBackgroundDrawable(null);

            StaticResources.setTagForHost("top_btn_bg", new IDrawableHost() {
                @Override
                public Drawable getDrawable(String source) {
                    return null;
                }

                @Override
                public void setDrawable(String source, Drawable d) {
                    // A null drawable is ignored, so the buttons keep no background. Each view
                    // gets its own clone because a Drawable holds one callback and shared state,
                    // so one instance cannot back several views.
                    if (d != null) {
                        btnSearch.setBackgroundDrawable(ResUtils.getDrawableList(new ColorDrawable(Color.TRANSPARENT), StaticResources.clone(d)));
                        btnSettings.setBackgroundDrawable(ResUtils.getDrawableList(new ColorDrawable(Color.TRANSPARENT), StaticResources.clone(d)));
                        btnUserCenter.setBackgroundDrawable(ResUtils.getDrawableList(new ColorDrawable(Color.TRANSPARENT), StaticResources.clone(d)));
                        btnUname.setBackgroundDrawable(StaticResources.clone(d));
                    }
                }

                @Override
                public Resources getResources() {
                    return null;
                }
            }, null);
        }

        // The wrapper and the text are hidden together. When shown, the wrapper always becomes
        // visible, but the text only does while isTop holds, so it stays as it was otherwise.
        if (hideScrollMsg(t)) {
            ((View) scrollMsg.getParent()).setVisibility(View.GONE);
            scrollMsg.setVisibility(View.GONE);
        } else {
            ((View) scrollMsg.getParent()).setVisibility(View.VISIBLE);
            Log.d(TAG, "applyTheme isTop=" + isTop);
            if (isTop) {
                scrollMsg.setVisibility(View.VISIBLE);
            }
        }

        if (t.portalNoUserInfo) {
            btnSettings.setVisibility(BusinessConfig.sPortalRightSettingsBtn ? View.VISIBLE : View.GONE);
            btnUserCenter.setVisibility(BusinessConfig.sPortalRightUserCenterBtn ? View.VISIBLE : View.GONE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)btnSettings.getLayoutParams();
            if(! BusinessConfig.sPortalRightUserCenterBtn) {
                // With the user center hidden, settings gets a 10dp left margin. Otherwise it has
                // none.
                layoutParams.leftMargin = SysUtils.dp2px(10);
            }else{
                layoutParams.leftMargin = 0;
            }
            btnSettings.setLayoutParams(layoutParams);
            btnSearch.setNextFocusLeftId(btnUserCenter.getId());
            btnUname.setVisibility(View.GONE);
            btnUpic.setVisibility(View.GONE);
            topUserList.setVisibility(View.GONE);
        } else {
            btnUserCenter.setVisibility(View.GONE);
            if (BusinessConfig.sPortalLeftSettingsBtn) {
                btnSettings.setVisibility(View.VISIBLE);
                btnSettings.setNextFocusRightId(0);
                btnSearch.setNextFocusRightId(btnSettings.getId());
            } else {
                btnSettings.setVisibility(View.GONE);
                btnSearch.setNextFocusRightId(btnUpic.getId());
            }

            // Left focus points back to the search button, so the left key does not leave it.
            btnSearch.setNextFocusLeftId(btnSearch.getId());

            // Name and picture visibility is set only when this op returns null. A non-null result
            // leaves them as they were.
            if (StbApp.sApp.mOpApp.commonOp(89, this) == null) {
                btnUname.setVisibility(View.VISIBLE);
                if (BusinessConfig.sPortalIsShowUserIcon)
                    btnUpic.setVisibility(View.VISIBLE);
                else {
                    // INVISIBLE keeps the icon's space, so the name does not shift.
                    btnUpic.setVisibility(View.INVISIBLE);
                }
            }
        }

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btnLine.getLayoutParams();
        if (t.portalSearchBtnRight) {
            // In RelativeLayout an anchor id of 0 clears that rule. This switches the line between
            // the two anchors without leaving both set.
            rlp.addRule(RelativeLayout.RIGHT_OF, 0);
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.right_wrap);
        } else {
            rlp.addRule(RelativeLayout.LEFT_OF, 0);
            rlp.addRule(RelativeLayout.RIGHT_OF, R.id.logo);
        }
        Log.d(TAG, "applyTheme portalEnableNetstateIcon=" + t.portalEnableNetstateIcon);
        // When a right-side title line exists for this target, the net state icon's padding is
        // left as it is.
        ThemeManager.TitleLine tli = ThemeManager.getTitleLine(getTarget() + "_right", null);
        if (t.portalEnableNetstateIcon) {
            netStateView.setVisibility(View.VISIBLE);
            updateNetStateImage(StbApp.netState);
            if (tli == null)
                netStateView.setPadding(StbApp.dp2px(4), 0, 0, 0);
        } else {
            netStateView.setVisibility(View.INVISIBLE);
            netStateView.setImageDrawable(null);
            if (tli == null) {
                netStateView.setPadding(0, 0, 0, 0);
            }
        }

        if (isDefaultHome && (BusinessConfig.sPortalSearchDisplay == 0 || PlaylistManager.isPlaylistAccount())) {
            // An empty URL stops the loader but keeps it.
            btnSearch.setVisibility(View.GONE);// 播放单下面默认隐藏搜索按钮(不显示跑马灯搜索)
        } else {
            int n = t.getThemedNumberConfig("sPortalSearchDisplay", BusinessConfig.sPortalSearchDisplay).intValue();
            btnSearch.setVisibility(n != 0 ? View.VISIBLE : View.GONE);
        }

        setLeftIcon(btnSearch, t, R.drawable.portal_icon_search1);
        setLeftIcon(btnUserCenter, t, R.drawable.portal_icon_user);
        setLeftIcon(btnSettings, t, R.drawable.portal_icon_settings);

        if (isDefaultHome) {
            StbApp.sApp.mOpApp.portalApplyTheme(this, t);
        }
        StbApp.sApp.mOpApp.commonOp(86, this, isDefaultHome);

        // Any pending message 2 is removed first, so at most one stays queued.
        uiHandler.removeMessages(2);
        this.uiHandler.sendEmptyMessage(2);

        if (topUserListAdapter != null) {
            topUserListAdapter.notifyDataSetChanged();
        }
        // Patterns are replaced only on the default home with a non-null list. Otherwise the
        // earlier patterns stay active.
        if (isDefaultHome && BusinessConfig.sPortalKeySequenceList != null) {
            mKeySeqDetector.clearPatterns();
            for (KeySequenceDetector.SequenceItem item : BusinessConfig.sPortalKeySequenceList) {
                Log.d(TAG, "add pattern " + item.id + ", keys=" + Arrays.toString(item.keys) + ", intent=" + item.intent);
                mKeySeqDetector.addPattern(item);
            }
        }
        // This runs only if the scroll text is visible at this point. If it is hidden, an existing
        // loader is left untouched.
        if (isDefaultHome && scrollMsg.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(BusinessConfig.sHomedAdIdPortalText)) {
                if (textAdLoader == null) {
                    // The loader is built once and reused on later theme changes. Its host
                    // captures the theme it was created with, so hideText falls back to that
                    // theme's message.
                    textAdLoader = new TextAdLoader(new TextAdLoader.ITextHost() {
                        @Override
                        public void showEntry(AdListResp.AdItem mEntry) {
                            scrollMsg.setText(mEntry.fly);
                            updateScrollMsgIcon();
                            scrollMsg.startScroll(-1);
                        }

                        @Override
                        public void hideText() {
                            if (BusinessConfig.sPortalScrollLoadedFailToShowDefault) {
                                if (TextUtils.isEmpty(t.portalScrollMessage)) {
                                    scrollMsg.setText(StringConfig.sPlentyProgMeetDemand);
                                } else {
                                    scrollMsg.setText(t.portalScrollMessage);
                                }
                                updateScrollMsgIcon();
                            } else {
                                scrollMsg.pauseScroll();
                                scrollMsg.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public boolean canShowText() {
                            return scrollMsg.getVisibility() == View.VISIBLE;
                        }
                    });
                }
                // One hour is 3,600,000 ms, which fits in an int.
                textAdLoader.setDataPollingDelay((int) DateUtils.HOUR_IN_MILLIS);
                Object result = StbApp.sApp.mOpApp.commonOp(49, textAdLoader);
                // The op's result is used only if it implements the custom loader interface.
                // Anything else, including null, keeps the built-in loading.
                if (result instanceof TextAdLoader.ICustomAdDataLoader) {
                    textAdLoader.customAdDataLoader = (TextAdLoader.ICustomAdDataLoader) result;
                }

                String url = StbApp.sApp.mOpApp.getAdUrl(BusinessConfig.sHomedAdIdPortalText, null);

                // An empty URL stops the loader but keeps it for a later theme. An empty ad id
                // below stops it and drops it.
                if(TextUtils.isEmpty(url)){
                    textAdLoader.stopAd();
                }else {
                    textAdLoader.setAdUri(url);
                }

            } else if (textAdLoader != null) {
                textAdLoader.stopAd();
                textAdLoader = null;
            }
        }
        // Color filters are applied only when no label list is configured.
        if(TextUtils.isEmpty(BusinessConfig.sPortalColorFilterLabels))
            setColorFilters();
        Log.d(TAG, "applyTheme end");
    }

    /**
     * This does nothing when there is no title widget. A "scroll" entry in the title line restyles
     * the scroll wrapper, and the tag "fs" drops its left and right anchors.
     */
    public void bindTitleWidget(ThemeManager.Theme t) {
        if (titleWidget != null) {
            String target = getTarget();
            ThemeManager.TitleLine tli = ThemeManager.getTitleLine(target, null);
            titleWidget.bindData(t, imgFetcher, tli);
            if (tli != null && tli.other_views != null) {
                ThemeManager.ButtonItem scrollItem = tli.other_views.get("scroll");
                if (scrollItem != null) {
                    View scrollWrap = (View) scrollMsg.getParent();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollWrap.getLayoutParams();
                    if ("fs".equals(scrollItem.tag)) {
                        lp.removeRule(RelativeLayout.LEFT_OF);
                        lp.removeRule(RelativeLayout.RIGHT_OF);
                    }
                    if (!TextUtils.isEmpty(scrollItem.text_color)) {
                        scrollMsg.setTextColor(ThemeManager.parseColor(scrollItem.text_color));
                    }
                    if (scrollItem.text_size > 0) {
                        scrollMsg.setTextSize(SysUtils.dp2px(scrollItem.text_size));
                    }
                    ThemeWidgetBuilder.setMargin((ViewGroup.MarginLayoutParams) scrollWrap.getLayoutParams(), scrollItem.margin);
                }
            }
        }
    }

    /**
     * The icon becomes INVISIBLE, keeping its space, when the text is empty. A null icon view is
     * skipped.
     */
    private void updateScrollMsgIcon() {
        if (scrollMsgIcon!=null) {
            scrollMsgIcon.setVisibility(TextUtils.isEmpty(scrollMsg.getText())? View.INVISIBLE : View.VISIBLE);
        }
    }

}
