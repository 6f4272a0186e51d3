package com.melsadex.join.homed.stbportal;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.homed.ProgramTypeGroup;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.drawable.BottomLineDrawable;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.IconTextView;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;
import com.melsadex.join.topway.homed.widget.CornerImgTextView;
import java.util.List;

public class MainActivity extends ClientActivity implements View.OnClickListener,
        BaseVoiceControlFragment.IDynamicVoiceCommands, SharedDvbPlayerHolder.ISharedDvbPlayerHolder,
        BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    static final String TAG = MainActivity.class.getSimpleName() + "_portal";

    public ImageFetcher imgFetcher;
    OttoDongleState state;
    private int textFocusZoomStyle;
    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;

    public ViewPager2 titlePager;
    public String themeId;
    public List<MenuEntry> menuList;

    /**
     * Adapter for the top-level menu titles. Each page shows either the text label or a title
     * image, plus optional corner tags, and its page width can come from the loaded image.
     */
    public class TitleAdapter extends ArrayPagerAdapter<MenuEntry>
            implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {

        @Override
        public void bindData(View portal_item_title, int position) {
            TitleItemWrapper v = (TitleItemWrapper) portal_item_title;
            final MenuEntry entry = getItem(position);
            ImageView magicImg = v.findViewById(tvkit.item.R.id.image);
            final TextView textView = v.findViewById(tvkit.item.R.id.text);
            StbApp.sApp.mOpApp.commonOp(101, portal_item_title, entry, titlePager);

            // This view may be a reused one, so both views are hidden first. Each branch below
            // then shows only the one it needs.
            magicImg.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
            ThemeManager.Theme theme = ThemeManager.getFor(entry.label, themeId);
            textView.setTypeface(theme.primaryTypeface, BusinessConfig.sPortalL1TextStyle);
            // The focus zoom factor applies only when textFocusZoomStyle is 0, and it follows the
            // view's focus at bind time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    textFocusZoomStyle == 0 ? theme.getTextFocusZoom(v.hasFocus()) * theme.textDp28_portal_label : theme.textDp28_portal_label);
            // Themes with image focus draw no line colour.
            v.setLineColor(theme.isImageFocus() ? 0 : theme.primaryFocusColor);
            textView.setTextColor(entry.getColorList(theme));

            // A kept-expanded entry is expanded on every bind, before the rest of the rendering.
            if (entry.keepExpand) {
                expandMenuGroup(entry, v);
            }

            boolean hasFocusUrl = false;
            // While an entry is expanding, the label background, text and title image are left as
            // they are.
            if (!entry.isExpanding) {
                Drawable focus = entry.getFocusDrawable(StbApp.dp2px(22));
                if (focus != null) {
                    v.setBottomTag(null);
                    Drawable selectBg;
                    if (entry.label != null && !TextUtils.isEmpty(entry.label.portalL1TextColor)) {
                        //根据菜单主标题portalL1TextColor的配置，增加下划线
                        float strokeWidth = BusinessConfig.getExtNumOption("portal.title.stroke.width", 2).floatValue();
                        int strokeGap = BusinessConfig.getExtIntOption("portal.title.bottom.line.gap", 30);
                        int lineStyle = BusinessConfig.getExtIntOption("portal.title.bottom.line.style", 0);
                        Log.d(TAG, "bindData " + entry + ", strokeWidth = " + strokeWidth + ", lineGap = " + strokeGap +
                                ", lineStyle = " + lineStyle + " - " + StbApp.dp2px(strokeWidth));
                        selectBg = new BottomLineDrawable(Color.parseColor(entry.changeColor(entry.label.portalL1TextColor)), StbApp.dp2px(strokeWidth), StbApp.dp2px(strokeGap), lineStyle);
                    } else {
                        selectBg = currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22)));
                    }
                    Log.d(TAG, "bindData " + entry +
                            (entry.label != null ? ", portalL1TextColor = " + entry.label.portalL1TextColor : ", entry.label is null") +
                            ", selected = " + selectBg);
                    // The list order is focused, selected, then a transparent default.
                    v.setBackgroundDrawable(ResUtils.getDrawableList(focus, selectBg, new ColorDrawable(Color.TRANSPARENT)));
                } else {
                    if (theme.portalL1LabelBottomTag) {
                        v.setBackgroundDrawable(null);
                        StaticResources.setTagForHost(theme, "label_underline", v, null);
                    } else {
                        if (StaticResources.setTagForHost(theme, "label_bg", v, "bg")) {
                            v.setBackgroundDrawable(null);
                        } else {
                            if (theme.useRoundedButton) {
                                v.setBottomTag(null);
                                v.setBackgroundDrawable(ResUtils.getDrawableList(
                                        currentTheme.syncGetImgOrGradient("portal_label_bg_focus", currentTheme.getPrimaryFocusDrawable(StbApp.dp2px(22))),
                                        currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22))),
                                        new ColorDrawable(Color.TRANSPARENT)));
                            } else {
                                v.setBottomTag(null);
                                v.setBackgroundDrawable(ResUtils.getDrawableList(currentTheme.primaryBgColor, currentTheme.primaryBgColor, Color.TRANSPARENT));
                            }
                        }
                    }
                }
                String titlImgUrl = entry.getTitleImgUrl();
                // When a template is configured, the entry name is formatted into it and set as
                // HTML.
                if (TextUtils.isEmpty(BusinessConfig.sPortalL1TextTemplate)) {
                    textView.setText(entry.name);
                } else {
                    StringConfig.setHtmlText(textView, String.format(BusinessConfig.sPortalL1TextTemplate, entry.name));
                }
                if (titlImgUrl != null) {
                    Log.d(TAG, "load img for " + entry.name + ": " + titlImgUrl);
                    textView.setVisibility(View.VISIBLE);
                    magicImg.setVisibility(View.VISIBLE);
                    int imgIdFromOptionKey = BusinessConfig.getExtIntOption("title_focus_img_id", 2);
                    String focusUrl = entry.getTitleImgUrl(imgIdFromOptionKey);
                    String selectUrl = entry.getTitleImgUrl(3);
                    hasFocusUrl = !TextUtils.isEmpty(focusUrl);
                    // Without any focus or selected URL, a single image is loaded and its
                    // load-state changes are watched. Otherwise a per-state image task is built
                    // below.
                    if (TextUtils.isEmpty(focusUrl) && TextUtils.isEmpty(selectUrl)) {
                        BaseImageFetchTask mTask = imgFetcher.getBaseTask(titlImgUrl);
                        IconTextView.setTaskDensity(mTask, 1920);
                        mTask.setListener(new ImageFetchListenerExt() {
                            @Override
                            public void onLoadStateChange(int state) {
                                Log.d(TAG, "onLoadStateChange state = " + state);
                                if(state==1){
                                    // hide the text while the title image is loading
                                    textView.setVisibility(View.INVISIBLE);
                                    entry.currentDisplayType = 1;
                                }
                            }

                            @Override
                            public void OnComplete(int state) {
                                Log.d(TAG, "OnComplete2 status = " + state + ", isExpanding = " + entry.isExpanding + ", entry = " + entry);
                                // Any non-zero state falls back to showing the text. The text
                                // stays hidden while the entry is expanding.
                                if (state != 0) {
                                    textView.setVisibility(entry.isExpanding ? View.INVISIBLE : View.VISIBLE);
                                    magicImg.setVisibility(View.INVISIBLE);
                                    entry.currentDisplayType = 0;
                                } else {
                                    Drawable logo = magicImg.getDrawable();
                                    Log.d(TAG, "title img drawable = " + logo + ", bounds = " + logo.getBounds() + ", w=" + logo.getIntrinsicWidth() + ", h=" + logo.getIntrinsicHeight());

                                    textView.setVisibility(View.INVISIBLE);

                                    magicImg.setVisibility(entry.isExpanding ? View.INVISIBLE : View.VISIBLE);
                                    entry.currentDisplayType = 1;
                                    updatePageWidthByDrawable(entry, magicImg);
                                }
                            }
                        });
                        imgFetcher.loadImage(mTask, magicImg);
                    } else {
                        Log.d(TAG, "focusUrl=" + focusUrl + ", normalUrl=" + titlImgUrl + ",selectUrl = " + selectUrl);
                        if (!TextUtils.isEmpty(focusUrl)) {
                            // A focus image replaces the bottom tag. The background is cleared
                            // only when no focus drawable was set above.
                            entry.displayType = 1;
                            v.setBottomTag(null);
                            if (focus == null) {
                                v.setBackgroundDrawable(null);
                            }
                        }
                        StateListImageFetchTask mTask = imgFetcher.getTask();
                        IconTextView.setTaskDensity(mTask, 1920);

                        if (!TextUtils.isEmpty(focusUrl)) {
                            mTask.addStateUrl(new int[]{android.R.attr.state_focused}, focusUrl);
                        }
                        if (!TextUtils.isEmpty(selectUrl)) {
                            mTask.addStateUrl(new int[]{android.R.attr.state_selected}, selectUrl);
                        }

                        // In fold poster style, the default-state URL is swapped for the poster of
                        // the group whose main_id equals entry.id. Here entry.id must parse as a
                        // long. If several groups match, the last one wins.
                        if (BusinessConfig.getExtIntOption("fold_title_poster_style", 0) == 1 &&
                                StbApp.root.group_list != null) {
                            for (ProgramTypeGroup ptg : StbApp.root.group_list) {
                                Log.d(TAG, "TitleAdapter: ptg.main_id = " + ptg.main_id + ", entryTag.id = " + entry.id);
                                Log.d(TAG, "TitleAdapter: ptg.poster_list = " + ptg.poster_list);
                                if (ptg.main_id == Long.parseLong(entry.id)) {
                                    if (ptg.poster_list != null) {
                                        String posterUrl = ptg.poster_list.getUrlFull(false, "_1", PosterSizeConfig.map("column_android"));
                                        if (posterUrl != null && !posterUrl.isEmpty())
                                            titlImgUrl = posterUrl;
                                    }
                                }
                            }
                        }
                        // The empty state set matches every state, so it is added after the
                        // focused and selected URLs.
                        mTask.addStateUrl(new int[0], titlImgUrl);
                        mTask.setListener(new ImageFetchListener() {
                            @Override
                            public void OnComplete(int state) {
                                Log.d(TAG, "OnComplete status = " + state + ", isExpanding = " + entry.isExpanding + ", entry = " + entry);
                                if (state != 0) {
                                    textView.setVisibility(entry.isExpanding ? View.INVISIBLE : View.VISIBLE);
                                    magicImg.setVisibility(View.INVISIBLE);
                                    entry.currentDisplayType = 0;
                                } else {
                                    textView.setVisibility(View.INVISIBLE);
                                    magicImg.setVisibility(entry.isExpanding ? View.INVISIBLE : View.VISIBLE);
                                    entry.currentDisplayType = 1;
                                    updatePageWidthByDrawable(entry, magicImg);
                                }
                            }
                        });
                        imgFetcher.loadImage(mTask, magicImg);
                    }
                } else {
                    // With no title image, any image left from a previous bind of this view is
                    // released and the text is shown.
                    ImageWorker.releaseImageView(magicImg);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            TextView titleTag = v.findViewWithTag("corner_tag");
            // The do/while(false) lets break skip all the corner tag setup. When the entry has no
            // tags, or the tag view is not a CornerImgTextView, the tag view is hidden.
            do {
                if (entry == null || entry.label == null || entry.label.tag_list == null ||
                        entry.label.tag_list.size() <= 0 || !(titleTag instanceof CornerImgTextView)) {
                    Log.d(TAG, "no tag " + entry);
                    if (titleTag != null) {
                        titleTag.setVisibility(View.GONE);
                    }
                    break;
                }
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) titleTag.getLayoutParams();
                ThemeManager.ButtonItem menuTagItem = ThemeManager.getButton("portal_menu_tag");
                if (menuTagItem != null) {
                    Log.d(TAG, "bindData margin = " + menuTagItem.margin + ", bounds = " + menuTagItem.bounds);
                    if (menuTagItem.bounds != null) {
                        Log.d(TAG, "bindData width() = " + menuTagItem.bounds.width() + ", height() = " + menuTagItem.bounds.height() + ", right = " + menuTagItem.bounds.right + ", bottom = " + menuTagItem.bounds.bottom);
                        // Negative bounds are passed through as layout constants such as
                        // MATCH_PARENT or WRAP_CONTENT. Non-negative bounds are dp values
                        // converted to pixels.
                        if (menuTagItem.bounds.right < 0) {
                            mp.width = menuTagItem.bounds.right;
                        } else {
                            mp.width = SysUtils.dp2px(menuTagItem.bounds.width());
                        }
                        if (menuTagItem.bounds.bottom < 0) {
                            mp.height = menuTagItem.bounds.bottom;
                        } else {
                            mp.height = SysUtils.dp2px(menuTagItem.bounds.height());
                        }

                    }
                    if (menuTagItem.margin != null) {
                        ThemeWidgetBuilder.setMargin(mp, menuTagItem.margin);
                    }
                    titleTag.setLayoutParams(mp);
                }
                CornerImgTextView titleText = (CornerImgTextView) titleTag;
                // Tag positions 1 to 4 map to the corners lt, lb, rt and rb. A missing position
                // clears that corner.
                RespTagList.TagItem tagItem = entry.label.getTagItemByPosition(1);
                handleTag(tagItem, titleText, "lt", theme);
                tagItem = entry.label.getTagItemByPosition(2);
                handleTag(tagItem, titleText, "lb", theme);
                tagItem = entry.label.getTagItemByPosition(3);
                handleTag(tagItem, titleText, "rt", theme);
                tagItem = entry.label.getTagItemByPosition(4);
                handleTag(tagItem, titleText, "rb", theme);
                titleText.setVisibility(View.VISIBLE);
            } while (false);

            ViewPager2 foldTitle = v.findViewWithTag("fold_pager");
            // The fold pager is rebound only while it is visible.
            if (foldTitle != null && foldTitle.getVisibility() == View.VISIBLE) {
                Log.d(TAG, "foldTitle.rebindDataSet");
                foldTitle.rebindDataSet();
            }

            // This tag is set on every bind, so the null clears a focus config left by an earlier
            // bind of a reused view.
            v.setTag(R.id.tag_focus_type, hasFocusUrl ? new FocusConfig("rrect_r22_img") : null);
            // onClick reads the entry back from this tag.
            portal_item_title.setTag(entry);
            // Only the first and last items get explicit ids. The -1 (View.NO_ID) on the rest
            // leaves the default focus search in place.
            portal_item_title.setNextFocusLeftId(position == 0 ? 0 : -1);
            portal_item_title.setNextFocusRightId(position == getCount() - 1 ? tvkit.item.R.id.title : -1);
        }

        private void updatePageWidthByDrawable(MenuEntry entry, ImageView magicImg) {
            Log.d(TAG, "updatePageWidthByDrawable entry = " + entry +
                    ", hasCalcPageWidthByDrawable = " + entry.hasCalcPageWidthByDrawable +
                    (entry.label != null ? ", marginandroid = " + entry.label.marginandroid : "entry.label is null") +
                    ", pageWidth = " + entry.pageWidth);
            // When marginandroid is -2 the page is sized from the image, so the image is stretched
            // to fill it. Any other value keeps the image's aspect ratio.
            magicImg.setScaleType((entry.label != null && entry.label.marginandroid == -2) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
            // The flag is set before the drawable is read, so the width is worked out at most once
            // per entry. This holds even when no usable width is found. It also stops a second
            // calculation when the rebind caused by notifyDataSetChanged loads the image and calls
            // back here again.
            if (entry.label != null && entry.label.marginandroid == -2 && !entry.hasCalcPageWidthByDrawable) {
                entry.hasCalcPageWidthByDrawable = true;
                Drawable drawable = magicImg.getDrawable();
                int width;
                if (drawable != null) {
                    width = drawable.getIntrinsicWidth();
                } else {
                    width = -1;
                }
                Log.d(TAG, "updatePageWidthByDrawable intrinsicWidth = " + width);
                if (width > 0) {
                    float density = getResources().getDisplayMetrics().density;
                    // Converts the image width from pixels to dp, then to a share of the title
                    // width. For example, 240 px at density 1.5 is 160 dp, and with a title width
                    // of 800 that gives a pageWidth of 0.2.
                    entry.pageWidth = width / density / getTitleWidth();
                    Log.d(TAG, "updatePageWidthByDrawable new pageWidth = " + entry.pageWidth + ",entry = " + entry + ",density = " + density);
                    // Page widths are read through getPageWidth, so the pager has to re-query them
                    // after pageWidth changes.
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Loads one corner image into the tag view. A drawable that is already loaded is kept, so
         * rebinding does not fetch it again. A corner_mark_image takes precedence over the poster
         * list.
         */
        private void handleTag(RespTagList.TagItem tagItem, CornerImgTextView titleText, String position, ThemeManager.Theme theme) {
            Log.d(TAG, "handleTag drawableType = " + position + ", tagItem = " + tagItem);
            if (tagItem != null) {
                Drawable drawable = titleText.getDrawable(position);
                if (!ImageWorker.isLoadedDrawable(drawable)) {
                    StaticResources.checkPosterList(tagItem);
                    String hole = !TextUtils.isEmpty(tagItem.corner_mark_image) ? tagItem.corner_mark_image : tagItem.poster_list.getUrl(true, new String[]{PosterSizeConfig.map("android")});
                    BaseImageFetchTask mTask = imgFetcher.getBaseTask(hole);
                    IconTextView.setTaskDensity(mTask, 1920);
                    mTask.setDrawableHostType(position);
                    imgFetcher.loadDrawable(mTask, titleText);
                }
            } else {
                // A null tag item removes that corner's drawable.
                titleText.setDrawable( position,null);
            }
        }

        @Override
        protected void onViewDetached(View view) {
            Log.d(TAG, "onViewDetached getParent = " + view.getParent() + ", view = " + view);
            ImageView menuTagImg = view.findViewById(tvkit.item.R.id.image);
            ImageFetcher.releaseImageView(menuTagImg);
            TextView titleTag = view.findViewWithTag("corner_tag");
            if (titleTag instanceof CornerImgTextView) {
                CornerImgTextView titleText = (CornerImgTextView) titleTag;
                ImageWorker.releaseDrawableHost(titleText, "lt");
                ImageWorker.releaseDrawableHost(titleText, "lb");
                ImageWorker.releaseDrawableHost(titleText, "rt");
                ImageWorker.releaseDrawableHost(titleText, "rb");
            }
            super.onViewDetached(view);
        }

        @Override
        public View createView(ViewGroup parent, int viewType) {
            // Focusability and listeners are set once per created view; bindData only refreshes
            // its content.
            TitleItemWrapper v = (TitleItemWrapper) LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_item_title, parent, false);
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setOnClickListener(this);
            v.setOnFocusChangeListener(this);
            return v;
        }

        /**
         * Page width precedence: a kept-expanded fold menu comes first, then an expanding entry,
         * then pageWidth. A foldPageWidth of zero or less always falls back to pageWidth.
         */
        @Override
        public float getPageWidth(int position) {
            MenuEntry entry = getItem(position);
            if (entry.keepExpand && entry.isFoldMenu && entry.foldPageWidth > 0) {
                return entry.foldPageWidth;
            } else if (entry.isExpanding && entry.foldPageWidth > 0) {
                return entry.foldPageWidth;
            } else {
                return entry.pageWidth;
            }
        }

        @Override
        public void onClick(View v) {
            // When menu clicks are disabled, the click is not tracked either.
            if (!BusinessConfig.sPortalEnableMenuOnClick)
                return;
            MenuEntry entry = (MenuEntry) v.getTag();
            // The position is 0 when there is no menu list, and -1 when the entry is not in it.
            int position = menuList == null ? 0 : menuList.indexOf(entry);
            AppICHelper.me.trackMenuClick(entry, position);
            // For this type, the column management screen opens only for the account with the
            // fixed nick name, and only after child-lock verification passes. For any other
            // account the click does nothing.
            if (entry.type == 6) {
                if (StbApp.currentLogin.nick_name.equals("儿童")) {
                    AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                        @Override
                        public void onVerifyResult(boolean result) {
                            if (!result) return;
                            Intent intent = EntryRouter.getHostedEntry(ColumnManagementActivity.class);
                            // startActivity is called from a callback, so the intent is marked to
                            // start in a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                }
            } else {
                PortalConfig.openMenu(v.getContext(), entry, -1L);
            }
        }
    }

}
