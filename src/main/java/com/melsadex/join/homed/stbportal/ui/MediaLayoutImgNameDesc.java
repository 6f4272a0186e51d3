/*
 * Builds one grid cell with a poster above a bottom text strip that holds a name line and a
 * description line. Corner badges, a bottom-left text tag and a dark shadow strip are laid over
 * the poster. init creates the views once. onItemInit stores the item holder and adapter host and
 * applies theme colors, sizes and backgrounds, so it has to run before the first bindData.
 * bindData fills the views for each item and skips image loads that are already done for unchanged
 * data.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.topway.homed.widget.CornerImgTextView;

/**
 * 布局说明： 海报为主、上半部分为海报，下半部分为说明
 */
public class MediaLayoutImgNameDesc extends BaseMediaLayout {

    public ImageView imageView;
    public View textWrap;
    public TextView nameView;
    public TextView descView;
    /**
     * Picks the description's text and its colors. 0 shows the program abstract and any other
     * value shows the tab text, while only 1 switches the colors to the "color.cell.tab." keys.
     */
    public int descType;
    public CornerImgTextView cornerImgTextView;
    public ImageView infoShadow;
    public TextView blTag;
    protected ItemHolder holder;
    protected ProgramAdapter.AdapterHost host;

    public MediaLayoutImgNameDesc(Context context) {
        super(context);
    }

