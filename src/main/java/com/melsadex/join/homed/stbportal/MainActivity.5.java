package com.melsadex.join.homed.stbportal;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager2;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.ScrollTextViewX;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.otto.OttoMuteState;
import com.melsadex.join.homed.stb.settings.HomedSettingsActivity;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import com.melsadex.join.homed.stbportal.ui.FragmentFactory;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import java.util.List;

public class MainActivity extends ClientActivity implements
        View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands, SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    final static String TAG = MainActivity.class.getSimpleName() + "_portal";

    public PortalOverlay portalOverlay;

    public List<MenuEntry> menuList;
    public View keyDownFocus;
    SelectorRelativeLayout rootLayout;
    FlowAdapterLayout topUserList;
    Button btnSearch;
    View btnLine;
    Button btnUname;
    ImageView btnUpic;
    AnimUtils.ShakeAnimator shaker;

    public ViewPager2 titlePager;
    public ViewPager2 contentLayout;
    public ScrollTextViewX scrollMsg;
    protected AudioManager mAudioManager;
    TextView timeView;
    private MenuEntry foldMenuEntry;
    public MenuEntry currentMenuEntry;

    SparseArray<Drawable> focusDrawableMap = new SparseArray<>();

    ViewGroupSelector rootSelector;

    OttoMuteState ottoMuteState = new OttoMuteState();

    TextView weatherView;
    public View topWrap, rightWrap;
    ImageView netStateView;
    TopUserListAdapter topUserListAdapter;

    ThemeManager.Theme lastTheme;
    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;
    long lastWeatherUpdateTime;

    public boolean isDefaultHome = true;
    private boolean lastLabelCollected = false;
    private boolean labelToContent = false;
    public boolean isTop = true;

    private void initSelector() {

        // Cached by resource id so the old-style lookup can map FocusConfig.drawableId to a
        // drawable.
        focusDrawableMap.append(R.drawable.portal_focus_rect, getResources().getDrawable(R.drawable.portal_focus_rect));
        rootSelector = rootLayout.getViewGroupSelector();
        rootSelector.setSelector(focusDrawableMap.get(R.drawable.portal_focus_rect));
        rootSelector.setMultiSelectorTransitionEnabled(true);
        rootSelector.setDrawSelectorOnTop(false);
        rootSelector.disableSelectorMovement(true);
        rootSelector.enableSelectorAnimation(true);
        rootSelector.setSelectorHost(new ViewGroupSelector.BaseSelectorHost() {

            Rect padding;

            @Override
            public void getPadding(Drawable selector, Rect out) {
                if (padding != null)
                    out.set(padding);
                else
                    super.getPadding(selector, out);
            }

            @Override
            public View getSelectorView(ViewGroup group) {
                // If the focus belongs to a nested selector hosted by another group, that group
                // draws the frame. Returning null avoids drawing two frames.
                View f = group.findFocus();
                if (f != null) {
                    ViewGroupSelector vgs = ViewGroupSelector.getParentSelector(f);
                    if (vgs != null && vgs.getHost() != group)
                        return null;
                }
                // the content area draws its own focus, don't catch it.
                if (contentLayout.hasFocus())
                    return null;

                return group.findFocus();
            }

            @Override
            public Drawable getSelector(View v) {
                // Cleared on every lookup so getPadding does not reuse the padding of a previously
                // focused view when this one has none.
                padding = null;
                // is search box or user list has focus
                if ((v.getParent() == btnLine || v.getParent() == topUserList) && currentTheme != null && currentTheme.portalSearchFocusId != null) {
                    Drawable ret = currentTheme.getFocusDrawable(currentTheme.portalSearchFocusId);
                    if (ret != null) {
                        padding = currentTheme.getFocusPadding(currentTheme.portalSearchFocusId);
                        return ret;
                    }
                }

                // is custom view has focus ?
                if (currentTheme != null && !currentTheme.noFocusFrameForText) {
                    FocusConfig fConfig = (FocusConfig) v.getTag(R.id.tag_focus_type);
                    if (fConfig != null && fConfig.fMapId != null) {
                        Drawable ret = currentTheme.getFocusDrawable(fConfig.fMapId);
                        if (ret != null) {
                            padding = currentTheme.getFocusPadding(fConfig.fMapId);
                            return ret;
                        }
                    }
                    Drawable ret = currentTheme.getFocusDrawable("main");
                    if (ret != null) {
                        padding = currentTheme.getFocusPadding("main");
                        return ret;
                    }
                }

                // not found drawable, use old style
                FocusConfig fConfig = (FocusConfig) v.getTag(R.id.tag_focus_type);
                if (fConfig != null) {
                    // When the title pager has focus, the frame jumps instead of animating.
                    rootSelector.enableSelectorAnimation(!titlePager.hasFocus());
                    if (titlePager.hasFocus())
                        rootSelector.resetSelector();
                    rootSelector.setDrawSelectorOnTop(fConfig.onTop);

                    // Only drawables appended to focusDrawableMap resolve here. Any other id gives
                    // null and no frame.
                    return focusDrawableMap.get(fConfig.drawableId);
                }

                return null;
            }
        });

        rootSelector.setFocusTranslator(new ViewGroupSelector.IFocusTranslator() {
            Rect subFocs = new Rect();

            @Override
            public void translateView(View v, boolean focusChanged, float progress) {
                FocusConfig fConfig = (FocusConfig) v.getTag(R.id.tag_focus_type);
                if (fConfig == null)
                    return;
                float focusZoom = fConfig.zoom;
                // A zoom of 0 means the view does not scale, so its scale is left untouched.
                if (focusZoom == 0)
                    return;
                // Scale goes from 1 at progress 0 to 1+zoom at progress 1. With zoom 0.1, progress
                // 0.5 gives a scale of 1.05.
                float calcZoom = 1 + focusZoom * progress;
                v.setScaleX(calcZoom);
                v.setScaleY(calcZoom);
            }

            @Override
            public void translateSelector(Rect selectorBounds, View fromView) {
                FocusConfig fConfig = (FocusConfig) fromView.getTag(R.id.tag_focus_type);
                if (fConfig == null)
                    return;
                float focusZoom = fConfig.zoom;
                if (focusZoom == 0)
                    return;
                fromView.getFocusedRect(subFocs);
                int w = (int) (subFocs.width() * focusZoom);
                int h = (int) (subFocs.height() * focusZoom);
                selectorBounds.left -= w / 2;
                selectorBounds.right += w / 2;
                selectorBounds.top -= h / 2;
                selectorBounds.bottom += h / 2;
            }
        });

        ViewGroupSelector vgs = titlePager.getViewGroupSelector();
        vgs.loadingSelectorRefreshDelay = 1000;
        vgs.setMultiSelectorTransitionEnabled(true);
        // A transparent placeholder. The real drawable comes from the host below per focused view.
        vgs.setSelector(new ColorDrawable(0)); // set a dummy one
        vgs.setDrawSelectorOnTop(false);
        vgs.disableSelectorMovement(true);
        vgs.enableSelectorAnimation(true);
        vgs.setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public View getSelectorView(ViewGroup parent) {
                return parent.findFocus();
            }

            @Override
            public Drawable getSelector(View v) {
                if (currentTheme != null) {
                    FocusConfig fConfig = (FocusConfig) v.getTag(R.id.tag_focus_type);
                    if (fConfig != null) {
                        if (fConfig.noFocusFrame)
                            return null;
                        if (fConfig.fMapId != null) {
                            Drawable ret = currentTheme.getFocusDrawable(fConfig.fMapId);
                            if (ret != null)
                                return ret;
                        }
                    }

                    if (currentTheme.useRoundedButton) {
                        Drawable ret = currentTheme.getFocusDrawable("rrect_r22");
                        if (ret != null)
                            return ret;
                    }
                    Drawable ret = currentTheme.getFocusDrawable("main");
                    if (ret != null)
                        return ret;
                }

                return null;
            }
        });
        shaker = new AnimUtils.ShakeAnimator(new int[]{1, 1, 1, 1});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown keyCode = " + keyCode);
        // The current fragment gets the key first while the content has focus. If it consumes the
        // key, no portal handling runs.
        if (contentLayout.hasFocus()) {
            Object currentFragment = getCurrentFragment();
            if (currentFragment instanceof View.OnKeyListener) {
                if (((View.OnKeyListener) currentFragment).onKey(getCurrentFocus(), keyCode, event)) {
                    Log.d(TAG, "onKeyDown keyCode = " + keyCode + ", consumed by " + currentFragment);
                    return true;
                }
            }
        }

        // request collecting label data

        if (titlePager.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            Log.d(TAG, "onKeyDown: collect label data lastLabelCollected = " + lastLabelCollected
                    + " ,foldMenuEntry = " + foldMenuEntry);
            labelToContent = true;

            // Only one pending request (message 16) is kept, so repeated DOWN presses do not queue
            // duplicates.
            uiHandler.removeMessages(16);
            Message msg = new Message();
            // The folded entry takes priority over the current menu entry.
            if (foldMenuEntry != null)
                msg.obj = foldMenuEntry;
            else
                msg.obj = getCurrentMenuEntry();


            msg.arg1 = 0;
            msg.what = 16;
            // The request is sent only when the last label data was not yet collected. The
            // fragment focus step below still runs either way.
            if (!lastLabelCollected) {
                uiHandler.sendMessage(msg);
            }

            Object currentFragment = getCurrentFragment();
            if (currentFragment instanceof FragmentFactory.IPortalFragmentFocus) {
                if (((FragmentFactory.IPortalFragmentFocus) currentFragment).focusForKey(event)) {
                    Log.d(TAG, "onKeyDown keyCode = " + keyCode + ", consumed by " + currentFragment + " for focusForKey");
                    return true;
                }
            }
        }
        keyDownFocus = getCurrentFocus();
        View focus = getCurrentFocus();
        // 50dp in pixels. At density 2 this is 100px, so UP jumps to the title pager when the gap
        // between the focus top and the pager bottom is above -50 and at most 100px.
        int deltaY = (int) (50 * getResources().getDisplayMetrics().density);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The focused view gets the key first, so this runs only for a LEFT it left
                // unconsumed. With looping it wraps to the last item. The key is consumed either
                // way, so focus never leaves the pager sideways.
                if (titlePager.hasFocus()) {
                    if (BusinessConfig.sPortalL1ArrowLoop && menuList != null && menuList.size() > 1) {
                        titlePager.setCurrentItem(menuList.size() - 1);
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // RIGHT on the search button opens the hidden user list first.
                if (btnSearch.hasFocus() && topUserListAdapter != null && topUserList.getVisibility() != View.VISIBLE) {
                    if (toggleTopUserList(true))
                        return true;
                }
                if (titlePager.hasFocus()) {
                    // RIGHT wraps to item 0 with looping. It is consumed either way.
                    if (BusinessConfig.sPortalL1ArrowLoop && menuList != null && menuList.size() > 1) {
                        titlePager.setCurrentItem(0);
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // UP from the title pager opens the top user list unless the theme hides user
                // info.
                if (titlePager != null && titlePager.hasFocus() && lastTheme != null && !lastTheme.portalNoUserInfo && topUserListAdapter != null) {
                    toggleTopUserList(true);
                    return true;
                }
                focus = getCurrentFocus();
                if (focus != null) {
                    if (titlePager != null && !titlePager.hasFocus() && titlePager.getVisibility() == View.VISIBLE) {
                        int[] xy = new int[2];
                        focus.getLocationOnScreen(xy);
                        int y0 = xy[1];
                        titlePager.getLocationOnScreen(xy);
                        int delta = y0 - xy[1] - titlePager.getHeight();
                        if (delta > -deltaY / 2 && delta <= deltaY) {
                            if (!titlePager.hasFocus()) {
                                titlePager.requestFocus();
                                return true;
                            }
                        }
                    }
                }

                if (titlePager != null && titlePager.getVisibility() != View.VISIBLE) {
                    if (contentLayout.hasFocus()) {
                        // go to manager btn
                        if (!lastTheme.portalNoUserInfo && topUserListAdapter != null) {
                            if (toggleTopUserList(true))
                                return true;
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DOWN from the top bar goes to the title pager if it is shown, otherwise to the
                // content. The user list closes in both cases. The key is consumed even when
                // neither can take focus.
                if (topWrap.hasFocus()) {
                    if (titlePager != null && titlePager.hasFocusable() && titlePager.getVisibility() == View.VISIBLE) {
                        titlePager.requestFocus();
                        toggleTopUserList(false);
                    } else if (contentLayout.hasFocusable()) {
                        contentLayout.requestFocus();
                        toggleTopUserList(false);
                    }
                    return true;
                }

                if (focus != null) {
                    if (titlePager != null && !titlePager.hasFocus() && titlePager.getVisibility() == View.VISIBLE) {
                        int[] xy = new int[2];
                        focus.getLocationOnScreen(xy);
                        int y0 = xy[1];
                        titlePager.getLocationOnScreen(xy);
                        // DOWN moves into the title pager only when its top is at or below the
                        // focused view's top.
                        if (xy[1] >= y0) {
                            titlePager.requestFocus();
                            return true;
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                // A mapped key action takes precedence over every built-in MENU behaviour.
                if (KeyConfigManager.get().executeMappedKeyAction(this, 0, event)) {
                    LogHelper.i("onKeyDown execute config event");
                    return true;
                }
                Log.d(TAG, "onKeyDown sAppUINewPerform = " + BusinessConfig.sAppUINewPerform + ";sDisableKeyFuncShowUserList = "
                        + BusinessConfig.sDisableKeyFuncShowUserList);
                if (BusinessConfig.sAppUINewPerform && isDefaultHome && currentMenuEntry != null) {
                    switchToMenuPosition(titlePager.getCurrentItem());
                    return true;
                } else if (!StbApp.isLogin() && HomedDataManager.isSmarttv()) {
                    HomedSettingsActivity.start(this);
                    break;
                } else if (!BusinessConfig.sDisableKeyFuncShowUserList) {
                    keyFuncShowUserList();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (BusinessConfig.sAppUINewPerform) {
                    if (BusinessConfig.sUseSystemVolumeUI) {
                        // Returning false leaves volume handling to the system UI.
                        return false;
                    }
                    boolean isMute = getMute();
                    // A volume key while muted unmutes first, and the new state is posted so
                    // listeners can update.
                    if (isMute) {
                        SysUtils.setMute(mAudioManager, AudioManager.STREAM_MUSIC, false);
                        ottoMuteState.mute = false;
                        OttoUtils.getBus().post(ottoMuteState);
                    }
                }
            }
            break;
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE: {
                if (BusinessConfig.sAppUINewPerform) {
                    if (BusinessConfig.sUseSystemVolumeUI) {
                        return false;
                    }
                    // Toggles the mute state, then reads it back, so the posted state matches the
                    // actual stream state.
                    SysUtils.setMute(mAudioManager, AudioManager.STREAM_MUSIC, !getMute());
                    ottoMuteState.mute = getMute();
                    OttoUtils.getBus().post(ottoMuteState);
                }
            }
            break;
        }

        // Digit keys go to a menu fragment as 0 to 9. Its result is returned as is, so super never
        // sees them.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            Object currentFragment = getCurrentFragment();
            if (currentFragment instanceof BaseMenuFragment) {
                return ((BaseMenuFragment) currentFragment).onNumberKey(keyCode - KeyEvent.KEYCODE_0);
            }
        }
        // This is skipped only when a non-menu fragment in the content holds focus.
        if (!(contentLayout.hasFocus() && !(getCurrentFragment() instanceof BaseMenuFragment))) {
            // unless a non-menu fragment in the content has focus, let the search move the focus
            if (searchFocus(event))
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void keyFuncShowUserList() {
        // The back-to-top result is only logged.
        boolean backToTop = fragmentBackToTop();
        Log.d(TAG, "keyFuncShowUserList backToTop = " + backToTop);
        if (BusinessConfig.sPortalDirectStyleChange) {
            PortalStyleChooseDialog dialog = new PortalStyleChooseDialog(this);
            dialog.show();
        } else {
            toggleTopUserList(true);
        }
    }

    private boolean toggleTopUserList(boolean bShow) {
        return toggleTopUserList(bShow, true);
    }

    /**
     * Returns true when the list ends up shown. Outside the default home it does nothing and
     * returns false.
     */
    public boolean toggleTopUserList(boolean bShow, final boolean isTopListHasFocus) {
        if (!isDefaultHome)
            return false;
        Log.d(TAG, "toggleTopUserList show=" + bShow);
        ThemeManager.Theme theme = lastTheme;
        if (theme == null) {
            theme = ThemeManager.mainTheme;
        }

        Log.d(TAG, "toggleTopUserList portalNoUserInfo=" + theme.portalNoUserInfo);
        if (bShow && !theme.portalNoUserInfo) {

            // the operator app may handle the top wrap itself
            Object r = StbApp.sApp.mOpApp.commonOp(70, this, true, theme);
            if (r != null) {
                if (topUserListAdapter != null)
                    topUserListAdapter.setOffset(0);
                // The focus request is posted so it runs after this call returns, once the list is
                // visible. It is skipped when the caller wants focus left where it is.
                topUserList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isTopListHasFocus) {
                            // Cancels any running shake before focus moves into the list.
                            shaker.cancel();
                            topUserList.requestFocus();
                        }
                    }
                });

                return ((Boolean) r).booleanValue();
            }

            ((View) scrollMsg.getParent()).setVisibility(View.GONE);
            scrollMsg.setVisibility(View.GONE);

            btnUname.setVisibility(View.INVISIBLE);
            btnUpic.setVisibility(View.INVISIBLE);
            weatherView.setVisibility(View.INVISIBLE);
            timeView.setVisibility(View.INVISIBLE);
            netStateView.setVisibility(View.INVISIBLE);
            rightWrap.setVisibility(View.INVISIBLE);

            if (topUserListAdapter != null)
                topUserListAdapter.setOffset(0);
            topUserList.setVisibility(View.VISIBLE);
            topUserList.post(new Runnable() {
                @Override
                public void run() {
                    if (isTopListHasFocus) {
                        shaker.cancel();
                        topUserList.requestFocus();
                    }
                }
            });
            return true;
        } else {
            // The hide path also lets the operator app decide. Locally it always returns false.
            Object r = StbApp.sApp.mOpApp.commonOp(70, this, false, theme);
            if (r != null) {
                return ((Boolean) r).booleanValue();
            }

            if (!hideScrollMsg(theme)) {
                ((View) scrollMsg.getParent()).setVisibility(View.VISIBLE);
                Log.d(TAG, "toggleTopUserList isTop=" + isTop);
                // The scrolling text shows again only while isTop is set.
                if (isTop)
                    scrollMsg.setVisibility(View.VISIBLE);
            }
            topUserList.setVisibility(View.GONE);
            // User name and icon come back only for themes that show user info. The icon also
            // needs sPortalIsShowUserIcon.
            if (!theme.portalNoUserInfo) {
                btnUname.setVisibility(View.VISIBLE);
                if (BusinessConfig.sPortalIsShowUserIcon)
                    btnUpic.setVisibility(View.VISIBLE);
                else
                    btnUpic.setVisibility(View.INVISIBLE);
            }
            weatherView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            rightWrap.setVisibility(View.VISIBLE);
            // The network icon is shown only when the theme enables it. Otherwise it keeps its
            // current visibility.
            if (theme.portalEnableNetstateIcon)
                netStateView.setVisibility(View.VISIBLE);
            return false;
        }
    }

    // when an arrow key did not move the focus, show the overlay or shake
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Covers UP, DOWN, LEFT and RIGHT, which are consecutive key codes.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            View focus = getCurrentFocus();
            // Focus did not change between key down and key up, so the arrow had no target. UP may
            // show the overlay, otherwise the focused view shakes.
            if (focus == keyDownFocus && keyDownFocus != null) {
                if (isDefaultHome && keyCode == KeyEvent.KEYCODE_DPAD_UP && BusinessConfig.sPortalOverlay == 1) {
                    if (portalOverlay != null && portalOverlay.line != null && !portalOverlay.isShowing) {
                        portalOverlay.toggleDisplay();
                        return true;
                    }
                }

                // The content page's first child stands in as the shake parent when the content
                // has focus.
                View cView = contentLayout.getCurrentView();
                if (cView instanceof ViewGroup)
                    cView = ((ViewGroup) cView).getChildAt(0);
                View parent = (titlePager.hasFocus()) ? titlePager : ((contentLayout.hasFocus()) ? cView : rootLayout);
                ViewGroupSelector vgs = ViewGroupSelector.getParentSelector(focus);
                // A nested selector's host overrides the chosen parent.
                if (vgs != null)
                    parent = vgs.getHost();
                shaker.onKey(parent, focus, keyCode, event.getAction());
            }
        }
        // Cleared on every key up, so a later key up without a matching key down never shakes.
        keyDownFocus = null;
        Log.d(TAG, "onKeyUp keyCode = " + keyCode);

        return super.onKeyUp(keyCode, event);
    }

    boolean stopped = false, visible = false;

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart this=" + this);
        super.onStart();

        if (currentTheme != null) {
            // Message 2 is only sent once a theme is set, replacing any pending one.
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }
        // No refresh is scheduled until a weather update has been recorded at least once.
        if (lastWeatherUpdateTime > 0) {
            // The weather refresh (message 3) runs 30 minutes (1800000 ms) after the last update.
            // If 10 minutes have passed, it runs in 20. If more than 30 have passed, Math.max
            // clamps the delay to 0 and it runs at once.
            long dt = SystemClock.elapsedRealtime() - lastWeatherUpdateTime;
            uiHandler.removeMessages(3);
            uiHandler.sendEmptyMessageDelayed(3, Math.max(0, 1800000 - dt));
        }

        stopped = false;
        visible = true;
        Log.d(TAG, "onStart end");
    }
}
