package com.melsadex.join.homed.stbportal;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.StateListImageFetchTask;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.FlowAdapterLayout;
import com.melsadex.join.homed.lib.data.homed.ProgramTypeGroup;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.drawable.BottomLineDrawable;
import com.melsadex.join.homed.stb.voice.TalkbackPlayer;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.IconTextView;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;
import com.melsadex.join.homed.stbportal.ui.TitleWrapper;
import java.util.List;

public class MainActivity extends ClientActivity implements View.OnClickListener,
        BaseVoiceControlFragment.IDynamicVoiceCommands,
        SharedDvbPlayerHolder.ISharedDvbPlayerHolder,
        BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    static final String TAG = MainActivity.class.getSimpleName() + "_portal";
    public MenuEntry currentMenuEntry;
    private MenuEntry foldMenuEntry;
    public ImageFetcher imgFetcher;
    public View keyDownFocus;
    View mLastSelected;
    public List<MenuEntry> menuList;
    private int textFocusZoomStyle;
    public String themeId;
    TitleWrapper titleWrap;
    FlowAdapterLayout topUserList;
    private boolean lastLabelCollected = false;
    private boolean labelToContent = false;
    public boolean isTop = true;
    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;

    public class TitleAdapter extends ArrayPagerAdapter<MenuEntry> implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {

        /**
         * Only an option value of exactly 1 turns this on. Any other value, including the default
         * 0, leaves it false, and the shown code only logs it.
         */
        boolean keepFoldMenuExpand = 1 == BusinessConfig.getExtIntOption("portal.keep.fold.menu.expand", 0);

        /**
         * Handles focus on a top title item. Gaining focus collapses any other expanded fold menu
         * and expands this one, then applies the item's theme and background and shows its hint
         * popup. It also schedules label collection. Losing focus collapses the item, drops the
         * popup and may report the collection at once.
         */
        @Override
        public void onFocusChange(View anchorView, boolean hasFocus) {
            TitleItemWrapper titleItemWrapper = (TitleItemWrapper) anchorView;
            final MenuEntry entry = (MenuEntry) titleItemWrapper.getTag();
            ThemeManager.Theme theme = ThemeManager.getFor(entry.label, themeId);
            TextView tv = (TextView) titleItemWrapper.findViewById(tvkit.item.R.id.text);
            ImageView iv = (ImageView) titleItemWrapper.findViewById(tvkit.item.R.id.image);
            // The zoom depends on the view's current focus state, not on the hasFocus argument.
            // For example, a zoom of 1.2 on a base size of 28 gives 33.6 dp; any style other than
            // 0 keeps the base size.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    textFocusZoomStyle == 0 ? theme.getTextFocusZoom(titleItemWrapper.hasFocus()) * theme.textDp28_portal_label : theme.textDp28_portal_label);
            if (hasFocus) {
                Log.d(TAG, "onFocusChange = " + foldMenuView + ", keepFoldMenuExpand = " + keepFoldMenuExpand + ", keepExpand = " + entry.keepExpand + ", v = " + titleItemWrapper);
                boolean invalided = false;
                // Collapse first, then expand. foldMenuView holds only one expanded item, and
                // expandMenuGroup overwrites it, so the reverse order would lose the previously
                // expanded view.
                if(foldMenuGroup(titleItemWrapper)) {
                    invalided = true;
                }
                // Entries that keep their expansion are not re-expanded here. If they are already
                // expanded, focus is passed into their inner pager instead.
                if(!entry.keepExpand) {
                    if(expandMenuGroup(entry, titleItemWrapper)) {
                        invalided = true;
                    }
                } else {
                    ViewPager2 foldTitle = (ViewPager2) titleItemWrapper.findViewWithTag("fold_pager");
                    Log.d(TAG, "onFocusChange foldTitle = " + foldTitle + ", entry.isExpanding = " + entry.isExpanding);
                    if (foldTitle != null && entry.isExpanding) {
                        // Without a remembered key-down focus, the inner item is chosen by travel
                        // direction. Arriving from an earlier entry picks the first item; arriving
                        // from a later one picks the last. With no current entry it falls back to
                        // 0, and an entry missing from menuList (index -1) also yields 0.
                        if(BusinessConfig.sPortalL1ArrowLoop && keyDownFocus == null) {
                            int position = 0;
                            if(currentMenuEntry != null) {
                                int pos1 = menuList.indexOf(currentMenuEntry);
                                int pos2 = menuList.indexOf(entry);
                                position = pos2 > pos1 ? 0 : foldTitle.getAdapter().getCount() - 1;
                            }
                            foldTitle.setCurrentItem(position);
                        }
                        foldTitle.requestFocus();
                    }
                }
                // The adapter is refreshed once, even when both collapse and expand changed views.
                if(invalided) {
                    notifyDataSetChanged();
                }
                if(topUserList.getVisibility() == View.VISIBLE) {
                    toggleTopUserList(false);
                }

                currentTheme = theme;
                tv.setTextColor(entry.getColorList(theme));
                // Display type 1 and expanded fold menus keep whatever background they already
                // have. An expanded menu's background is set by expandMenuGroup.
                if (entry.displayType != 1 && !entry.isExpanding) {
                    Drawable bg = entry.getFocusDrawable(StbApp.dp2px(22));
                    if (bg != null) {
                        titleItemWrapper.setBottomTag(null);
                        Drawable bgSelected;
                        // A label text colour switches to an underline drawable. Color.parseColor
                        // throws IllegalArgumentException if the converted colour string is not
                        // one it accepts.
                        if(entry.label != null && !TextUtils.isEmpty(entry.label.portalL1TextColor)) {
                            // Defaults are a 2 dp stroke, a 30 dp gap and style 0, all converted
                            // to pixels before use.
                            Number widthValue = BusinessConfig.getExtNumOption("portal.title.stroke.width", 2);
                            float strokeWidth = widthValue.floatValue();
                            int bottomLineGap = BusinessConfig.getExtIntOption("portal.title.bottom.line.gap", 30);
                            int lineStyle = BusinessConfig.getExtIntOption("portal.title.bottom.line.style", 0);
                            Log.d(TAG, "onFocusChange " + entry + ", strokeWidth = " + strokeWidth + ", lineGap = " + bottomLineGap + ", lineStyle = " + lineStyle + " - " + StbApp.dp2px(strokeWidth));
                            bgSelected = new BottomLineDrawable(Color.parseColor(entry.changeColor(entry.label.portalL1TextColor)),
                                    StbApp.dp2px(strokeWidth),
                                    StbApp.dp2px(bottomLineGap),
                                    lineStyle);
                        } else {
                            bgSelected = currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22)));
                        }
                        Log.d(TAG, "onFocusChange " + entry + (entry.label != null ? ", portalL1TextColor = " + entry.label.portalL1TextColor : ", entry.label is null") + ", selected = " + bgSelected);
                        titleItemWrapper.setBackgroundDrawable(ResUtils.getDrawableList(
                            bg,
                            bgSelected,
                            new ColorDrawable(Color.TRANSPARENT)));
                    } else if(theme.portalL1LabelBottomTag) {
                        titleItemWrapper.setBackgroundDrawable(null);
                        StaticResources.setTagForHost(theme, "label_underline", titleItemWrapper, null);
                    } else if(StaticResources.setTagForHost(theme, "label_bg", titleItemWrapper, "bg")) {
                        titleItemWrapper.setBackgroundDrawable(null);
                    } else if(theme.useRoundedButton) {
                        titleItemWrapper.setBottomTag(null);
                        titleItemWrapper.setBackgroundDrawable(ResUtils.getDrawableList(
                                currentTheme.syncGetImgOrGradient("portal_label_bg_focus", currentTheme.getPrimaryFocusDrawable(StbApp.dp2px(22))),
                                currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22))),
                                new ColorDrawable(Color.TRANSPARENT)));
                    } else {
                        titleItemWrapper.setBottomTag(null);
                        titleItemWrapper.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryBgColor, theme.primaryBgColor, Color.TRANSPARENT));
                    }
                }
                Log.d(TAG, "onFocusChange id =" + theme.id + ", entry = " + entry.name + "/" + entry.id);
                applyTheme(theme);
                if (entry.label != null && !TextUtils.isEmpty(entry.label.tts)) {
                    TalkbackPlayer.sMe.play(entry.label.tts);
                }
                titleWrap.invalidate();
                // Pending show or dismiss callbacks from a previously focused item are cancelled,
                // so its hint cannot appear over this one.
                removePopupRunnable();
                // A zero height means the item is not laid out yet. The popup offsets use the
                // height, so showing is delayed 100 ms; the theme is copied to a final local for
                // the runnable.
                if (anchorView.getHeight() == 0) {
                    final ThemeManager.Theme finalTheme = theme;
                    uiHandler.postDelayed(popupRunnable = new Runnable() {
                        @Override
                        public void run() {
                            showPopupHint(anchorView, entry, finalTheme);
                        }
                    }, 100);
                } else {
                    showPopupHint(anchorView, entry, theme);
                }
                // Focusing a title while the content is scrolled away resets the page to its top
                // state.
                if (!isTop) {
                    onContentReachTop(true);
                }
            } else {
                foldMenuGroup(titleItemWrapper);
                titleWrap.postInvalidate();
                removePopupRunnable();
                // Drop the popup and its image. The callback is cleared before the bitmap is
                // handed back for reuse, so the drawable no longer points at the view.
                if (popupHint != null) {
                    popupHint.dismiss();
                    popupHint = null;
                }
                if(popupDrawable != null) {
                    popupDrawable.setCallback(null);
                    ImageWorker.reuseBitmap(popupDrawable);
                    popupDrawable = null;
                }
            }
            if (mLastSelected != null) {
                mLastSelected.invalidate();
            }
            Log.d(TAG, "onFocusChange lastLabelCollected = " + lastLabelCollected);
            // Fold menu entries never trigger label collection. On focus, message 16 is sent after
            // sPortalFocusKeepTimes. Any earlier pending 16 is removed first, so only an item that
            // keeps focus that long is collected. On loss, message 18 goes out immediately, and
            // only if collection happened and focus is not moving into the content.
            if (!entry.isFoldMenu) {
                if (hasFocus) {
                    Log.d(TAG, "get focus start collect label data");
                    foldMenuEntry = null;
                    lastLabelCollected = false;
                    uiHandler.removeMessages(16);
                    Message msg = new Message();
                    msg.obj = entry;
                    msg.arg1 = 0;
                    msg.what = 16;
                    uiHandler.sendMessageDelayed(msg, BusinessConfig.sPortalFocusKeepTimes);
                } else {
                    Log.d(TAG, "lose focus lastLabelCollected = " + lastLabelCollected);
                    if(lastLabelCollected && !labelToContent) {
                        Message msg = new Message();
                        msg.obj = entry;
                        msg.arg1 = 1;
                        msg.what = 18;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        }

        Runnable popupRunnable;
        Runnable popupDismissRunnable;
        PopupWindow popupHint;
        Drawable popupDrawable;
        View foldMenuView;

        /**
         * Cancels both the delayed show and the delayed dismiss. The fields are nulled, so
         * repeated calls do nothing.
         */
        private void removePopupRunnable() {
            if (popupRunnable != null) {
                uiHandler.removeCallbacks(popupRunnable);
                popupRunnable = null;
            }
            if (popupDismissRunnable != null) {
                uiHandler.removeCallbacks(popupDismissRunnable);
                popupDismissRunnable = null;
            }
        }

        /**
         * Type 6 entries use one shared hint image placed to the right; other entries look up a
         * hint image by their id. Without a matching theme image no popup is created.
         */
        private void showPopupHint(View anchorView, MenuEntry entry, ThemeManager.Theme theme) {
            ThemeManager.ImageItem item;
            Drawable hint;
            ImageView imageView;
            if (entry.type == 6) {
                item = theme.getImgFile("portal_column_mgnt_hint");
                if (item != null) {
                    hint = theme.syncGetImageItem(item);
                    imageView = new ImageView(anchorView.getContext());
                    imageView.setImageDrawable(hint);
                    popupDrawable = hint;
                    // The popup is sized to the image's intrinsic width and height.
                    popupHint = new PopupWindow(imageView, hint.getIntrinsicWidth(), hint.getIntrinsicHeight());
                    popupHint.showAsDropDown(anchorView, SysUtils.dp2px(15), -anchorView.getHeight() - SysUtils.dp2px(20), Gravity.RIGHT);
                }
            } else {
                item = theme.getImgFile("portal_column_hint_" + entry.id);
                if (item != null) {
                    hint = theme.syncGetImageItem(item);
                    imageView = new ImageView(anchorView.getContext());
                    imageView.setImageDrawable(hint);
                    popupDrawable = hint;
                    popupHint = new PopupWindow(imageView, hint.getIntrinsicWidth(), hint.getIntrinsicHeight());
                    int x = 0;
                    // Starting at minus the anchor height lifts the drop-down from below the
                    // anchor to its top edge. For a 60 px anchor and a 10 dp top margin at density
                    // 1.5, y = -60 + 15 = -45.
                    int y = -anchorView.getHeight();
                    if (item.margin != null) {
                        x += SysUtils.dp2px(item.margin.left);
                        y += SysUtils.dp2px(item.margin.top);
                    }
                    popupHint.showAsDropDown(anchorView, x, y, item.gravity);
                }
            }
            // The duration is in seconds: 3 gives a 3000 ms dismiss delay. The default -1, or 0,
            // keeps the popup until focus leaves.
            Number durationValue = BusinessConfig.getExtNumOption("portal.column.hint.duration", -1);
            long duration = durationValue.longValue();
            Log.d(TAG, "showPopupHint hintDuration = " + duration + (popupHint != null ? ", isShowing = " + popupHint.isShowing() : ", popupHint is null"));
            if (popupHint != null && popupHint.isShowing() && duration > 0) {
                uiHandler.postDelayed(popupDismissRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "showPopupHint delay dismiss");
                        if (popupHint != null) {
                            popupHint.dismiss();
                            popupHint = null;
                        }
                    }
                }, duration * 1000);
            }
        }

        /**
         * Collapses the remembered expanded item only when it is a different view from the one
         * passed in, and then always forgets it. Returns true only if views were actually changed.
         */
        private boolean foldMenuGroup(TitleItemWrapper titleItemWrapper) {
            boolean invalided = false;
            if (foldMenuView != null && foldMenuView != titleItemWrapper) {
                MenuEntry entryTag = (MenuEntry) foldMenuView.getTag();
                Log.d(TAG, "foldMenuGroup " + (entryTag == null ? "entryTag is null" : "entryTag = " + entryTag + ", isFoldMenu = " + entryTag.isFoldMenu));
                if (entryTag.isFoldMenu && entryTag.foldMenuEntries != null && entryTag.foldMenuEntries.size() > 0) {
                    ViewPager2 foldTitle = (ViewPager2) foldMenuView.findViewWithTag("fold_pager");
                    TextView tv = (TextView) foldMenuView.findViewById(tvkit.item.R.id.text);
                    ImageView iv = (ImageView) foldMenuView.findViewById(tvkit.item.R.id.image);
                    foldTitle.setVisibility(View.GONE);
                    Log.d(TAG, "foldMenuGroup currentDisplayType = " + entryTag.currentDisplayType);
                    // Display type 0 restores the text; any other value restores the image
                    // instead.
                    if(entryTag.currentDisplayType == 0) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        iv.setVisibility(View.VISIBLE);
                        int style = BusinessConfig.getExtIntOption("fold_title_poster_style", 0);
                        if(style == 1 && StbApp.root.group_list != null) {
                            for (ProgramTypeGroup group : StbApp.root.group_list) {
                                Log.d(TAG, "foldMenuGroup: ptg.main_id = " + group.main_id + ", entryTag.id = " + entryTag.id);
                                Log.d(TAG, "foldMenuGroup: ptg.poster_list = " + group.poster_list);
                                // Entry ids must be numeric strings here, or Long.parseLong throws
                                // NumberFormatException.
                                if (group.main_id == Long.parseLong(entryTag.id) && group.poster_list != null) {
                                    String url = group.poster_list.getUrlFull(false, "_1", PosterSizeConfig.map("column_android"));
                                    if (url != null && !url.isEmpty()) {
                                        StateListImageFetchTask task = imgFetcher.getTask();
                                        IconTextView.setTaskDensity(task, 1920);
                                        task.addStateUrl(new int[]{}, url);
                                        imgFetcher.loadImage(task, iv);
                                    }
                                }
                            }
                        }
                    }
                    Log.d(TAG, "foldMenuGroup getVisibility =" + tv.getVisibility() + ", entry = " + entryTag.name + "/" + foldTitle.getVisibility() + ", image.getVisibility = " + iv.getVisibility());
                    entryTag.isExpanding = false;
                    // The inner pager is reset so the next expansion starts at its first item.
                    foldTitle.setCurrentItem(0);
                    foldMenuView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    invalided = true;
                }
                foldMenuView = null;
            }
            return invalided;
        }

        /**
         * Only fold menus with at least one child expand. The inner adapter is built on the first
         * expansion and reused afterwards, so width and background choices are made once.
         */
        private boolean expandMenuGroup(final MenuEntry entry, TitleItemWrapper titleItemWrapper) {
            boolean invalided = false;
            if (entry.isFoldMenu && entry.foldMenuEntries != null && entry.foldMenuEntries.size() > 0) {
                TextView tv = (TextView) titleItemWrapper.findViewById(tvkit.item.R.id.text);
                ImageView iv = (ImageView) titleItemWrapper.findViewById(tvkit.item.R.id.image);
                final ViewPager2 foldTitle = (ViewPager2) titleItemWrapper.findViewWithTag("fold_pager");
                if (foldTitle != null) {
                    Log.d(TAG, "expandMenuGroup setFoldTitleAdapter");
                    FoldTitleAdapter adapter = (FoldTitleAdapter) foldTitle.getAdapter();
                    if (adapter == null) {
                        Log.d(TAG, "expandMenuGroup foldWidth1 = " + entry.foldWidth);
                        for (MenuEntry menuEntry : entry.foldMenuEntries) {
                            // Reassigning the loop variable does not replace the list element;
                            // only changes calcWidth makes to the object itself persist.
                            menuEntry = calcWidth(menuEntry, entry.foldWidth);
                            Log.d(TAG, "expandMenuGroup pageWidth = " + menuEntry.pageWidth + ", name = " + menuEntry.name);
                        }

                        Drawable foldBgFocus = getFoldMenuBg(entry, currentTheme, "portal_fold_label_bg_focus");
                        Drawable foldBgSelect = getFoldMenuBg(entry, currentTheme, "portal_fold_label_bg_select");
                        final FoldTitleAdapter adt = new FoldTitleAdapter(entry.foldMenuEntries, entry, titleItemWrapper, foldBgFocus, foldBgSelect);
                        int style = BusinessConfig.getExtIntOption("portal_fold_label_bg_style", 0);
                        // With style 1 the first group matching this entry decides the background,
                        // and the loop stops there whether or not an image was found.
                        if (style == 1 && StbApp.root.group_list != null && !StbApp.root.group_list.isEmpty()) {
                            for (ProgramTypeGroup ptg : StbApp.root.group_list) {
                                List<String> labelList = ptg.getLabelList();
                                if(labelList == null || labelList.isEmpty()) {
                                    Log.d(TAG, "expandMenuGroup labelList is empty group_name = " + ptg.group_name + ", ptg.main_id = " + ptg.main_id);
                                    continue;
                                }
                                Log.d(TAG, "expandMenuGroup main_id = " + ptg.main_id + ", id = " + entry.id + ", poster_list = " + ptg.poster_list);
                                // a group matches by its main id, or, without one, by its first label
                                if (ptg.poster_list != null && (ptg.main_id == Long.parseLong(entry.id) || (ptg.main_id == 0 && TextUtils.equals(ptg.getLabelList().get(0), String.valueOf(entry.id))))) {
                                    String foldBgUrl = ptg.poster_list.getUrlFull(false, "_1", PosterSizeConfig.map("column_android"));
                                    Drawable foldBgFocus1 = currentTheme.getDrawable(String.valueOf(entry.id));
                                    Log.d(TAG, "expandMenuGroup foldBgUrl = " + foldBgUrl + ", foldBgFocus = " + foldBgFocus1);
                                    // A drawable already held by the theme under the entry id wins
                                    // over fetching the poster.
                                    if (foldBgFocus1 != null) {
                                        titleItemWrapper.setBackgroundDrawable(foldBgFocus1);
                                        adt.foldBgFocus = foldBgFocus1;
                                        adt.foldBgSelect = foldBgFocus1;
                                        break;
                                    }
                                    if(!TextUtils.isEmpty(foldBgUrl)) {
                                        // The fetched drawable is tagged with the entry id, the
                                        // same key used for the theme lookup above.
                                        BaseImageFetchTask task = ThemeManager.sImageFetcher.getBaseTask(foldBgUrl);
                                        task.setDrawableHostType(String.valueOf(entry.id));
                                        IconTextView.setTaskDensity(task, 1920);
                                        ImageFetchListener listener = new ImageFetchListener() {
                                            @Override
                                            public void OnComplete(int rst) {
                                                Log.d(TAG, "expandMenuGroup OnComplete main_id = " + ptg.main_id + ", id = " + entry.id + ", status = " + rst);
                                                // Only result 0 replaces the background; any other
                                                // result leaves the theme backgrounds in place.
                                                if (rst == 0) {
                                                    Drawable bg = task.getDrawable(currentTheme);
                                                    Log.d(TAG, "expandMenuGroup OnComplete bg = " + bg + ", id = " + entry.id);
                                                    if (bg != null) {
                                                        titleItemWrapper.setBackgroundDrawable(bg);
                                                        adt.foldBgFocus = bg;
                                                        adt.foldBgSelect = bg;
                                                    }
                                                }
                                            }
                                        };
                                        task.setListener(listener);
                                        ThemeManager.sImageFetcher.loadDrawable(task, currentTheme);
                                    }
                                    break;
                                }
                            }
                        }
                        foldTitle.setFocusItemOffset(-3);
                        foldTitle.setAdapter(adt);
                    }
                }
                // INVISIBLE rather than GONE keeps the text and image space, so the item's size
                // does not change while the pager shows.
                foldTitle.setVisibility(View.VISIBLE);
                tv.setVisibility(View.INVISIBLE);
                iv.setVisibility(View.INVISIBLE);
                // Entries that keep their expansion are not remembered in foldMenuView, so
                // foldMenuGroup never collapses them. Focus stays on the item instead of moving
                // into the pager.
                if(!entry.keepExpand) {
                    foldMenuView = titleItemWrapper;
                    foldTitle.requestFocus();
                }
                entry.isExpanding = true;
                titleItemWrapper.setBottomTag(null);
                invalided = true;

                // The title image is loaded while hidden; foldMenuGroup shows it again when
                // collapsing an entry whose display type is not 0.
                int style = BusinessConfig.getExtIntOption("fold_title_poster_style", 0);
                if(style == 1) {
                    StateListImageFetchTask task = imgFetcher.getTask();
                    String titlImgUrl = entry.getTitleImgUrl();
                    task.addStateUrl(new int[]{}, titlImgUrl);
                    imgFetcher.loadImage(task, iv);
                }
            }
            return invalided;
        }
    }
}
