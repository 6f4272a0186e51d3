package com.melsadex.join.homed.stbportal;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.drawable.BottomLineDrawable;
import com.melsadex.join.homed.stb.voice.TalkbackPlayer;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;
import com.melsadex.join.homed.stbportal.ui.TitleWrapper;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends ClientActivity implements View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands, SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {

    /**
     * The "_portal" suffix separates this tag from other MainActivity log tags.
     */
    static final String TAG = MainActivity.class.getSimpleName() + "_portal";

    public BgImgView bgImgView;
    public ViewPager2 contentLayout;
    private MenuEntry foldMenuEntry;
    public ImageFetcher imgFetcher;
    public View keyDownFocus;
    public String lastBgUrl;
    public List<MenuEntry> menuList;
    public String pendingCurrentUrl;
    private int textFocusZoomStyle;
    public String themeId;
    TitleWrapper titleWrap;
    private boolean lastLabelCollected = false;
    private boolean labelToContent = false;
    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;

    public class FoldTitleAdapter extends ArrayPagerAdapter<MenuEntry> implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {
        public MenuEntry current;
        String labelStyle = BusinessConfig.getExtOption("portal.fold.label_style");
        View foldView;
        Drawable foldBgFocus;
        Drawable foldBgSelect;
        MenuEntry mainEntry;

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "FoldTitleAdapter onFocusChange hasFocus = " + hasFocus + ", mainEntry = "
                    + mainEntry + ",isSelected = " + v.isSelected() + ", current = " + getCurrentFocus()
                    + ", keyDownFocus = " + keyDownFocus);
            TitleItemWrapper vv = (TitleItemWrapper) v;
            final MenuEntry entry = (MenuEntry) v.getTag();
            final ThemeManager.Theme info = ThemeManager.getFor(entry.label, MainActivity.this.themeId);
            TextView text = (TextView) vv.findViewById(tvkit.item.R.id.text);
            ImageView imageView = (ImageView) vv.findViewById(tvkit.item.R.id.image);
            // Zoom applies only when textFocusZoomStyle is 0. It reads vv.hasFocus() rather than
            // the hasFocus argument.
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (textFocusZoomStyle == 0) ? info.getTextFocusZoom(vv.hasFocus()) * info.textDp28_portal_label : info.textDp28_portal_label);
            Drawable bgFocus = null;
            if (hasFocus) {
                // currentTheme is set before the drawable lookups below, so currentTheme and info
                // name the same theme in this branch.
                currentTheme = info;
                StbApp.sApp.mOpApp.commonOp(147, entry, "fold_title");
                text.setTextColor(entry.getColorList(info));
                // Custom label backgrounds are used only when labelStyle is exactly "1" and
                // displayType is not 1. Otherwise the existing background stays.
                if ((entry.displayType != 1) && android.text.TextUtils.equals("1", labelStyle)) {
                    if (null != (bgFocus = entry.getFocusDrawable(StbApp.dp2px(22)))) {
                        vv.setBottomTag(null);
                        Drawable bgSelect = null;
                        // With no label text color, the theme's selected drawable is used.
                        // Otherwise a bottom line is drawn in the label's own color.
                        if (entry.label == null || android.text.TextUtils.isEmpty(entry.label.portalL1TextColor)) {
                            bgSelect = currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22)));
                        } else {// bottom line under the label in the label's own text color
                            // Defaults are a 2 dp stroke and a 30 dp gap. Both are converted with
                            // dp2px before use.
                            float strokeWidth = BusinessConfig.getExtNumOption("portal.title.stroke.width", 2).floatValue();
                            int lineGap = BusinessConfig.getExtIntOption("portal.title.bottom.line.gap", 30);
                            int lineStyle = BusinessConfig.getExtIntOption("portal.title.bottom.line.style", 0);
                            Log.d(TAG, "FoldTitleAdapter onFocusChange " + entry + ", strokeWidth = " + strokeWidth + ", lineGap = " + lineGap + ", lineStyle = " + lineStyle + " - " + StbApp.dp2px(strokeWidth));
                            bgSelect = new BottomLineDrawable(Color.parseColor(entry.changeColor(entry.label.portalL1TextColor)), StbApp.dp2px(strokeWidth), StbApp.dp2px(lineGap), lineStyle);
                        }
                        Log.d(TAG, "FoldTitleAdapter onFocusChange " + entry + ((entry.label != null) ? (", portalL1TextColor = " + entry.label.portalL1TextColor) : ", entry.label is null") + ", selected = " + bgSelect);
                        // Focus, selected and a transparent fallback are passed in that order.
                        vv.setBackgroundDrawable(ResUtils.getDrawableList(bgFocus, bgSelect, new ColorDrawable(0)));
                    } else if (info.portalL1LabelBottomTag) {
                        vv.setBackgroundDrawable(null);
                        StaticResources.setTagForHost(info, "label_underline", vv, null);
                    } else if (StaticResources.setTagForHost(info, "label_bg", vv, "bg")) {
                        vv.setBackgroundDrawable(null);
                    } else if (info.useRoundedButton) {
                        vv.setBottomTag(null);
                        vv.setBackgroundDrawable(ResUtils.getDrawableList(currentTheme.syncGetImgOrGradient("portal_label_bg_focus", currentTheme.getPrimaryFocusDrawable(StbApp.dp2px(22))), currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22))), new ColorDrawable(0)));
                    } else {
                        vv.setBottomTag(null);
                        vv.setBackgroundDrawable(ResUtils.getDrawableList(info.primaryBgColor, info.primaryBgColor, 0));
                    }
                }
                Log.d(TAG, "FoldTitleAdapter onFocusChange id =" + info.id + ", entry = " + entry.name + "/" + entry.id);
                applyTheme(info);
                if (entry.label != null && !TextUtils.isEmpty(entry.label.tts)) {
                    TalkbackPlayer.sMe.play(entry.label.tts);
                }
                titleWrap.invalidate();
                if (foldView != null) {
                    foldView.setBackgroundDrawable(foldBgFocus);
                }

                // This is an identity check. Refocusing the same entry skips the fold pager
                // rebind, the content refresh and the background reload.
                if (current == entry) {
                    Log.d(TAG, "FoldTitleAdapter onFocusChange same entry");
                } else {// switched to another second-level entry
                    current = entry;
                    if (foldView != null) {
                        ViewPager2 foldTab = (ViewPager2) foldView.findViewWithTag("fold_pager");
                        Log.d(TAG, "FoldTitleAdapter onFocusChange foldTitle = " + foldTab);
                        if (foldTab != null) {
                            foldTab.postInvalidate();
                            // Rebinding makes the fold pager redraw its items against the new
                            // current entry.
                            foldTab.rebindDataSet();
                        }
                    }

                    if (mainEntry != null) {
                        // remember the selected fold entry on the main menu entry
                        mainEntry.currentFoldMenuEntry = current;
                        mainEntry.currentFoldLabel = current.label;
                        final PagerAdapter contentAdapter = contentLayout.getAdapter();
                        Log.d(TAG, "FoldTitleAdapter onFocusChange currentFoldMenuEntry = " + mainEntry.currentFoldMenuEntry + ", contentAdapter = " + contentAdapter);
                        if (contentAdapter != null)
                        {
                            contentAdapter.notifyDataSetChanged();
                        }

                        String bgImgUrl = entry.getBgImgUrl();
                        Log.d(TAG, "FoldTitleAdapter onFocusChange bgImgUrl2 = " + bgImgUrl + ", pending = " + pendingCurrentUrl + ",lastBgUrl = " + lastBgUrl);
                        // A null URL always reloads, which clears the background. A non-null URL
                        // is skipped only when it equals pendingCurrentUrl.
                        if (bgImgUrl == null || !android.text.TextUtils.equals(bgImgUrl, pendingCurrentUrl)) {
                            bgImgView.loadForTheme(bgImgUrl, imgFetcher, info, "portal_bg");
                            pendingCurrentUrl = null;
                            // An empty URL is stored as null, so lastBgUrl is either null or
                            // non-empty.
                            if (!android.text.TextUtils.isEmpty(bgImgUrl))
                                lastBgUrl = bgImgUrl;
                            else {
                                lastBgUrl = null;
                            }
                        }
                    }
                }
            } else if (foldView != null) {
                boolean focus = foldView.hasFocus();
                Log.d(TAG, "FoldTitleAdapter onFocusChange focus = " + focus + ", vv.isSelected() = " + vv.isSelected() + ", keyDownFocus = " + keyDownFocus);
                // A selected item keeps its selection only when keyDownFocus is set. Otherwise
                // current is cleared, so the next focus gain counts as a switch and redoes the
                // rebind and reload.
                if (vv.isSelected()) {
                    if (keyDownFocus != null) {
                        foldView.setBackgroundDrawable(foldBgSelect);
                    } else {
                        current = null;
                        vv.setSelected(false);
                    }
                }
            }

            // On focus loss the method ends here, so the collect scheduling below runs only on
            // focus gain.
            if (!hasFocus) {
                Log.d(TAG, "lose focus fold lastLabelCollected = " + lastLabelCollected + " ,labelToContent = " + labelToContent + " ,entry = " + entry);
                // Message 18 goes out only when this label's data was already collected and focus
                // did not move on to the content area.
                if (MainActivity.this.lastLabelCollected && !MainActivity.this.labelToContent) {
                    Message sendMsg = new Message();
                    sendMsg.obj = entry;
                    sendMsg.arg1 = 1;
                    sendMsg.what = 18;
                    uiHandler.sendMessage(sendMsg);
                }
                return;
            }

            Log.d(TAG, "get focus start collect fold label data");
            // Reset before scheduling, so losing focus before the delayed collect fires does not
            // send message 18 below.
            lastLabelCollected = false;

            // collect the label data once the focus has stayed long enough
            Message sendMsg = new Message();
            sendMsg.obj = entry;
            sendMsg.arg1 = 0;
            sendMsg.what = 16;
            // Drop any pending collect message first, so rapid focus moves never collect stale
            // entries. Only the entry that keeps focus for sPortalFocusKeepTimes gets its label
            // data collected.
            uiHandler.removeMessages(16);
            uiHandler.sendMessageDelayed(sendMsg, BusinessConfig.sPortalFocusKeepTimes);
            // This is not cancelled. Each focus gain posts its own update, and the last one to run
            // wins.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    foldMenuEntry = entry;
                }
            }, 200);
        }
    }

    public static class PortalTreeItem extends BaseTreeItem {
        public ProgramType programType;
        public String contentFragmentCls;

        public String getBgImgUrl() {
            // Always null here, so callers must handle a missing background URL.
            return null;
        }

        public String getTitleImgUrl() {
            return null;
        }
    }

    public class TitleAdapter extends ArrayPagerAdapter<MenuEntry> implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {
        /**
         * True only when the option is exactly 1. The default 0 leaves fold menus unexpanded.
         */
        boolean keepFoldMenuExpand = 1 == BusinessConfig.getExtIntOption("portal.keep.fold.menu.expand", 0);//保持自动展开折叠菜单

        public TitleAdapter(List<MenuEntry> items) {
            super();

            setItems(items);
        }

        PopupWindow popupHint = null;
        Runnable popupRunnable;

        Runnable popupDismissRunnable;

        View foldMenuView;

        Drawable popupDrawable = null;
    }

    public static class ExtUser extends User {

        public ExtUser(Drawable drawable, String nick_name, Intent intent) {
            this.nick_name = nick_name;
            this._drawable = drawable;
            this._intent = intent;
        }

        public ExtUser(RespLabelList.ComboItem userLabel) {
            this.nick_name = userLabel.name;
            // Without a poster list, icon_url keeps whatever value User gives it.
            if (userLabel.posterlist != null) {
                this.icon_url = new HashMap<String, String>();
                // The map key and the requested poster size are the same "140x140" string.
                this.icon_url.put("140x140", userLabel.posterlist.getUrl(true, "140x140"));
            }
            this._userLabel = userLabel;
        }

        /**
         * These fields are transient, so Java serialization skips them and they are lost on a
         * round trip.
         */
        public transient RespLabelList.ComboItem _userLabel;

        public transient Drawable _drawable;
        public transient Intent _intent;
    }

    public static class SpecialExtUserAction extends User {
        public SpecialExtUserAction(String userName, long userId, Drawable userIconDrawable) {
            // Delegates with null for pwdInput and focusTint.
            this(userName, userId, userIconDrawable, null, null);
        }

        public SpecialExtUserAction(String userName, long userId, Drawable userIconDrawable, ThemeManager.ImageItem pwdInput, String focusTint) {
            user_name = userName;
            user_id = userId;
            this._iconDrawable = userIconDrawable;
        }

        public transient Drawable _iconDrawable;
    }

}
