/*
 * Builds one portal row that pairs a live-channel preview tile (p1) with a recommended program
 * poster, an ad image slot (p3) and a grid of either category shortcuts or extra programs.
 * setLineEntry prepares each tile's holder and focus settings, then calls refreshLineEntry, which
 * either uses top programs that are already loaded or requests them and binds them in a callback.
 * From there, showTopPrograms feeds showItems and bindItem, and then starts the ad load. The ad
 * callbacks and showDefaultAd share loadedAdUrl to avoid loading the same image twice, and
 * releaseBitmaps clears it. The views that setLineEntry uses are looked up in init.
 */
package com.melsadex.join.homed.stbportal.ui.widget.sd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.ad.ListAd;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdLoader;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.LiveVideoPlayHelper;
import com.melsadex.join.homed.stbportal.ui.RoundRelativeLayout;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.homed.stbportal.ui.widget.ColumnLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramGridAdapter;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.ui.ext.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyTVRecommendLine extends BaseVideoLine {

    /**
     * Grid under the posters. Its adapter is a ColumnLine.ItemAdapter of categories when the
     * parent isn't a patch wall, and a ProgramGridAdapter of programs when it is.
     */
    WeightGridLayout hlist;
    /**
     * Text block of the live tile. A template play_content can replace it or hide it, and the
     * channel updates then leave it alone.
     */
    TextView time, event, channel;
    Drawable live;

    /**
     * p1 is the live preview tile and p3 the ad slot. p2 shows type 1 programs and p2_new all
     * other types, and showItems keeps exactly one of the two visible.
     */
    View p1, p2, p3, p2_new;

    /**
     * Passes line activity and portal idle state through to the preview playing in p1.
     */
    LiveVideoPlayHelper videoPlayHelper;



    @Override
    public void setLineEntry(LineEntry le) {
        super.setLineEntry(le);
        // p2_new and p2 share one FocusConfig object, while p3 gets its own with the same
        // settings.
        FocusConfig focusItem = new FocusConfig(R.drawable.portal_focus_rect).zoom(getTheme().posterFocusZoom);

        initItem(p2_new, focusItem);

        initItem(p2, focusItem);
        initItem(p3, new FocusConfig(R.drawable.portal_focus_rect).zoom(getTheme().posterFocusZoom));
        if (p1 instanceof RoundRelativeLayout) {
            ((RoundRelativeLayout) p1).mCornerRadius = StbApp.dp2px(getTheme().posterCornerRaiusDp);
        }
        // Zoom 0 keeps the live preview tile from scaling when it gains focus.
        FocusConfig config2 = new FocusConfig(R.drawable.portal_focus_rect).zoom(0);
        p1.setTag(StbApp.tag_focus_type, config2);

        ((View) event.getParent()).setVisibility(View.VISIBLE);
        // A template with play set to anything other than 3 and a non-empty play_content fixes the
        // tile's text. The channel and DVB updates make the same check and return early, so this
        // text is never overwritten.
        if (le != null && le.template != null && le.template.play != null && le.template.play != 3 && !TextUtils.isEmpty(le.template.play_content)) {
            channel.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            // "no" in any letter case hides the whole text block; any other value is shown centred
            // as the event text.
            if ("no".equalsIgnoreCase(lineEntry.template.play_content)) {
                ((View) event.getParent()).setVisibility(View.GONE);
            } else {
                event.setText(lineEntry.template.play_content);
                event.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
        ImageView tag = (ImageView) p1.findViewById(R.id.tag);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tag.getLayoutParams();
        // The same value is used for the top and right margins, so the tag sits equally far from
        // both edges of the corner.
        layoutParams.topMargin = StbApp.dp2px(getTheme().tagMargin);
        layoutParams.rightMargin = layoutParams.topMargin;
        tag.setLayoutParams(layoutParams);
        refreshLineEntry();
    }

    @Override
    public void refreshLineEntry() {
        // Copied to a final local so the callback binds the entry that was current when the update
        // was requested.
        final LineEntry entry = lineEntry;
        // A result of 1 means programs are ready and shown at once. Anything else requests an
        // update whose callback shows them, and 0 also calls showEmpty while waiting.
        int data = entry.parent.hasTopPrograms(entry);
        if (data == 1) {
            showTopPrograms(entry);
        } else {
            entry.parent.updateTopPrograms(entry, new Runnable() {
                @Override
                public void run() {
                    showTopPrograms(entry);
                }
            });
            if (data == 0)
                showEmpty();
        }
        // The category grid is built only here; for patch-wall parents the grid is filled from
        // showTopPrograms instead.
        if (!entry.parent.isPatchWall && entry.parent.label != null && entry.parent.label.children != null) {
            // Once an adapter exists the grid is only notified, so the category list is not
            // rebuilt on later refreshes.
            if (hlist.getAdapter() != null) {
                hlist.getAdapter().notifyDataSetChanged();
            } else {


                List<ProgramType> list = new ArrayList<>(entry.parent.label.children);
                // When there are more children than the limit, the first limit−1 are kept and an
                // "全部" item carrying the label's posters is put in front. For example, 8 children
                // with a limit of 6 give "全部" plus 5 children, which is 6 items.
                int size = getTheme().isElderVersion ? 12 : 6;
                if (list.size() > size) {
                    list = list.subList(0, size - 1);
                    ProgramType all = new ProgramType();
                    all.name = "全部";
                    all.poster_list = entry.parent.label.poster_list;
                    list.add(0, all);
                }
                ColumnLine.ItemAdapter adapter = (ColumnLine.ItemAdapter) hlist.getAdapter();
                if (adapter == null) {
                    adapter = new ColumnLine.ItemAdapter(hostColumns, imgFetcher);
                    hlist.setAdapter(adapter);
                }
                adapter.setItems(list);
            }
        }
    }

    protected void showTopPrograms(LineEntry entry) {
        List<Program> list;
        // The entry's own data is used when it reports 1; otherwise the parent's shared
        // topPrograms are used.
        if (entry.hasTopPrograms() == 1) {
            list = (List<Program>) entry.data;
        } else {
            list = entry.parent.topPrograms;
        }
        if (list != null && list.size() > 0) {
            showItems(list);
            // The first program goes to the big poster and the next ones, at most six, go to the
            // grid. A list of 10 gives subList(1,7), which is 6 items; a list of 3 gives 2.
            if (entry.parent.isPatchWall && list.size() > 1)
                showPatchWallColumns(list.subList(1, Math.min(7, list.size())));
        } else
            showEmpty();
    }


    private void showPatchWallColumns(List<Program> subList) {
        // In patch-wall mode any existing adapter is assumed to be a ProgramGridAdapter, so later
        // calls only swap in the items.
        ProgramGridAdapter adapter = (ProgramGridAdapter) hlist.getAdapter();
        if (adapter == null) {
            hlist.setAdapter(new ProgramGridAdapter(imgFetcher, patchWallColumns, subList));
        } else {
            adapter.setItems(subList);
        }
    }


    private void showEmpty() {

    }

    /**
     * Each category item stores its ProgramType in the view tag, and a click opens that menu under
     * the line's parent.
     */
    ProgramAdapter.AdapterHost hostColumns = new BaseLineAdapterHost() {
        @Override
        public boolean onClick(View v) {

            ProgramType item = (ProgramType) v.getTag();
            PortalConfig.openMenu(v.getContext(), lineEntry.parent, item);
            return true;
        }
    };
    /**
     * Patch-wall grid items use layout_p0, a fixed image size key, view mode 3 and no name area.
     */
    ProgramAdapter.AdapterHost patchWallColumns = new BaseLineAdapterHost() {


        @Override
        public int getItemLayoutId() {
            return layout_p0;
        }

        @Override
        public String getImgKey(int position) {
            return "258x120";
        }

        @Override
        public void onItemInit(ItemHolder holder) {
            holder.homedProgramView.mode = 3;

            holder.homedProgramView.setNameHeight(0);

        }
    };


    @Override
    public void updateChannelInfo(Channel ci) {
        // A null channel changes nothing. Text sizes are applied before the template check, so
        // they are set even when the text is fixed.
        if (ci != null) {
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            channel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);
            event.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);
            time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
            if (lineEntry != null && lineEntry.template != null && lineEntry.template.play != null && lineEntry.template.play != 3 && !TextUtils.isEmpty(lineEntry.template.play_content)) {
                return;
            }
            channel.setText(ci.chnl_name);
            if (ci.event_list != null && ci.event_list.size() > 0) {
                EventLite e = ci.event_list.get(0);
                event.setText(e.event_name);
                // Event times are in seconds, so they are multiplied by 1000L into milliseconds as
                // a long. The start time is shown above the end time, for example "19:30\n20:15".
                time.setText(FMT_HM.format(new Date(e.start_time * 1000L)) + "\n" + FMT_HM.format(new Date(e.end_time * 1000L)));
            } else {
                // A channel with no events clears both the event and the time text.
                event.setText(null);
                time.setText(null);
            }
        }
    }

    @Override
    public void updateDvbChannelInfo(AbsChannel ci) {
        if (ci != null) {
            if (lineEntry != null && lineEntry.template != null && lineEntry.template.play != null && lineEntry.template.play != 3 && !TextUtils.isEmpty(lineEntry.template.play_content)) {
                return;
            }
            // Only the channel name is shown for DVB channels; the event and time text are
            // blanked.
            channel.setText(ci.getChannelName());
            event.setText("");
            time.setText("");
        }
    }

    /**
     * Formats hours and minutes in the device's default time zone; it belongs to this instance,
     * not to the class.
     */
    SimpleDateFormat FMT_HM = new SimpleDateFormat("HH:mm");

    protected void showItems(List<Program> list) {
        // Type 1 programs bind into p2 with the "320x400" image key; other types bind into p2_new
        // with a null key.
        if (list.size() > 0) {
            Program data = list.get(0);
            if (data.type == 1) {
                p2.setVisibility(View.VISIBLE);
                p2_new.setVisibility(View.GONE);


                bindItem(p2, data, "320x400");
            } else {
                p2.setVisibility(View.GONE);
                p2_new.setVisibility(View.VISIBLE);
                bindItem(p2_new, data, null);
            }
        }
        if (shouldBindImage()) {
            // The ad URI is used only when image ads are enabled and the template has an ad id at
            // index 0; otherwise the themed default image is shown.
            if (BusinessConfig.sEnableHomedImageAd && lineEntry.template != null && lineEntry.template.getAdid(0) != null) {
                imgAdLoader.setAdUri(StbApp.sApp.mOpApp.getAdUrl(lineEntry.template.getAdid(0), null));
            } else {
                showDefaultAd();

            }
        }
    }

    /**
     * loadedAdUrl holds the URL whose image last loaded successfully, or the marker "default" for
     * the fallback image. It is compared before each load to skip repeats.
     */
    ListAd currentAdItem;
    ImgAdLoader imgAdLoader;
    String loadedAdUrl;


    {
        imgAdLoader = new ImgAdLoader(new ImgAdLoader.IImgHost() {
            @Override
            public void showAdItem(ListAd item, boolean animate) {

                currentAdItem = item;
                // The holder for p3 is created by initItem in setLineEntry, which must have run
                // before an ad arrives.
                final ItemHolder p3Holder = (ItemHolder) p3.getTag();

                final String url = item.getAdUrl();
                if (TextUtils.isEmpty(url)) {
                    showDefaultAd();
                } else {
                    // A repeat of the same URL returns before the tracking call below, so it is
                    // neither reloaded nor tracked again.
                    if (url.equals(loadedAdUrl)) {
                        Log.d(TAG, "ad url not changed skip " + url);
                        return;
                    }
                    BaseImageFetchTask task = imgFetcher.getBaseTask(url);
                    task.setListener(new ImageFetchListener() {
                        @Override
                        public void OnComplete(int status) {
                            // The URL is recorded only on status 0, so a failed load is tried
                            // again the next time the same ad arrives.
                            if (status == 0) {
                                loadedAdUrl = url;
                            }
                        }
                    });
                    imgFetcher.loadImage(url, p3Holder.image);
                }
                // Reached for new URLs and for empty ones, which show the default image first.
                ICHelper.getInstance().trackAd(item.adsoltid, 2, item.adid, url, imgAdLoader.getAdUri());
            }

            @Override
            public void onLoopComplete(int count) {

            }


            @Override
            public void onLoadingFailed() {
                // A failed ad load falls back to the theme's default image.
                showDefaultAd();
            }

            @Override
            public void onImageDuration() {

            }
        });
    }

    void showDefaultAd() {
        // The "default" marker stops the fallback image from being loaded again while it is
        // already showing.
        if ("default".equals(loadedAdUrl)) {
            Log.d(TAG, "ad url not changed skip " + "default");
            return;
        }
        ItemHolder holder = (ItemHolder) p3.getTag();
        ThemeManager.Theme theme = getTheme();
        if (shouldBindImage()) {
            // The theme image loads asynchronously and is marked only on success. Without a theme
            // image, the bundled drawable is set at once and marked straight away.
            if (theme.portalLiveAdImage != null) {
                theme.loadImage(holder.image, theme.portalLiveAdImage, imgFetcher, new ImageFetchListener() {
                    @Override
                    public void OnComplete(int status) {
                        if (status == 0) {
                            loadedAdUrl = "default";
                        }
                    }
                });

            } else {
                holder.image.setImageResource(R.drawable.portal_pic2_2);
                loadedAdUrl = "default";
            }
        }
    }


    /**
     * Host for the holders that initItem creates for p2, p2_new and p3, with one fixed image key.
     */
    ProgramAdapter.AdapterHost host2 = new BaseLineAdapterHost() {

        @Override
        public String getImgKey(int position) {

            return "recommend_2.jpg|402x502";

        }

    };


    protected void bindItem(final View v, Program item, String key) {
        // The holder comes from initItem. A holder with a homedProgramView binds itself; otherwise
        // its fields are filled here.
        final ItemHolder holder = (ItemHolder) v.getTag();
        if (holder.homedProgramView != null) {
            holder.bindData(item, 0);
        } else {
            // Type 1 names are followed by the first pf_info name after a full-width colon.
            if (item.type == 1) {
                holder.name.setVisibility(View.VISIBLE);
                String desc = item.name;
                if (item.pf_info != null && item.pf_info.size() > 0) {
                    desc += "：" + item.pf_info.get(0).name;
                }
                holder.name.setText(desc);
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
                // With image focus, the name scrolls as a marquee while focused (-1 repeats
                // forever). Otherwise it ends in an ellipsis and, on focus, is widened by
                // expandFocusName and moved down 40dp.
                if (getTheme().isImageFocus()) {
                    holder.name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    holder.name.setMarqueeRepeatLimit(-1);
                    v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            ItemHolder holder = (ItemHolder) v.getTag();
                            holder.name.setSelected(hasFocus);
                        }
                    });
                } else {

                    holder.name.setEllipsize(TextUtils.TruncateAt.END);
                    v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            ItemHolder holder = (ItemHolder) v.getTag();
                            expandFocusName(holder, hasFocus);
                            holder.name.setTranslationY(hasFocus ? StbApp.dp2px(40) : 0);
                        }
                    });
                }
            } else {
                // INVISIBLE hides the name but keeps its space, and the holder itself handles
                // focus changes.
                holder.name.setVisibility(View.INVISIBLE);
                v.setOnFocusChangeListener(holder);
            }
            if (shouldBindImage()) {
                holder.bindImage(item, key);
            }
            holder.bindTag(item);
            holder.data = item;
        }
    }

    /**
     * Lets a focused name spill past its tile by giving it negative side margins, and shrinks the
     * font when even the clamped width is too narrow.
     */
    public void expandFocusName(ItemHolder holder, boolean hasFocus) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.name.getLayoutParams();
        float textSizeDp = getTheme().textDp24;
        if (hasFocus) {

            // Width needed by the name text, clamped between the item width and the parent width
            float textSize = holder.name.getPaint().measureText(holder.name.getText().toString());
            // Rounded up so the measured width is never short of what the text needs.
            textSize = (int) Math.ceil(textSize);
            float textSizeFull = textSize;
            int itemLeft = holder.rootView.getLeft();
            int itemRight = holder.rootView.getRight();
            int itemParentWidth = ((View) holder.rootView.getParent()).getWidth();
            // The max below is applied after the min, so the tile width plus 40dp wins even when
            // it exceeds the parent width.
            textSize = Math.min(itemParentWidth, textSize);
            textSize = Math.max(textSize, holder.rootView.getWidth() + StbApp.dp2px(40));
            // Room the name has now: its width minus padding and 10dp of slack.
            int textParentWidth = holder.name.getWidth() - holder.name.getPaddingLeft() - holder.name.getPaddingRight() - StbApp.dp2px(10);
            if (textSize > textParentWidth) {
                // Growth is pushed away from the nearer parent edge. With extra 60 and a tile 10px
                // from the left, leftMargin becomes max(-10, -30) = -10 and rightMargin becomes
                // -60 + 10 = -50. Tiles in the right half use the mirror case.
                int extra = (int) (textSize - textParentWidth);
                if (itemLeft < itemParentWidth / 2) {
                    layoutParams.leftMargin = Math.max(-itemLeft, -extra / 2);
                    layoutParams.rightMargin = -extra - layoutParams.leftMargin;
                } else {

                    layoutParams.rightMargin = Math.max(-itemParentWidth + itemRight, -extra / 2);
                    layoutParams.leftMargin = -extra - layoutParams.rightMargin;
                }
                // If the width was clamped, the font shrinks in proportion, but not below 12dp.
                // For example, 400px of text clamped to 300 turns 24dp into 18dp.
                if (textSizeFull > textSize) {
                    textSizeDp = Math.max(12, textSize * textSizeDp / textSizeFull);
                }
            } else {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
            }
        } else {
            // Losing focus restores zero margins, and textSizeDp keeps the theme size.
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
        }
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        holder.name.setLayoutParams(layoutParams);
        // Brought to front so the widened name draws over the neighbouring tiles.
        holder.rootView.bringToFront();
    }


    @Override
    protected void init() {
        super.init();
        live = StaticResources.tag_live;

        time = (TextView) findViewById(R.id.time);
        event = (TextView) findViewById(R.id.event);
        channel = (TextView) findViewById(R.id.channel);
        time.setVisibility(View.VISIBLE);
        event.setVisibility(View.VISIBLE);
        channel.setVisibility(View.VISIBLE);
        event.setGravity(Gravity.LEFT);

        hlist = (WeightGridLayout) findViewById(R.id.hlist);
        // FOCUS_AFTER_DESCENDANTS lets the grid's items take focus before the grid itself.
        hlist.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        p1 = findViewById(R.id.p1);
        p2 = findViewById(R.id.p2);
        p2_new = findViewById(R.id.p2_new);
        p3 = findViewById(R.id.p3);


        ImageView tag = (ImageView) p1.findViewById(R.id.tag);
        tag.setImageDrawable(live);
        videoPlayHelper = new LiveVideoPlayHelper(this, p1);

        // Operation 44 may return a custom ad data loader for imgAdLoader. It is installed only if
        // it implements ImgAdLoader.ICustomAdDataLoader.
        Object loader = StbApp.sApp.mOpApp.commonOp(44, imgAdLoader);
        if (loader instanceof ImgAdLoader.ICustomAdDataLoader) {
            imgAdLoader.customAdDataLoader = (ImgAdLoader.ICustomAdDataLoader) loader;
        }


    }


    public MyTVRecommendLine(Context context, int resourceId) {
        // resourceId is ignored; this constructor always uses the portal_line_mytv_recommend
        // layout.
        super(context, R.layout.portal_line_mytv_recommend);


    }

    public MyTVRecommendLine(Context context) {
        super(context);
    }

    public MyTVRecommendLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initItem(View item, FocusConfig focusItem) {
        // A holder is created only once per view. Later calls just update the corner radius and
        // the focus config.
        if (item.getTag() == null) {
            ItemHolder holder = new ItemHolder(imgFetcher, host2, item);
            item.setTag(holder);
            if (holder.homedProgramView != null) {
                holder.homedProgramView.setNameHeight(0);
                holder.homedProgramView.mHideInfo = true;
                // Program views here show only the poster, with no name or info, and the poster is
                // moved up 25dp.
                holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(-25);
            }
        }
        if (item instanceof RoundRelativeLayout) {
            ((RoundRelativeLayout) item).mCornerRadius = StbApp.dp2px(getTheme().posterCornerRaiusDp);
        }
        item.setTag(StbApp.tag_focus_type, focusItem);
    }

    @Override
    public void onLineActive(boolean active) {
        super.onLineActive(active);
        Log.d(TAG, "onLineActive " + active + ", idleState" + "=" + contentIdleState);
        if (videoPlayHelper != null) {
            videoPlayHelper.onLineActive(active);
        }
    }


    @Override
    public void setContentIdleState(int state) {
        super.setContentIdleState(state);
        if (videoPlayHelper != null) {
            videoPlayHelper.setPortalIdleState(state);
        }
    }


    @Override
    public void releaseBitmaps() {
        super.releaseBitmaps();

        // Releases the poster tiles. Grid children without an ItemHolder are released as drawable
        // hosts instead.
        ItemHolder.releaseView(p2);
        ItemHolder.releaseView(p2_new);
        ItemHolder.releaseView(p3);


        if (hlist != null) {
            for (int i = 0, n = hlist.getChildCount(); i < n; i++) {
                View v = hlist.getChildAt(i);
                if (!ItemHolder.releaseView(v) && v instanceof IDrawableHost) {
                    ImageWorker.releaseDrawableHost((IDrawableHost) v, null);
                }
            }
        }
        // Clearing the recorded URL makes the next showItems reload the ad or default image
        // instead of skipping it; the loader's ad URI is cleared as well.
        loadedAdUrl = null;

        if (imgAdLoader != null)
            imgAdLoader.setAdUri(null);


    }


}