    public MediaLayoutImgNameDesc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaLayoutImgNameDesc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        LayoutBuilder lb = new LayoutBuilder(getContext(), null, this, false);
        // The text strip is built first so that its view id exists when the poster and the
        // overlays are placed above it.
        LayoutBuilder tlb = lb.add(LinearLayout.class, false).orientation(LinearLayout.VERTICAL).padding(8)
                .layout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM).dupParentState(true).attach();
        textWrap = tlb.getView();
        // The poster takes all the height left above the text strip. The default poster background
        // shows until an image is set.
        imageView = lb.addImage(ImageView.class, false).scaleType(ImageView.ScaleType.FIT_XY).layout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).addRule(RelativeLayout.ABOVE, textWrap.getId()).dupParentState(true).attach().getView();
        nameView = tlb.addText(TextView.class, false).singleLine(true).ellipse(TextUtils.TruncateAt.MARQUEE,-1).dupParentState(true).attach().getView();
        descView = tlb.addText(TextView.class, false).singleLine(true).margin(0, 0, 4, 0).dupParentState(true).attach().getView();

        // The overlays are added after the poster so they are drawn over it, and each one stops at
        // the top of the text strip.
        cornerImgTextView = lb.add(CornerImgTextView.class).layout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).addRule(RelativeLayout.ABOVE, textWrap.getId()).getView();
        // A strip 34 units tall along the poster's bottom edge, darkened by a gradient in
        // onItemInit behind the bottom-left tag.
        infoShadow = lb.add(ImageView.class).layout(LayoutParams.MATCH_PARENT, 34).addRule(RelativeLayout.ABOVE, textWrap.getId()).getView();
        blTag = lb.addText(TextView.class).layout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).addRule(RelativeLayout.ABOVE, textWrap.getId()).margin(8, 0, 0, 8).getView();
        setFocusable(true);
    }

    @Override
    public void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost host) {
        this.holder = holder;
        this.host = host;
        ThemeManager.Theme theme = host.getTheme();
        ThemeWidgetBuilder.setDefaultTextStyle(theme, nameView, theme.textDp24);
        nameView.setTextColor(ResUtils.getColorList(theme.posterTextFocusColor, theme.primaryTextColor));
        ThemeWidgetBuilder.setDefaultTextStyle(theme, descView, theme.textDp20);
        String key;
        if (descType == 1) key = "color.cell.tab.";
        else key = "color.cell.desc.";
        // Appends "focus" or "normal" to the chosen prefix. The poster focus color or the primary
        // text color is used when the theme has no such extra color.
        descView.setTextColor(ResUtils.getColorList(theme.getExtColor(key + "focus", theme.posterTextFocusColor), theme.getExtColor(key + "normal", theme.primaryTextColor)));
        ThemeWidgetBuilder.setDefaultTextStyle(theme, blTag, theme.textDp18);

        cornerImgTextView.cornerOffsetLT = new Rect(SysUtils.dp2px(4), SysUtils.dp2px(4), 0, 0);
        nameView.setAlpha(0.85f);
        descView.setAlpha(0.60f);
        imageView.setBackgroundDrawable(StaticResources.getPosterDefault());
        setRadius(SysUtils.dp2px(theme.posterCornerRaiusDp));
        // The text strip switches between the focus color and the common item color with square
        // corners. setRadius above rounds the whole cell.
        textWrap.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.posterFocusColor, 0), StaticResources.buildRoundRect(theme.commonItemBgColor, 0)));
        // A vertical gradient from fully transparent at the top to mostly opaque black at the
        // bottom.
        infoShadow.setBackgroundDrawable(StaticResources.buildRoundRect(new int[]{0, 0xCC000000}, GradientDrawable.Orientation.TOP_BOTTOM, 0));
    }

    @Override
    public void bindData(Object data, int position, boolean dataChanged) {
        // holder and host come from onItemInit, so calling bindData first throws a
        // NullPointerException here.
        holder.absPosition = host.getChildAbsPosition(position);
        if (data instanceof Program) {
            Program p = (Program) data;
            // The poster reloads only for new data or when the view holds no loaded image, so
            // rebinding the same item keeps its poster.
            if (dataChanged || !ImageWorker.isLoadedDrawable(imageView.getDrawable())) {
                if (data instanceof SpecialAction) {
                    SpecialAction action = (SpecialAction) data;
                    if (action._iconDrawable != null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setBackgroundColor(host.getTheme().commonItemBgColor);
                        imageView.setImageDrawable(action._iconDrawable);
                    } else {
                        // The host key may list several keys separated by "|", escaped because
                        // split takes a regex. Only the first key after mapping is used.
                        String[] imgKey = PosterSizeConfig.mapArray(p.type, host.getImgKey(position).split("\\|"));
                        if (imgKey.length > 0) {
                            String url = null;
                            if (action._posterDir != null) {
                                // A path ending in ".jpg" is used as it is. Otherwise it is
                                // treated as a folder: "dir/" with key "K" gives "dir/K_2.jpg".
                                // With no path, nothing is requested.
                                if (action._posterDir.endsWith(".jpg"))
                                    url = action._posterDir;
                                else
                                    url = action._posterDir + imgKey[0] + "_2.jpg";
                            }
                            if (!TextUtils.isEmpty(url))
                                holder.imgFetcher.loadImage(url, imageView);
                        }
                    }
                } else {
                    // Undoes the icon styling that a reused view may carry from a SpecialAction.
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setBackgroundDrawable(null);
                    String url = ItemHolder.getPosterUrl(p, holder.mUseLivePoster, holder.mForceVideoPoster, host.getImgKey(position));
                    holder.imgFetcher.loadImage(url, imageView);
                }
            }

            nameView.setText(p.name);
            if (descType == 0)
                descView.setText(p.abstract_);
            else
                descView.setText(p.tab);
            // When a helper returns false, its corner slot is cleared so a reused view drops the
            // previous item's badge.
            if (dataChanged || !ImageWorker.isLoadedDrawable(cornerImgTextView.getDrawable("lt")))
                if (!StaticResources.setProviderIdForHost(holder.imgFetcher, cornerImgTextView, "lt", p)) {
                    cornerImgTextView.setDrawable("lt", null);
                }
            if (dataChanged || !ImageWorker.isLoadedDrawable(cornerImgTextView.getDrawable("rt")))
                if (!StaticResources.proccessTagForHost(holder.imgFetcher, cornerImgTextView, "rt", p)) {
                    cornerImgTextView.setDrawable("rt", null);
                }
            // tag shown at the bottom-left of the poster
            RespTagList.TagItem tagItem = p.getTagItemByPosition(2);
            CharSequence tag = StaticResources.processTextTag(p, 2, blTag);
            // The tag and its shadow are hidden together when the text is empty, when there is no
            // tag item at position 2, or when that item has type 4.
            if (TextUtils.isEmpty(tag) || tagItem == null || tagItem.type == 4) {
                blTag.setVisibility(View.GONE);
                infoShadow.setVisibility(GONE);
            } else {
                blTag.setText(tag);
                blTag.setVisibility(View.VISIBLE);
                infoShadow.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void releaseBitmaps() {
        // Releases the poster before the base class releases its own bitmaps.
        ImageWorker.releaseImageView(imageView);
        super.releaseBitmaps();
    }
}
