/*
 * A horizontal pager line for the portal that, while the line is active, plays the program on its
 * current page in a video frame shared through the activity's decor view. setLineEntry finds those
 * shared views and sizes the pager, and showItems fills the adapter. Page changes, line activation
 * and idle-state changes all lead into loadActiveProgram, which picks what to play from the
 * template's play mode. A lazily created LiveVideoPlayHelper fades the background image and hint
 * once video is ready. A delayed handler message can, after full_screen_time seconds, either
 * launch the program or hide the portal content, and a key press brings the content back.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.otto.OttoActivePortalVideo;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.LiveVideoPlayHelper;
import com.melsadex.join.homed.stbportal.ui.MediaLayoutFactory;
import com.melsadex.join.topway.homed.live.LiveApp;

import java.util.ArrayList;
import java.util.List;

public class FullscreenVideoPager extends AbsLayoutLine {
    protected View topBg, videoFrame;
    protected TextView shadow;
    protected BgImgView bgImgView;
    protected ImageView videoHint;
    protected View contentRoot;
    protected View scrollMsg;
    /**
     * Set once the themed full-screen background has been applied in showDefaultVideoImage, so
     * later calls skip reloading it; nothing shown resets it to false.
     */
    protected boolean videoDefaultBgLoaded = false;
    public LiveVideoPlayHelper videoPlayHelper;
    /**
     * The only message kind sent to uiHandler. It is removed before each new send, when the line
     * deactivates and at the end of loadActiveProgram, so at most one fullscreen timer is pending.
     */
    final int MSG_FULLSCREEN = 1;
    /**
     * Mirrors whether the portal content is showing. dispatchKeyEvent reads it to decide whether
     * to swallow a key, and togglePortalContent re-derives it from contentRoot's alpha.
     */
    private boolean contentVisible = true;
    /**
     * Visibility of the scroll message saved before it is hidden, so it can be restored to its
     * earlier state. It stays -1 until setLineEntry reads the real value.
     */
    private int scrollMsgState = -1;
    /**
     * Handles the fullscreen timer. full_screen 2 launches the currently playing program through
     * HomedDataManager, full_screen 1 hides the portal content so only the video is seen, and any
     * other value does nothing. Returning true marks the message handled.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_FULLSCREEN) {
                if (lineEntry.template.full_screen == 2) {
                    // This changes the helper's own rawProgram object before launching, so the
                    // changed detailpage stays on it afterwards.
                    videoPlayHelper.rawProgram.detailpage = 0;
                    HomedDataManager.launch(getContext(), videoPlayHelper.rawProgram);
                } else if (lineEntry.template.full_screen == 1) {
                    togglePortalContent(false);
                }
            }
            return true;
        }
    };

    /**
     * The visible flag is recomputed from contentRoot's alpha before the early return, so the
     * comparison uses what is on screen rather than a stale field. Content is hidden through alpha
     * 0 instead of GONE, which keeps its layout in place. For example, show=false with alpha 1
     * gives contentVisible=true, so the views are hidden and a VISIBLE scroll message is saved. A
     * later show=true restores it to VISIBLE.
     */
    private void togglePortalContent(boolean show) {
        if (contentRoot != null) {
            contentVisible = contentRoot.getAlpha() != 0;
        }

        if (show == contentVisible) {
            return;
        }
        Log.d(TAG, "togglePortalContent show =" + show + ", " + lineEntry.title + ", contentRoot=" + contentRoot);
        if (contentRoot != null) {
            contentVisible = show;
            contentRoot.setAlpha(show ? 1 : 0);
            // The shadow caption follows the content's alpha, so it disappears and returns
            // together with the content.
            shadow.setAlpha(contentRoot.getAlpha());
            // The visibility is saved only when hiding. Saving it again after it was forced to
            // GONE would make the restore keep it hidden. This relies on scrollMsg having been
            // found whenever contentRoot was.
            if (!show)
                scrollMsgState = scrollMsg.getVisibility();
            scrollMsg.setVisibility(show ? scrollMsgState : View.GONE);
        }
        Log.d(TAG, "togglePortalContent end contentVisible =" + contentVisible + ", " + lineEntry.title + ", contentRoot=" + contentRoot);

    }

    /**
     * While the content is hidden, the first ACTION_DOWN is consumed. It restores the content and
     * restarts the fullscreen timer, so the key does not also move focus. The matching ACTION_UP
     * then passes to super, because contentVisible is true again.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent contentVisible=" + contentVisible + ", " + lineEntry.title);

        if (!contentVisible && event.getAction() == KeyEvent.ACTION_DOWN) {
            togglePortalContent(true);
            maybeSendFullscreenMsg();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private final Handler uiHandler = new WeakRefHandler(Looper.getMainLooper(), callback);

    public FullscreenVideoPager(Context context, int groupType) {
        super(context, groupType);
    }

    /**
     * Number of pages the pager shows at once: lineConfig.itemCount minus the items placed at
     * child positions. It drives the page width, the offscreen limit, the adapter's x size and the
     * truncation in showItems.
     */
    int pagerCount;


    @Override
    protected void inflateLayout(int layoutId) {
        // Inflates straight into this view, with attachToRoot true.
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }


    @Override
    protected void init() {
        super.init();
        // Clipping starts on. onLineActive sets it to the opposite of the active flag, so only the
        // active line draws outside its bounds.
        setClipChildren(true);
        videoHint = (ImageView) findViewById(tvkit.item.R.id.image);
    }

    @Override
    public void setLineEntry(LineEntry entry) {
        super.setLineEntry(entry);

        // Without a config or a pager none of the setup below can run. The shared views then stay
        // unset, and later null checks on them skip their work.
        if (lineConfig == null || hPagerView == null)
            return;
        // Only media lines, those with mediaType >= 0, look up the shared views. They do this
        // again whenever the helper has been dropped by a deactivation.
        if (lineConfig.mediaType >= 0 && videoPlayHelper == null) {
            // Assumes the context is an Activity. The video frame, background image, shadow,
            // scroll message and content root all come from its decor view rather than from this
            // line's own layout.
            View decorView = ((Activity) getContext()).getWindow().getDecorView();
            videoFrame = decorView.findViewById(R.id.video_frame);
            bgImgView = (BgImgView) decorView.findViewById(R.id.bg_img);
            shadow = (TextView) decorView.findViewById(R.id.shadow);
            scrollMsg = decorView.findViewById(R.id.scroll_msg);
            scrollMsgState = scrollMsg.getVisibility();
            // A background already present on the shared shadow is kept. Otherwise the themed
            // image is preferred, and the theme's gradient is used when no image is defined.
            if (shadow.getBackground() == null) {
                ThemeManager.ImageItem item = getTheme().getImgFile("portal_video_shadow");
                if (item != null)
                    getTheme().loadImage(shadow, item, imgFetcher);
                else
                    shadow.setBackgroundDrawable(getTheme().getGradientDrawable("portal_video_shadow"));
            }
            contentRoot = decorView.findViewById(R.id.root);
            topBg = decorView.findViewById(R.id.top_bg);
            if (videoHint.getDrawable() == null)
                ThemeWidgetBuilder.setImageWithMargin(getTheme(), videoHint, imgFetcher, "portal_video_hint");
            Log.d(TAG, "videoFrame=" + videoFrame);

            // An inactive line does not build the helper here. loadActiveProgram calls
            // prepareVideoPlayHelper once the line becomes active.
            if (isActive) {
                prepareVideoPlayHelper();

            }
        }

        // When the template has play_content, the shared shadow view shows it as HTML text. The
        // text sits at the bottom centre, 32dp above the edge.
        if (shadow != null && lineEntry.template != null && lineEntry.template.play_content != null) {
            shadow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            ThemeWidgetBuilder.setDefaultTextStyle(getTheme(), shadow, getTheme().textDp22);
            shadow.setPadding(0, 0, 0, SysUtils.dp2px(32));
            StringConfig.setHtmlText(shadow, lineEntry.template.play_content);
        }
        ViewGroupSelector vgs = hPagerView.getViewGroupSelector();
        ThemeSelectorHelper.setupSelector(vgs, getTheme());


        // Missing values fall back to no horizontal extension and 20dp spacing.
        int xExt = (lineConfig.xSize != null ? lineConfig.xSize : 0);
        int xSpace = (lineConfig.xSpace != null ? lineConfig.xSpace : 20);
        int ySpace = (lineConfig.ySpace != null ? lineConfig.ySpace : 20);
        ThemeManager.PortalLineExtConfig extConfig = ThemeManager.getExtConfig(lineEntry);
        Log.d(TAG, "gridHeightDp=" + lineConfig.gridHeightDp + ", " + lineEntry.title + (extConfig != null ? ", bottomPadding=" + extConfig.bottomPadding : " extConfig is null"));

        // Margins and height are set only when a grid height is configured. For example, hideTitle
        // false, ySpace 20 and bottomPadding 10 give a 20dp top margin and a 30dp bottom margin.
        // Left and right margins both equal xExt.
        if (lineConfig.gridHeightDp != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hPagerView.getLayoutParams();
            lp.topMargin = SysUtils.dp2px(lineConfig.hideTitle ? 0 : 20);
            lp.bottomMargin = SysUtils.dp2px(ySpace + (extConfig != null ? extConfig.bottomPadding : 0));
            lp.height = SysUtils.dp2px(lineConfig.gridHeightDp.intValue());
            lp.leftMargin = SysUtils.dp2px(xExt);
            lp.rightMargin = SysUtils.dp2px(xExt);

            hPagerView.setLayoutParams(lp);
        }
        hPagerView.setPageMargin(SysUtils.dp2px(xSpace));
        // A non-zero subLineType is passed on as the pager's focus item offset.
        if (lineConfig.subLineType != 0){
            hPagerView.setFocusItemOffset(lineConfig.subLineType);
        }

        vgs.setBringFocusToFront(true);
        vgs.setClipHostChildren(true);
        vgs.setClipHostChildrenOffset(new Rect(SysUtils.dp2px(-73 - xExt), SysUtils.dp2px(-50), SysUtils.dp2px(-73 - xExt), SysUtils.dp2px(-50)));

        // Child-position items are shown outside the pager, so they are subtracted from the page
        // count.
        pagerCount = lineConfig.itemCount;
        if (lineConfig.childPositions != null) {
            pagerCount -= lineConfig.childPositions.size();
        }

        // Width of one page as a fraction of the pager. Spacing is deducted for all itemCount
        // items, but the rest is shared by pagerCount pages only. For example, itemCount 4, xExt
        // 0, xSpace 20 and no child positions give (1132-60)/4/1132 ≈ 0.237. With one child
        // position the result is 1072/3/1132 ≈ 0.316.
        pageWidth = (1132 - xExt - xExt - (lineConfig.itemCount - 1) * xSpace) / (float) (pagerCount) / (float) (1132 - xExt - xExt);

        Log.d(TAG, "pageWidth = " + pageWidth);

    }


    /**
     * Builds at most one helper per activation, and only after setLineEntry has found videoFrame.
     * Each overridden callback acts only while this line is active, so a line that has just been
     * deactivated leaves the shared views alone.
     */
    public void prepareVideoPlayHelper() {
        if (videoFrame != null && videoPlayHelper == null) {
            videoPlayHelper = new LiveVideoPlayHelper(this, videoFrame) {
                @Override
                public void onVideoPrepared() {
                    Log.d(FullscreenVideoPager.this.TAG, "onVideoPrePared isActive=" + FullscreenVideoPager.this.isActive + ", " + lineEntry.title);
                    if (FullscreenVideoPager.this.isActive) {
                        // Fades the background image and hint out over 500ms once video is ready.
                        // The shadow is made opaque only if the content is visible, so a hidden
                        // fullscreen state is not undone. The fullscreen timer then starts.
                        bgImgView.animate().alpha(0).setDuration(500).start();
                        videoHint.animate().alpha(0).setDuration(500).start();
                        videoDefaultImageView.setVisibility(GONE);
                        Log.d(FullscreenVideoPager.this.TAG, "onVideoPrePared contentVisible = " + contentVisible);
                        if (contentVisible)
                            shadow.setAlpha(1);
                        maybeSendFullscreenMsg();
                    }
                }

                @Override
                protected void onVodDataError() {
                    super.onVodDataError();
                    Log.d(FullscreenVideoPager.this.TAG, "onVodDataError");
                    // On a data error the background and hint are hidden at once, without the
                    // isActive check the other callbacks use.
                    bgImgView.setAlpha(0);
                    videoHint.setAlpha(0);
                }

                @Override
                public void clearDefaultImage() {
                    Log.d(FullscreenVideoPager.this.TAG, "clearDefaultImage isActive=" + FullscreenVideoPager.this.isActive + ", " + lineEntry.title + ", udpPlayError = " + udpPlayError);
                    if (FullscreenVideoPager.this.isActive) {
                        // The default image is cleared only when the operator hook returns
                        // non-null for this play error and helper. On null, the current images
                        // stay as they are.
                        if (StbApp.sApp.mOpApp.commonOp(149, udpPlayError, videoPlayHelper) != null) {
                            bgImgView.setAlpha(0);
                            videoHint.setAlpha(0);
                            Log.d(FullscreenVideoPager.this.TAG, "clearDefaultImage getVisibility = " + videoDefaultImageView.getVisibility());
                            videoDefaultImageView.setVisibility(GONE);
                        } else {
                            Log.d(FullscreenVideoPager.this.TAG, "clearDefaultImage  do nothing");
                        }
                    }
                }

                @Override
                protected void showDefaultVideoImage() {
                    Log.d(FullscreenVideoPager.this.TAG, "showDefaultVideoImage isActive=" + FullscreenVideoPager.this.isActive + ", " + lineEntry.title);
                    if (FullscreenVideoPager.this.isActive) {
                        // The themed background is loaded into the shared bgImgView at most once.
                        // needResetBgImg is set so the image can be replaced later. showBgImg then
                        // makes it opaque even if it was already loaded.
                        if (bgImgView != null && !videoDefaultBgLoaded) {
                            ThemeManager.Theme theme = FullscreenVideoPager.this.getTheme();
                            ThemeManager.ImageItem item = theme.getImgFile("portal_video_full_bg");
                            Log.d(FullscreenVideoPager.this.TAG, "showDefaultVideoImage item=" + item);
                            if (item != null) {
                                needResetBgImg = true;
                                theme.setImageItem(item, bgImgView, null, FullscreenVideoPager.this.imgFetcher, false);
                                videoDefaultBgLoaded = true;
                            }

                        }
                        showBgImg();

                        videoDefaultImageView.setText(null);
                    }
                }

                @Override
                public void onVodComplete() {
                    if (FullscreenVideoPager.this.isActive) {
                        // A missing play_cycle, or play_cycle 2, moves on to the next page. Any
                        // other value keeps the helper's own completion behaviour.
                        if (lineEntry.template.play_cycle == null || lineEntry.template.play_cycle == 2) {
                            playNext();
                        } else
                            super.onVodComplete();
                    }
                }
            };
            // DVB players are made to render into the video surface.
            if (HomedDataManager.isDvbPlayer())
                videoPlayHelper.dvbForceUseVideoSurface = true;
        }
    }

    /**
     * Running fade animations are cancelled first. Otherwise a half-finished fade to 0 would
     * override the alpha of 1 set here.
     */
    private void showBgImg() {
        if (bgImgView != null) {
            bgImgView.animate().cancel();
            bgImgView.setAlpha(1);
            bgImgView.setVisibility(View.VISIBLE);
        }

        if (videoHint != null) {
            videoHint.animate().cancel();
            videoHint.setAlpha(1);
            videoHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The timer starts only when both full_screen and full_screen_time are positive. The old
     * message is removed first so timers do not stack. Seconds are converted with a long multiply,
     * so full_screen_time 5 posts after 5000ms.
     */
    private void maybeSendFullscreenMsg() {
        if (lineEntry.template != null && lineEntry.template.full_screen > 0 && lineEntry.template.full_screen_time > 0) {
            Log.d(TAG, lineEntry.title + " fullscreen = " + lineEntry.template.full_screen + " in " + lineEntry.template.full_screen_time + " seconds");
            uiHandler.removeMessages(MSG_FULLSCREEN);
            uiHandler.sendEmptyMessageDelayed(MSG_FULLSCREEN, lineEntry.template.full_screen_time * 1000L);
        }
    }

    /**
     * With a single item, the helper's program is cleared and then reloaded, which starts the same
     * program again. Otherwise the pager moves one page on and wraps, so count 3 at page 2 goes to
     * page 0.
     */
    private void playNext() {
        if (isActive) {
            int count = hPagerView.getAdapter().getCount(), pos;
            if (count == 1) {
                //single item
                videoPlayHelper.setVodProgram(1, null);
                loadActiveProgram();
            } else {
                pos = hPagerView.getCurrentItem();
                if (++pos >= count)
                    pos = 0;
                hPagerView.setCurrentItem(pos);
            }
        }
    }

    /**
     * Repeated calls with the same state are ignored, and the content is always made visible.
     * Deactivating cancels the timer, hides the shared video frame, restores the background,
     * releases the helper and reports no active video. Activating loads the current program only
     * when the content idle state is 0.
     */
    @Override
    public void onLineActive(boolean active) {
        if (isActive == active) {
            return;
        }
        super.onLineActive(active);
        Log.d(TAG, "onLineActive active = " + active + ", " + lineEntry.title + ", idleState=" + contentIdleState);
        setClipChildren(!active);
        togglePortalContent(true);
        if (shadow != null)
            Log.d(TAG, "shadow alpha = " + shadow.getAlpha());
        if (!active) {
            uiHandler.removeMessages(MSG_FULLSCREEN);

            if (videoFrame != null)
                videoFrame.setVisibility(View.GONE);
            showBgImg();

            // This must come after showBgImg, which has just made the hint visible.
            videoHint.setVisibility(View.GONE);
            if (videoPlayHelper != null) {
                videoPlayHelper.onLineActive(false);
                OttoActivePortalVideo.notifyActivePortalVideo(0, null);
            }

            // Dropping the helper means the next activation builds a new one through
            // prepareVideoPlayHelper.
            videoPlayHelper = null;
        } else {
            if (contentIdleState == 0)
                loadActiveProgram();
        }
    }

    /**
     * Acts only when super reports a real change. An existing helper is given the new state.
     * Without one, an active line that becomes idle state 0 starts loading.
     */
    @Override
    public void setContentIdleState(int idle) {
        super.setContentIdleState(idle);
        if (lineEntry == null || !stateChanged)
            return;
        Log.d(TAG, "setContentIdleState state=" + idle + ", " + lineEntry.title + ", isActive =" + isActive + ", playHelper=" + videoPlayHelper);
        if (videoPlayHelper != null) {
            videoPlayHelper.setPortalIdleState(idle);
        } else {
            if (isActive && idle == 0) {
                loadActiveProgram();
            }
        }
        Log.d(TAG, "setContentIdleState end=" + lineEntry.title);

    }

    /**
     * Going back to page 0 and clearing initScroll lets the next showItems place a looping pager
     * in the middle again.
     */
    @Override
    public void releaseBitmaps() {
        super.releaseBitmaps();
        hPagerView.setCurrentItem(0, false);
        initScroll = false;
        videoHint.setVisibility(View.GONE);
    }

    /**
     * True once a looping pager has been moved to its starting position, so later refreshes keep
     * the user's page.
     */
    boolean initScroll = false;

    @Override
    protected void showItems(List<Program> nList) {
        // The first childPositions.size() programs go to the child slots through super, and the
        // rest fill the pager. For example, 6 programs and 2 positions send items 0-1 to super and
        // 2-5 to the pager. 1 program sends it to super and leaves the pager an empty list.
        if (lineConfig.childPositions != null && lineConfig.childPositions.size() > 0) {
            super.showItems(nList.subList(0, Math.min(nList.size(), lineConfig.childPositions.size())));
            if (nList.size() > lineConfig.childPositions.size()) {
                nList = nList.subList(lineConfig.childPositions.size(), nList.size());
            } else {
                nList = new ArrayList<Program>();
            }
        }
        // Non-media, non-looping lines are cut to the visible page count. Other lines go through
        // setupMore and are then capped at maxItemNum when that is positive.
        if (lineConfig.mediaType == -1 && lineEntry.template != null && lineEntry.template.cycle == 0) {
            if (nList.size() > pagerCount) {
                nList = nList.subList(0, pagerCount);
            }
        } else {
            if (lineConfig.maxItemNum > 0) {
                nList = PortalConfig.setupMore(lineEntry, nList, lineConfig.maxItemNum, lineConfig.maxItemNum);
                if (nList.size() > lineConfig.maxItemNum)
                    nList = nList.subList(0, lineConfig.maxItemNum);
            }
        }

        // Full-poster templates, and lines without a template, use the program layout; the others
        // use the media channel layout. When the layout changes, the adapter is cleared so a new
        // one builds item views from the new layout.
        int layoutId = (lineEntry.template == null || lineEntry.template.fullposter != 0) ? R.layout.portal_item_program0 : R.layout.portal_item_program_media_channel;
        if (layoutId != this.layoutId) {
            this.layoutId = layoutId;
            hPagerView.setAdapter(null);
        }


        lineEntry.nList = nList;
        ProgramAdapter adapter = (ProgramAdapter) hPagerView.getAdapter();
        Log.d(TAG, "showItems adapter = " + adapter + ", size = " + nList.size() + ", pagerCount=" + pagerCount + ", adapterCount=" + (adapter != null ? adapter.getRealCount() : 0));
        // A new adapter keeps every visible page alive offscreen. Loading is posted, so the pager
        // has a current view when loadActiveProgram runs.
        if (adapter == null) {
            adapter = new ProgramAdapter(imgFetcher, host, nList);
            hPagerView.setAdapter(adapter);
            hPagerView.setOffscreenPageLimit(pagerCount);
            hPagerView.post(new Runnable() {
                @Override
                public void run() {
                    if (isActive)
                        loadActiveProgram();
                }
            });
        } else {
            // Lists of the same size are swapped and rebound in place. A change in size goes
            // through setItems' default path.
            if (nList.size() == adapter.getRealCount()) {
                adapter.setItems(nList, false);
                hPagerView.rebindDataSet();

            } else {
                adapter.setItems(nList);
            }
        }
        if (!initScroll && lineEntry.template != null && lineEntry.template.cycle == 1) {
            Log.d(TAG, "showItem realCount = " + adapter.getRealCount());
            // start far from position 0 so the looping pager can scroll both ways
            hPagerView.setCurrentItem(adapter.getRealCount() * 100, false);
            initScroll = true;
        }
    }

    /**
     * Only types 1, 2, 4 and 9 are treated as playable. Play mode 2 skips every other type.
     */
    public boolean isPlayable(Program mProgram) {
        return mProgram.type == 1 || mProgram.type == 2 || mProgram.type == 4 || mProgram.type == 9;
    }


    /**
     * Placeholder fraction until setLineEntry computes the real width.
     */
    float pageWidth = 0.2f;

    public int layoutId = R.layout.portal_item_program0;

    /**
     * Adapter callbacks that take the item layout, page count, looping and page width from this
     * line's config and fields.
     */
    ProgramAdapter.AdapterHost host = new BaseLineAdapterHost() {

        @Override
        public View createItemView(int position, Program data) {
            if (lineConfig != null)
                return MediaLayoutFactory.create(getContext(), lineConfig.cellLayout, data);
            return super.createItemView(position, data);
        }

        @Override
        public int getItemLayoutId() {
            return layoutId;
        }

        @Override
        public int getGridXSize() {
            return pagerCount;
        }

        @Override
        public boolean loopItems() {
            return lineEntry.template != null && lineEntry.template.cycle == 1;
        }

        @Override
        public float getPageWidth(int position) {
            return pageWidth;
        }

        @Override
        public String getImgKey(int position) {
            return lineConfig.defaultImgKey;
        }

        // Copies each optional config value onto the program view. cornerRadius is first set raw
        // and then, when focusKey is present, replaced with its dp-converted value. A FocusConfig
        // tagged on the root view carries the theme's focus zoom.
        @Override
        public void onItemInit(ItemHolder holder) {
            holder.mUseLivePoster = isLivePosterLine();
            if (holder.homedProgramView != null) {
                holder.homedProgramView.mChannelPresentAsName = holder.mUseLivePoster == 0;
                holder.homedProgramView.mLivePoster = isLivePosterLine();
                if (lineConfig != null) {
                    if (lineConfig.mode != null)
                        holder.homedProgramView.mode = lineConfig.mode;
                    if (lineConfig.posterTopOffset != null)
                        holder.homedProgramView.mPosterTopOffset = SysUtils.dp2px(lineConfig.posterTopOffset.intValue());

                    if (lineConfig.nameOnPoster != null)
                        holder.homedProgramView.setNameOnPoster(lineConfig.nameOnPoster);
                    if (lineConfig.nameHeight != null){
                        holder.homedProgramView.setNameHeight(lineConfig.nameHeight);
                    }
                    if (lineConfig.hideInfo != null)
                        holder.homedProgramView.mHideInfo = lineConfig.hideInfo;
                    if (lineConfig.cornerRadius != null)
                        holder.homedProgramView.mCornerRadius = lineConfig.cornerRadius;
                    if (lineConfig.nameOutsideFocusRect != null) {
                        holder.homedProgramView.mNameOutsideFocusRect = lineConfig.nameOutsideFocusRect;
                    }


                    if (lineConfig.focusKey != null) {
                        FocusConfig cfg = new FocusConfig(lineConfig.focusKey).zoom(getTheme().posterFocusZoom);
                        holder.rootView.setTag(R.id.tag_focus_type, cfg);
                        if (lineConfig.cornerRadius != null)
                            holder.homedProgramView.mCornerRadius = SysUtils.dp2px(lineConfig.cornerRadius.floatValue());
                    }
                }
            }
        }

        @Override
        public void bindData(ItemHolder holder, int position) {
            super.bindData(holder, position);

            // When the template defines medianame, it decides name display. Mode != 0 takes the
            // name off the poster and sets the medianame flag. In mode 0 with nameHeight null or
            // 0, a hidden name is taken off the poster. A visible name goes on the poster only
            // when nameHeight is 0, not when it is null.
            if (holder.homedProgramView != null && lineConfig != null && lineEntry.template != null && lineEntry.template.medianame != null) {
                boolean nameVisible = lineEntry.template.showName(holder.data, true);

                if (holder.homedProgramView.mode != 0) {
                    holder.homedProgramView.setNameOnPoster(false, 0);
                    holder.homedProgramView.setMedianame(nameVisible ? 1 : 0);
                } else if (lineConfig.nameHeight == null || lineConfig.nameHeight == 0) {
                    if (!nameVisible) {
                        holder.homedProgramView.setNameOnPoster(false, 0);
                    } else
                        holder.homedProgramView.setNameOnPoster(lineConfig.nameHeight != null);
                }
            }
            // Pages wider than 0.4 of the pager get half the theme's focus zoom. The tagged config
            // is changed on every bind.
            FocusConfig cfg = (FocusConfig)holder.rootView.getTag(R.id.tag_focus_type);
            if (cfg != null && pageWidth > 0.4f) {
                cfg.zoom = getTheme().posterFocusZoom / 2f;
            }
        }

        @Override
        public boolean onClick(View v) {

            // Clicking while a video plays sets the same-video switch flag with 1000 before normal
            // click handling.
            if (videoPlayHelper != null && videoPlayHelper.activeVideo != null && videoPlayHelper.activeVideo.isPlaying()) {
                Log.d(TAG, "onClick setSameVideoSwitch");
                videoPlayHelper.activeVideo.setSameVideoSwitch(true, 1000);
            }
            return super.onClick(v);
        }
    };

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Each newly selected page of an active line loads its program.
        if (isActive)
            loadActiveProgram();
    }


    /**
     * -1 marks a first attempt rather than a retry.
     */
    public void loadActiveProgram() {
        loadActiveProgram(-1);
    }

    /**
     * If the current page view does not exist yet, the call is re-posted while the adapter has
     * items. The retry count goes -1, 2, 1, 0, and the chain stops at 0, so there are at most
     * three deferred attempts. Each attempt runs only if the line is still active.
     */
    public void loadActiveProgram(int retryTimes) {
        Log.d(TAG, "loadActiveProgram retry = " + retryTimes);
        View currentView = hPagerView.getCurrentView();
        if (currentView == null) {
            PagerAdapter adapter = hPagerView.getAdapter();
            if (adapter != null && adapter.getCount() > 0 && (retryTimes == -1 || retryTimes > 0)) {
                hPagerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActive) {
                            loadActiveProgram(retryTimes > 0 ? retryTimes - 1 : 2);
                        }
                    }
                });
            }
            Log.d(TAG, "loadActiveProgram currentView not ready retry  = " + retryTimes + ", adapter count = " + (adapter != null ? adapter.getCount() : 0));
            return;
        }
        // Non-media lines never play, so they stop before a helper is created.
        if (lineConfig.mediaType < 0) {
            Log.d(TAG, "loadActiveProgram skip currentView=" + currentView);
            return;
        }
        prepareVideoPlayHelper();
        Object tag = currentView.getTag();
        if (tag instanceof ItemHolder && lineEntry.template != null) {
            Program p = ((ItemHolder) tag).data;
            if (p == null) {
                Log.d(TAG, "loadActiveProgram no program for " + tag);
                return;
            }
            // Play null or 4 plays the program, or its related id, as video. Play 3 shows its
            // poster as the background. Play 2 plays live or playable media. Other values load
            // nothing.
            Integer play = lineEntry.template.play;
            Log.d(TAG, "load program, name=" + p.name + ", play=" + play);
            if (play == null || play == 4) {
                // A related id becomes a type 2 program. An id starting with "3" is also used as
                // its series id. Long.parseLong throws if the id is not numeric.
                if (!TextUtils.isEmpty(p.related_id)) {
                    Log.d(TAG, "try to play related id " + p.related_id);
                    Program rp = new Program();
                    rp.type = 2;
                    rp.id = Long.parseLong(p.related_id);
                    if (p.related_id.startsWith("3"))
                        rp.series_id = rp.id;
                    videoPlayHelper.setVodProgram(1, rp);
                } else
                    videoPlayHelper.setVodProgram(1, p);
                // The frame is shown and the helper receives idle state, then active state, after
                // its program is set.
                videoFrame.setVisibility(View.VISIBLE);
                videoPlayHelper.setPortalIdleState(contentIdleState);
                videoPlayHelper.onLineActive(isActive);
                if (currentView instanceof HomedProgramView) {
                    ((HomedProgramView) currentView).monitorActivePortalVideo();
                    ThemeManager.Theme theme = getTheme();
                    ((HomedProgramView) currentView).setNameColor(ResUtils.getColorList(theme.posterTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));

                }
                OttoActivePortalVideo.notifyActivePortalVideo(p.type, "" + p.id);
            } else if (play == 3) {
                // Video is cleared, and the poster URL for a 1920x1080 size is loaded into the
                // shared background only when the URL exists and the business flag is on.
                // MainActivity's pending URL is cleared and its image-loaded flag is set first.
                videoPlayHelper.setVodProgram(1, null);
                String url = ItemHolder.getPosterUrl("0", p, isLivePosterLine(), false, PosterSizeConfig.map("1920x1080"));
                if (!TextUtils.isEmpty(url) && BusinessConfig.sPortalLoadFullScreenVideoPagerBg) {
                    if (getContext() instanceof MainActivity) {
                        MainActivity activity = (MainActivity) getContext();
                        activity.pendingCurrentUrl = null;
                        activity.linePwImageLoaded = true;
                    }
                    imgFetcher.loadDrawable(url, bgImgView);
                    needResetBgImg = true;
                }
            } else if (play == 2) {
                // For a non-full-poster channel item of type 3, existing playback is kept while
                // OttoActivePortalVideo.sId is set. Otherwise the last live channel is played as a
                // type 1 program. If neither applies, the type 3 program fails isPlayable.
                if (lineEntry.template.fullposter == 0 && p.type == 3) {
                    if (!TextUtils.isEmpty(OttoActivePortalVideo.sId)) {
                        Log.d(TAG, "keep active media for special app");
                        return;
                    }
                    if (!TextUtils.isEmpty(LiveApp.sLastHomedChannelId)) {
                        p = new Program();
                        p.type = 1;
                        p.id = Long.parseLong(LiveApp.sLastHomedChannelId);
                        p.original_id = (LiveApp.toOriginalId(LiveApp.sLastHomedChannelId));
                        Log.d(TAG, "special app play off channel " + LiveApp.sLastHomedChannelId);
                    }
                }

                if (!isPlayable(p)) {
                    Log.d(TAG, "skip unplayable media " + p.type + ", type=" + p.type);
                    return;
                }
                videoFrame.setVisibility(View.VISIBLE);
                videoPlayHelper.setVodProgram(1, p);
                videoPlayHelper.setPortalIdleState(contentIdleState);
                videoPlayHelper.onLineActive(isActive);

                if (currentView instanceof HomedProgramView) {
                    ((HomedProgramView) currentView).monitorActivePortalVideo();
                    ThemeManager.Theme theme = getTheme();
                    ((HomedProgramView) currentView).setNameColor(ResUtils.getColorList(theme.posterTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));

                }
                OttoActivePortalVideo.notifyActivePortalVideo(p.type, "" + p.id);
            }
            // Every branch that reaches here cancels the pending timer. onVideoPrepared starts it
            // again once the new video is ready, while the early returns above leave any pending
            // timer in place.
            uiHandler.removeMessages(MSG_FULLSCREEN);
        } else {
            Log.d(TAG, "loadActiveProgram invalid " + tag);
        }
    }


}
