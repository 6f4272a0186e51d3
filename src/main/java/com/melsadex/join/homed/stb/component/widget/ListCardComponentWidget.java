package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.component.ds.Component;
import com.melsadex.join.homed.stb.component.ds.ListCardComponent;
import com.melsadex.join.homed.stb.component.ds.Post;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;

/**
 * Base of the list cards: the card title in the top 60dp, and the per-item holder its subclasses
 * keep in each item view's tag.
 */
public class ListCardComponentWidget extends BaseComponentWidget<Component> {

    protected TextView titleView;

    public ListCardComponentWidget(Context context) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setVisibility(GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                SysUtils.dp2px(60));
        addView(titleView, lp);
    }

    @Override
    protected void updateData() {
        super.updateData();
        ListCardComponent card = mComponent instanceof ListCardComponent ? (ListCardComponent) mComponent : null;
        if (card != null && card.title != null && !TextUtils.isEmpty(card.title.name)) {
            titleView.setText(card.title.name);
            titleView.setTypeface(theme.primaryTypeface);
            titleView.setTextColor(theme.primaryTextColor);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
        }
    }

    /**
     * The post bound to an item view and the image url loaded into it, so a rebind loads only what
     * changed.
     */
    public static class ItemStateHolder {
        public Post item;
        public String lastUrl;
        public final View view;

        public ItemStateHolder(Post item, View view) {
            this.item = item;
            this.view = view;
        }

        /**
         * Drops the item's images; the next bind loads them again.
         */
        public void releaseImages() {
            lastUrl = null;
            if (view instanceof HomedProgramView) {
                ((HomedProgramView) view).setDrawable(null, null);
            } else if (view instanceof BaseComponentWidget) {
                ((BaseComponentWidget<?>) view).releaseImages();
            }
        }
    }
}
