/*
 * Builds one list cell with a poster on the left and a text area to its right, holding a name of
 * up to two lines and a one-line abstract. Corner badges, a bottom-left tag and a shadow strip sit
 * over the poster. init creates the views, and onItemInit stores the holder and host and applies
 * the theme; it must run before bindData. bindData first resizes the poster to the aspect ratio
 * given by the cell's absolute position, then loads the poster, badges and texts. An empty
 * abstract turns the name into one full-height marquee line, and a later bind with an abstract
 * turns it back.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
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
 * 布局说明： 左侧海报/右侧讲解
 */
public class MediaLayoutLImgNameMeta extends BaseMediaLayout {

    public ImageView imageView;
    public View textWrap;
    public TextView nameView;
    public TextView descView;
    public CornerImgTextView cornerImgTextView;
    public ImageView infoShadow;
    public TextView blTag;
    protected ItemHolder holder;
    protected ProgramAdapter.AdapterHost host;

    public MediaLayoutLImgNameMeta(Context context) {
        super(context);
    }

    public MediaLayoutLImgNameMeta(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaLayoutLImgNameMeta(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        LayoutBuilder lb = new LayoutBuilder(getContext(), null, this, false);
        // Starts 100 units wide. setImageWidth replaces the width on each bind when the position
        // carries a size key it can read.
        imageView = lb.addImage(ImageView.class, false).scaleType(ImageView.ScaleType.FIT_XY).layout(100, ViewGroup.LayoutParams.MATCH_PARENT).dupParentState(true).attach().getView();
        // The text area is placed right of the poster, so the poster is created first to supply
        // its id.
        LayoutBuilder tlb = lb.add(LinearLayout.class, false).orientation(LinearLayout.VERTICAL).padding(8)
                .layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).addRule(RelativeLayout.RIGHT_OF, imageView.getId()).dupParentState(true).attach();
        textWrap = tlb.getView();
        nameView = tlb.addText(TextView.class, false).maxLines(2).ellipse(TextUtils.TruncateAt.MARQUEE, -1).dupParentState(true).attach().getView();
        descView = tlb.addText(TextView.class, false).singleLine(true).margin(0, 0, 4, 0).dupParentState(true).attach().getView();

        // Each overlay is as wide as the parent but right-aligned to the poster, so it spans from
        // the cell's left edge to the poster's right edge. The shadow and the tag are also
        // bottom-aligned to the poster.
        cornerImgTextView = lb.add(CornerImgTextView.class).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId()).getView();
        infoShadow = lb.add(ImageView.class).layout(ViewGroup.LayoutParams.MATCH_PARENT, 34).addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId()).addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId()).getView();
        blTag = lb.addText(TextView.class).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId()).addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId()).margin(8, 0, 0, 8).getView();
        setFocusable(true);
    }

    @Override
    public void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost host) {
        this.holder = holder;
        this.host = host;
        ThemeManager.Theme theme = host.getTheme();
        ThemeWidgetBuilder.setDefaultTextStyle(theme, nameView, theme.textDp24);
        // Three theme colors here, where the description only gets its default text style.
        nameView.setTextColor(ResUtils.getColorList(theme.posterTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));
        ThemeWidgetBuilder.setDefaultTextStyle(theme, descView, theme.textDp20);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, blTag, theme.textDp18);

        cornerImgTextView.cornerOffsetLT = new Rect(SysUtils.dp2px(4), SysUtils.dp2px(4), 0, 0);
        imageView.setBackgroundDrawable(StaticResources.getPosterDefault());
        setRadius(SysUtils.dp2px(theme.posterCornerRaiusDp));
        // The unfocused text area uses the extra color "color.display.7.bg" when the theme has it,
        // and the common item color otherwise.
        textWrap.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.posterFocusColor, 0), StaticResources.buildRoundRect(theme.getExtColor("color.display.7.bg", theme.commonItemBgColor), 0)));
        infoShadow.setBackgroundDrawable(StaticResources.buildRoundRect(new int[]{0, 0xCC000000}, GradientDrawable.Orientation.TOP_BOTTOM, 0));
    }

    @Override
    public void bindData(Object data, int position, boolean dataChanged) {
        holder.absPosition = host.getChildAbsPosition(position);
        // Runs before the type check, so any bound data, even a non-Program, resets the poster
        // width.
        setImageWidth(holder.absPosition);
        if (data instanceof Program) {
            Program p = (Program) data;
            // The poster reloads only for new data or when no loaded image is present.
            if (dataChanged || !ImageWorker.isLoadedDrawable(imageView.getDrawable())) {
                if (data instanceof SpecialAction) {
                    SpecialAction action = (SpecialAction) data;
                    // An action icon is centered, shrunk only if too large, on the item background
                    // color instead of being stretched.
                    if (action._iconDrawable != null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageDrawable(action._iconDrawable);
                        imageView.setBackgroundColor(host.getTheme().commonItemBgColor);
                    } else {
                        // The "|"-separated host key is mapped for the program type, and only its
                        // first entry is used.
                        String[] imgKey = PosterSizeConfig.mapArray(p.type, host.getImgKey(position).split("\\|"));
                        if (imgKey.length > 0) {
                            String url = null;
                            if (action._posterDir != null) {
                                // A ".jpg" path is used as it is. Otherwise "dir/" with key "K"
                                // gives "dir/K_2.jpg". A null path requests nothing.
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
                    // Regular programs undo the centered icon scaling and background color that a
                    // reused view may hold.
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setBackgroundDrawable(null);
                    String url = ItemHolder.getPosterUrl(p, holder.mUseLivePoster, holder.mForceVideoPoster, host.getImgKey(position));
                    holder.imgFetcher.loadImage(url, imageView);
                }
            }

            nameView.setText(p.name);
            // Unlike the top-poster layout, the abstract is always shown here, and whether it is
            // empty decides the name layout below.
            descView.setText(p.abstract_);
            // When a helper returns false, the "lt" or "rt" corner slot is cleared so an old badge
            // does not persist.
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

            // without a description the name fills the text area on a single centered line
            if (TextUtils.isEmpty(descView.getText())) {
                nameView.setSingleLine();
                nameView.setMarqueeRepeatLimit(-1);
                nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // The cast holds because nameView sits in the vertical LinearLayout text area.
                // Full height with vertical centering puts the single line mid-area.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) nameView.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                nameView.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                // a reused view may still hold the single full-height name of an item without one
                nameView.setSingleLine(false);
                // Restores the two-line limit that init gave the name.
                nameView.setMaxLines(2);
                ((LinearLayout.LayoutParams) nameView.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    // imgKey has the form "<w>x<h>"; the poster width follows that ratio at the cell height
    private void setImageWidth(ThemeManager.AbsPosition absPosition) {
        // With no position or key, the width from an earlier bind, or the initial 100, stays.
        if (absPosition == null || TextUtils.isEmpty(absPosition.imgKey))
            return;
        String[] strs = absPosition.imgKey.split("x");
        try {
            int w = Integer.parseInt(strs[0]);
            int h = Integer.parseInt(strs[1]);
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // The height is scaled by w/h and then treated as dp. For key "3x4" and height 120
            // this gives 120*3/4 = 90 dp before conversion to pixels.
            lp.width = SysUtils.dp2px(absPosition.height * w / h);
            Log.d(TAG, "setImageWidth poster w=" + w + ", h=" + h + ", lp.width=" + lp.width);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void releaseBitmaps() {
        // Releases the poster before the base class releases its own bitmaps.
        ImageWorker.releaseImageView(imageView);
        super.releaseBitmaps();
    }
}
