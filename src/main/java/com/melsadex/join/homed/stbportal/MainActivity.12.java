package com.melsadex.join.homed.stbportal;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetchListenerExt;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.StateListImageFetchTask;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ScreenUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.drawable.BottomLineDrawable;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.settings.HomedSettingsActivity;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import com.melsadex.join.homed.stbportal.ui.LiveVideoPlayHelper;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;

import ipanel.join.configuration.IFocusFinder;
import ipanel.join.configuration.JoinFocusFinder;
import java.util.List;

public class MainActivity extends ClientActivity implements View.OnClickListener,
        BaseVoiceControlFragment.IDynamicVoiceCommands,
        SharedDvbPlayerHolder.ISharedDvbPlayerHolder,
        BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    static final String TAG = MainActivity.class.getSimpleName() + "_portal";


    public View topWrap;

    public long rootLabel;
    public String themeId;

    public ViewPager2 contentLayout;
    public boolean isDefaultHome = true;

    public MenuEntry currentMenuEntry;

    public List<MenuEntry> menuList;


    public ImageFetcher imgFetcher;

    OttoDongleState state;

    private int textFocusZoomStyle;

    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;

    Rect mTempRect = new Rect();

    IFocusFinder focusFinder = JoinFocusFinder.getInstance();

    public void changeVPagePosition(int direction) {
        Object fr = getCurrentFragment();
        // Only menu fragments can change page. Anything else ignores the call.
        if (fr instanceof BaseMenuFragment) {
            BaseMenuFragment holder = (BaseMenuFragment) fr;
            holder.changePagePosition(direction);
        }
    }

    public Object getCurrentFragment() {
        int id = contentLayout.getCurrentItem();
        // The pager index can run past the menu count, so it is wrapped to the fragment's own
        // index. The size check keeps an empty or null list from causing a division by zero. For
        // example, item 7 with 5 menus looks up fragment 2.
        if (menuList != null && menuList.size() > 0) id %= menuList.size();
        String tag = FragmentPagerAdapter.makeFragmentName(tvkit.item.R.id.content, id);
        Object frame = getFragmentManager().findFragmentByTag(tag);
        // The tag is tried in the framework fragment manager first and then in the support one.
        // Null comes back when neither holds the fragment.
        if (frame == null) {
            frame = getSupportFragmentByTag(tag);
        }
        return frame;
    }

    public void openActiveVideo() {
        LiveVideoPlayHelper holder = PortalSharedStates.getActivePlayer();
        Log.d(TAG, "openActiveVideo player = " + holder);
        // Nothing happens when there is no active player or its p1 view is null.
        if (holder != null && holder.p1 != null) holder.p1.performClick();
    }

    ProgramType displayRoot;


    // 收集菜单标签数据
    private void collectLabelData(MenuEntry menuEntry) {
        Log.d(TAG, "collectLabelData: label="+ menuEntry.label);
        // Returning here happens before the pending message is removed. A collection already
        // scheduled for a previous entry still fires.
        if (menuEntry.label==null) {
            return;
        }

        // 延迟配置的时长后收集，期间再次切换则重新计时
        uiHandler.removeMessages(14);
        Message msg = new Message();
        msg.obj = menuEntry;
        msg.what = 14;
        // Message 14 carries the menu entry in obj. Only the latest entry within the delay gets
        // collected.
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sPageBobCollectDuration);
    }


    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_uname:
                    Intent selfCenter = EntryRouter.getUserCenter();
                    selfCenter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(selfCenter);
                    break;
                case R.id.btn_user_center:
                    // If the user is not logged in and offlineLaunch handles the click, nothing
                    // else runs.
                    if (!StbApp.isLogin() && StbApp.sApp.mOpApp.offlineLaunch(this, v)) return;
                    Intent userCenter = EntryRouter.getUserCenter();
                    userCenter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(userCenter);
                    break;
                case R.id.btn_search:
                    if (!StbApp.isLogin() && StbApp.sApp.mOpApp.offlineLaunch(this, v))
                        return;
                    boolean skipSet = HomedDataManager.isSmarttv() && HomedDataManager.isIpanelEnv() && !StbApp.isThirdPartyLogin();

                    // The order matters. If the user is not logged in and skipSet holds, settings
                    // open. Any login opens search. Otherwise settings open.
                    if (!StbApp.isLogin() && skipSet) {
                        HomedSettingsActivity.start(this);
                    } else if (StbApp.isLogin() || StbApp.isThirdPartyLogin()) {
                        Intent search = EntryRouter.getSearch();
                        search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (isDefaultHome) {
                            // A search label of 0 means none is configured, and search opens
                            // without a column.
                            if (BusinessConfig.sPortalSearchLabel != 0) {
                                search.putExtra("label", BusinessConfig.sPortalSearchLabel);
                                search.putExtra("showColumn", true);
                            }
                        } else {//非默认首页
                            // A non-default home passes its root label only when the label is
                            // positive and a display root exists.
                            if (rootLabel > 0 && displayRoot != null) {
                                search.putExtra("label", rootLabel);
                                search.putExtra("label_name", displayRoot.name);
                            }
                        }
                        startActivity(search);
                    } else {
                        EntryRouter.openSettings(this);
                    }
                    break;
                case R.id.btn_settings:
                    EntryRouter.openSettings(this);
                    break;
                case R.id.btn_upic: {
                    Intent intent = EntryRouter.getThemeIntent("user_list");
                    // A null theme intent leaves the click with no effect.
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    protected boolean searchFocus(KeyEvent event) {
        ViewGroup mView = findViewById(android.R.id.content);
        // Only key-down events move focus. Key-up events are left to default handling.
        if (event.getAction()!= KeyEvent.ACTION_DOWN) {
            return false;
        }
        // A value of 0 means no move. This covers keys other than the D-pad and Tab, and arrow
        // keys pressed with modifiers. Those keys fall through to return false.
        int nextDirection = 0;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_UP;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_DOWN;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_LEFT;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_RIGHT;
                }
                break;
            case KeyEvent.KEYCODE_TAB:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_FORWARD;
                } else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    nextDirection = View.FOCUS_BACKWARD;
                }
                break;
        }
        if (nextDirection != 0) {
            View currentFocused = mView.findFocus();
            if (currentFocused != null) {
                View v = focusFinder.findNextFocus(mView, currentFocused, nextDirection);
                if (v != null && v != currentFocused) {
                    // left/right moves may not leave the top bar or the content pager
                    boolean consumed = false;
                    if (nextDirection == View.FOCUS_LEFT || nextDirection == View.FOCUS_RIGHT) {
                        // The top bar is checked before the pager. A left or right move whose
                        // target lies outside the container holding focus is swallowed, so focus
                        // stays put.
                        if (topWrap.hasFocus() && !ScreenUtils.isSubChild(topWrap, v)) {
                            consumed = true;
                            Log.d(TAG, "left right lock prevent to " + v);
                        } else if (contentLayout.hasFocus() && !ScreenUtils.isSubChild(contentLayout, v)) {
                            consumed = true;
                            Log.d(TAG, "left right lock prevent to " + v);
                        }
                    }
                    if (consumed) return true;

                    // The focused rectangle is moved from the current view's coordinates into root
                    // coordinates and then into the target's. This lets requestFocus know where
                    // focus is coming from.
                    currentFocused.getFocusedRect(mTempRect);
                    mView.offsetDescendantRectToMyCoords(currentFocused, mTempRect);
                    mView.offsetRectIntoDescendantCoords(v, mTempRect);
                    if (v.requestFocus(nextDirection, mTempRect)) {
                        v.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(nextDirection));
                        return true;
                    }
                }
                // This is reached when no other view was found or the target refused focus. Views
                // then get a chance to handle the move themselves before the key is reported as
                // unhandled.
                if (mView.dispatchUnhandledMove(currentFocused, nextDirection)) {
                    return true;
                }
            } else {
                View v = focusFinder.findNextFocus(mView, currentFocused, nextDirection);
                if (v != null && v.requestFocus(nextDirection)) {
                    return true;
                }
            }
        }
        return false;
    }



    public void setTrackInfo(String sub, String from, String recommend, String triggerScene) {
        V3TrackHelper.me.setTrackInfo("main_scene", "MS001");
        V3TrackHelper.me.setTrackInfo("sub_scene", sub);
        // A missing menu entry records an empty column id.
        V3TrackHelper.me.setTrackInfo("column_id", currentMenuEntry != null ? currentMenuEntry.id : "");
        LineEntry entry = getCurrentLineEntry();
        if (entry == null || entry.blockItem == null) {
            V3TrackHelper.me.setTrackInfo("subject_id", "");
        } else {
            V3TrackHelper.me.setTrackInfo("subject_id", entry.blockItem.sub_id);
        }
        V3TrackHelper.me.setTrackInfo("recommend", recommend);
        // screen_status is only overwritten when from is non-empty. Otherwise the earlier value
        // stays.
        if (!TextUtils.isEmpty(from)) V3TrackHelper.me.setTrackInfo("screen_status", from);
        V3TrackHelper.me.setTrackInfo("trigger_scene", triggerScene);
    }


    public class FoldTitleAdapter extends ArrayPagerAdapter<MenuEntry>
            implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {
        public MenuEntry current;
        MenuEntry mainEntry;
        /**
         * The label style is read once, when the adapter is created.
         */
        String labelStyle = BusinessConfig.getExtOption("portal.fold.label_style");
        Drawable foldBgFocus;
        Drawable foldBgSelect;
        View foldView;

        public FoldTitleAdapter(List<MenuEntry> data, MenuEntry main, TitleItemWrapper foldView, Drawable bgFocus, Drawable bgSelect) {
            Log.d(TAG, "FoldTitleAdapter labelStyle = " + labelStyle + ", foldBgFocus = " + bgFocus);
            this.foldView = foldView;
            this.foldBgFocus = bgFocus;
            this.foldBgSelect = bgSelect;
            // The fold view always starts with the focus background.
            foldView.setBackgroundDrawable(bgFocus);
            mainEntry = main;
            setItems(data);
        }


        @Override
        public float getPageWidth(int position) {
            MenuEntry entry = getItem(position);
            return entry.pageWidth;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            TitleItemWrapper view = (TitleItemWrapper) LayoutInflater.from(container.getContext()).inflate(R.layout.portal_item_title, container, false);
            view.setFocusable(true);
            view.setOnClickListener(this);
            view.setOnFocusChangeListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick sPortalEnableMenuOnClick = " + BusinessConfig.sPortalEnableMenuOnClick + ", getTag = " + v.getTag());
            // Title clicks are ignored unless enabled in the config.
            if (!BusinessConfig.sPortalEnableMenuOnClick) return;
            MenuEntry entry = (MenuEntry) v.getTag();

            int position = 0;
            if (menuList != null) {
                // indexOf gives -1 when the entry is not in the menu list. The position stays 0
                // when the list is null.
                position = menuList.indexOf(entry);
            }
            AppICHelper.me.trackMenuClick(entry, position);
            // Type 6 opens column management, but only after the child-lock password check with
            // mode 2 succeeds. A failed check does nothing.
            if (entry.type == 6){
                AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                    @Override
                    public void onVerifyResult(boolean ret_pwd) {
                        if (!ret_pwd)
                            return;
                        Intent intent = EntryRouter.getHostedEntry(ColumnManagementActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }else {
                PortalConfig.openMenu(v.getContext(), entry, -1);
            }
        }

        @Override
        public void bindData(View view, int position) {
            TitleItemWrapper host = (TitleItemWrapper) view;
            MenuEntry entry = getItem(position);
            ImageView img = (ImageView) view.findViewById(tvkit.item.R.id.image);
            TextView txt = (TextView) view.findViewById(tvkit.item.R.id.text);
            TextView cornView  = (TextView)view.findViewWithTag("corner_tag");
            if (null != cornView) {
                Log.d(TAG, "FoldTitleAdapter bindData getVisibility = " + cornView.getVisibility());
                // Reused views may still show a corner tag from an earlier entry, so it is hidden
                // on every bind.
                if (cornView.getVisibility() == View.VISIBLE) {
                    cornView.setVisibility(View.GONE);
                }
            }
            img.setVisibility(View.INVISIBLE);

            txt.setVisibility(View.VISIBLE);
            ThemeManager.Theme theme = ThemeManager.getFor(entry.label, themeId);
            txt.setTypeface(theme.primaryTypeface, BusinessConfig.sPortalL1TextStyle);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textFocusZoomStyle == 0 ? theme.getTextFocusZoom(host.hasFocus()) * theme.textDp28_portal_label : theme.textDp28_portal_label);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.getTextFocusZoom(host.hasFocus()) * theme.textDp28_portal_label);
            // Image-focused themes draw no focus line.
            host.setLineColor(theme.isImageFocus() ? android.graphics.Color.TRANSPARENT : theme.primaryFocusColor);
            ColorStateList textColor = ResUtils.getColorList(
                    theme.portalL1PrimaryTextFocusColor,
                    theme.portalL1PrimaryTextSelectedColor,
                    theme.portalL1PrimaryTextColor);
            txt.setTextColor(textColor);
            // Backgrounds are only set here when labelStyle is "1". Otherwise the view keeps
            // whatever background it already had.
            if (TextUtils.equals("1", labelStyle)) {
                Drawable focus = entry.getFocusDrawable(StbApp.dp2px(22));
                if (focus!=null) {
                    host.setBottomTag(null);
                    Drawable selected = null;
                    // A custom label text colour gives a bottom-line selected state. The stroke
                    // width defaults to 2 dp, the gap to 30 dp and the style to 0, all converted
                    // to px. Without a custom colour, the theme's selected drawable is used
                    // instead.
                    if (entry.label != null && !TextUtils.isEmpty(entry.label.portalL1TextColor)) {
                        float strokeWidth = BusinessConfig.getExtNumOption("portal.title.stroke.width", 2).floatValue();
                        int lineGap = BusinessConfig.getExtIntOption("portal.title.bottom.line.gap", 30);
                        int lineStyle = BusinessConfig.getExtIntOption("portal.title.bottom.line.style", 0);
                        Log.d(TAG, "bindData " + entry + ", strokeWidth = " + strokeWidth + ", lineGap = " + lineGap + ", lineStyle = " + lineStyle + " - " + StbApp.dp2px(strokeWidth));
                        selected = new BottomLineDrawable(Color.parseColor(entry.changeColor(entry.label.portalL1TextColor)),
                                StbApp.dp2px(strokeWidth), StbApp.dp2px(lineGap), lineStyle);
                    } else {
                        selected = currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22)));
                    }

                    Log.d(TAG, "bindData " + entry + (entry.label != null ? ", portalL1TextColor = " + entry.label.portalL1TextColor : ", entry.label is null") + ", selected = " + selected);
                    // The state list order is focused, then selected, then transparent for every
                    // other state.
                    Drawable lisb = ResUtils.getDrawableList(
                            focus,
                            selected,
                            new ColorDrawable(0));
                    host.setBackgroundDrawable(lisb);
                }else if (theme.portalL1LabelBottomTag){
                    host.setBackgroundDrawable(null);
                    StaticResources.setTagForHost(theme,"label_underline",host,null);

                } else if (StaticResources.setTagForHost("label_bg",host,"bg")){
                    host.setBackgroundDrawable(null);

                }else if(theme.useRoundedButton){
                    host.setBottomTag(null);
                    Drawable lisb = ResUtils.getDrawableList(
                            currentTheme.syncGetImgOrGradient("portal_label_bg_focus",currentTheme.getPrimaryFocusDrawable(StbApp.dp2px(22))),
                            currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22))),
                            new ColorDrawable(0));
                    host.setBackgroundDrawable(lisb);
                }else {
                    host.setBottomTag(null);
                    Drawable lisb = ResUtils.getDrawableList(
                            theme.primaryBgColor,
                            theme.primaryBgColor,
                            0);
                    host.setBackgroundDrawable(lisb);
                }
            }
            String url = entry.getTitleImgUrl();
            // A non-empty template is formatted with the entry name as its only argument and
            // rendered as HTML.
            if (TextUtils.isEmpty(BusinessConfig.sPortalL1TextTemplate)) {
                txt.setText(entry.name);
            } else {
                StringConfig.setHtmlText(txt, String.format(BusinessConfig.sPortalL1TextTemplate, entry.name));
            }
            boolean hasFocusGif = false;
            if (url != null) {
                // Both text and image are shown until the load result decides which one stays.
                txt.setVisibility(View.VISIBLE);
                img.setVisibility(View.VISIBLE);

                // The focused image id can be configured and defaults to 2. The selected image
                // always uses id 3.
                String urlFocus = entry.getTitleImgUrl(BusinessConfig.getExtIntOption("title_focus_img_id", 2));
                String urlSelected = entry.getTitleImgUrl(3);
                hasFocusGif = !TextUtils.isEmpty(urlFocus);
                // With no focused or selected variant, a single image is loaded. The text is
                // hidden as soon as loading reaches state 1, and it comes back if the load fails.
                if (TextUtils.isEmpty(urlFocus) && TextUtils.isEmpty(urlSelected)) {
                    BaseImageFetchTask task = imgFetcher.getBaseTask(url);
                    task.setBitmapDensity(getResources().getDisplayMetrics().densityDpi);
                    task.setListener(new ImageFetchListenerExt() {
                        @Override
                        public void onLoadStateChange(int state) {
                            Log.d(TAG, "onLoadStateChange2 state = " + state);
                            if (state == 1) {
                                txt.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void OnComplete(int status) {
                            Log.d(TAG, "OnComplete2 status = " + status);
                            // Status 0 is success. Any other status shows the text again and hides
                            // the image.
                            if (status != 0) {
                                txt.setVisibility(View.VISIBLE);
                                img.setVisibility(View.INVISIBLE);
                            } else {
                                Drawable drawable = img.getDrawable();
                                Log.d(TAG, "title img drawable = " + drawable + ", bounds = " + drawable.getBounds() + ", w=" + drawable.getIntrinsicWidth() + ", h=" + drawable.getIntrinsicHeight());

                                txt.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    imgFetcher.loadImage(task, img);
                } else {
                    Log.d(TAG, "FoldTitleAdapter focusUrl=" + urlFocus + ", normalUrl=" + url);
                    if (!TextUtils.isEmpty(urlFocus)) {
                        // With a focus image, the image itself shows focus, so the bottom tag and
                        // background are cleared.
                        entry.displayType = 1;
                        host.setBottomTag(null);
                        host.setBackgroundDrawable(null);
                    }
                    StateListImageFetchTask task = imgFetcher.getTask();
                    if (!TextUtils.isEmpty(urlFocus))
                        task.addStateUrl(new int[]{android.R.attr.state_focused}, urlFocus);
                    if (!TextUtils.isEmpty(urlSelected))
                        task.addStateUrl(new int[]{android.R.attr.state_selected}, urlSelected);
                    // The stateless URL is added after the focused and selected ones as the
                    // fallback for every other state.
                    task.addStateUrl(new int[]{}, url);
                    task.setListener(new ImageFetchListener() {
                        @Override
                        public void OnComplete(int status) {
                            Log.d(TAG, "OnComplete status = " + status);
                            if (status != 0) {
                                txt.setVisibility(View.VISIBLE);
                                img.setVisibility(View.INVISIBLE);
                            } else {
                                txt.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    imgFetcher.loadImage(task, img);
                }
            } else {
                // With no title image, any image left from an earlier binding of this reused view
                // is released.
                ImageWorker.releaseImageView(img);
                txt.setVisibility(View.VISIBLE);
            }

            // The focus config is computed once per view and kept across rebinds. A stored null
            // leaves the tag unset, so the config is recomputed on the next bind.
            if (host.getTag(R.id.tag_focus_type) == null) {
                FocusConfig fConfig = null;
                Log.d(TAG, "bindData hasFocusUrl = " + hasFocusGif + ", entry = " + entry);
                // A focus image gets the image variant. When labelStyle is not "1", the plain
                // rounded config is used and the focus frame is turned off. With labelStyle "1"
                // and no focus image, the config stays null.
                if (hasFocusGif) fConfig = new FocusConfig("rrect_r22_img");
                if (!TextUtils.equals("1", labelStyle)) {
                    if (fConfig == null) fConfig = new FocusConfig("rrect_r22");
                    fConfig.noFocusFrame = true;
                }

                host.setTag(R.id.tag_focus_type, fConfig);
            }

            // Selection compares references, so only the exact entry instance in current is marked
            // selected.
            view.setSelected(current == entry);
            view.setTag(entry);
            view.setNextFocusLeftId(position != 0 ? -1 : 0);
            // The last title sends right-focus to the title view. Every other item keeps default
            // focus search.
            view.setNextFocusRightId(position == getCount() - 1 ? tvkit.item.R.id.title : -1);
        }
    }
}
