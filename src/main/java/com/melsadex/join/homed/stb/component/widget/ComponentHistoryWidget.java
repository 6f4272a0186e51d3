/*
 * Renders a history component as a grid of post names, or as an empty placeholder when it has no
 * sub-items. updateData, which runs when bind receives a new component, chooses between the two
 * paths. showHistory creates the grid adapter once and afterwards only swaps its items. The
 * adapter wraps each inflated item in a FrameLayout. The inner view carries the bound Post as its
 * tag, and a click runs that post's click_action through ActionHelper. When an item gains focus in
 * themes without image focus, it can widen beyond its cell through negative margins and shrink its
 * font to fit.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.component.ActionHelper;
import com.melsadex.join.homed.stb.component.ds.HistoryComponent;
import com.melsadex.join.homed.stb.component.ds.Post;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.ui.ext.R;

import java.util.List;

public class ComponentHistoryWidget extends BaseComponentWidget<HistoryComponent> {

    WeightGridLayout mGridHistoryList;

    TextView mTvHistoryEmpty;
    TextView mTvHistoryText;

    public ComponentHistoryWidget(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.cmpt_history, this);
        mTvHistoryEmpty = (TextView) findViewById(R.id.cmpt_history_empty);
        mTvHistoryText = (TextView) findViewById(R.id.cmpt_history_text);

        mGridHistoryList = (WeightGridLayout) findViewById(R.id.cmpt_history_list);
        // The same drawable is used for both divider directions, and empty cells also draw
        // dividers.
        mGridHistoryList.setPopulateOptimization(true);

        Drawable divider = new ColorDrawable(0x26FFFFFF);
        mGridHistoryList.setDivider(divider, divider);
        mGridHistoryList.setDrawEmptyCellDivider(true);

        // The title view is hidden from the start, although both display paths still write the
        // component name into it.
        mTvHistoryText.setVisibility(View.GONE);

        setBackgroundColor(Color.parseColor("#26ffffff"));

        // Clipping is off so that a focused item widened by negative margins can draw outside its
        // cell.
        setClipChildren(false);
        // Grid items get the first chance at focus, and this widget takes focus only if none of
        // them does.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    protected void updateData() {
        super.updateData();
        Log.d(TAG, "updateData " + (mComponent == null ? "mComponent is null" :mComponent.post==null?"post is null" :";post.name : "+mComponent.post.name+";mComponent.name : "+mComponent.name));
        // A null component, a null post, a null list and an empty list all lead to the empty
        // placeholder.
        if (mComponent != null
                && mComponent.post != null
                && mComponent.post.sub_items != null
                && mComponent.post.sub_items.size() > 0) {
            showHistory(mComponent.post.sub_items);
        } else {
            showEmptyHistory();
        }
    }

    @Override
    protected void onActiveChange(boolean isActive) {
        super.onActiveChange(isActive);
    }

    @Override
    protected void onIdleChange(boolean isIdle) {
        super.onIdleChange(isIdle);
    }

    @Override
    protected void onActivityResumeChange(boolean resumed) {
        super.onActivityResumeChange(resumed);
    }

    protected void showEmptyHistory() {
        mTvHistoryEmpty.setVisibility(View.VISIBLE);
        mTvHistoryEmpty.setBackgroundResource(R.drawable.portal_choosed_bg_empty);
        // The grid's views are removed, but its adapter is kept, so the next showHistory reuses
        // it.
        mGridHistoryList.removeAllViews();
        // This path is also reached when mComponent is null, so the name is written only when a
        // component exists.
        if (mComponent != null) {
            mTvHistoryText.setText(mComponent.name);
        }
    }

    protected void showHistory(final List<Post> result) {
        mTvHistoryEmpty.setVisibility(View.INVISIBLE);
        mTvHistoryEmpty.setBackgroundDrawable(null);

        // The grid's adapter is assumed to be a HistoryItemAdapter. It is null only before the
        // first non-empty history.
        HistoryItemAdapter adapter = (HistoryItemAdapter) mGridHistoryList.getAdapter();
        if (adapter == null) {
            adapter = new HistoryItemAdapter(result);
            mGridHistoryList.setAdapter(adapter);
        } else {
            adapter.setItems(result);
        }
        // mComponent is non-null here, because updateData calls this method only after checking
        // it.
        mTvHistoryText.setText(mComponent.name);
    }

    class HistoryItemAdapter
            extends ArrayLoopWeightGridAdapter<Post>
            implements View.OnClickListener, View.OnFocusChangeListener {
        /**
         * This copies the widget's theme reference when the adapter is built on the first
         * showHistory. A later bind with another theme does not reach an existing adapter.
         */
        ThemeManager.Theme theme = ComponentHistoryWidget.this.theme;

        public HistoryItemAdapter(List<Post> result) {
            super(3);
            setOrientation(ORIENTATION_VERTICAL);
            // Looping is turned off, so the item list is not wrapped around.
            setEnableLoop(false);
            setItems(result);
        }


        @Override
        public int getYSpace() {
            return 1;
        }

        @Override
        public View createView(android.view.ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_list_item_choosed_history, parent, false);
            // Image-focus themes attach a FocusConfig under the app's focus tag key, and the
            // text-widening path in onFocusChange is skipped for them.
            if (theme.isImageFocus()) {
                FocusConfig fConfig = new FocusConfig(R.drawable.t9_f1).zoom(theme.posterFocusZoom).noFocusFrame(theme.noFocusFrameForText);
                v.setTag(StbApp.tag_focus_type, fConfig);
            }
            v.setOnClickListener(this);
            v.setOnFocusChangeListener(this);

            // The wrapper is the cell view. bindData reads child 0 as the focus view, and only
            // that inner view has the click and focus listeners.
            FrameLayout wrap = new FrameLayout(parent.getContext());
            wrap.setClipChildren(false);
            wrap.addView(v);
            return wrap;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            TextView name = (TextView) v.findViewById(R.id.name);
            if (theme.isImageFocus()) {
                name.setSelected(hasFocus);
            }
            ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) v.getLayoutParams());
            // A focused item starts at the 28dp size, and it shrinks only when the text had to be
            // clipped to maxWidth.
            float textSize = theme.textDp28;
            if (hasFocus && !theme.isImageFocus()) {
                Paint paint = name.getPaint();

                int originWidth = (int) Math.ceil(paint.measureText(name.getText().toString()));
                int width = originWidth;
                int maxWidth;
                // left is always 0, so -left is 0. Whenever maxWidth/2 is positive the first
                // branch below runs, giving leftMargin 0 and letting the item grow only to the
                // right.
                int left = 0;
                int right;
                right = ComponentHistoryWidget.this.getRight();
                int containerWidth = ((View) ComponentHistoryWidget.this.getParent()).getWidth();
                // maxWidth is the room from this widget's left edge to the right edge of its
                // parent.
                maxWidth = containerWidth - ComponentHistoryWidget.this.getLeft();

                width = Math.min(maxWidth, width);
                int textVisibleWidth = name.getWidth() - name.getPaddingLeft() - name.getPaddingRight();
                if (width > textVisibleWidth) {
                    // For example, text 300 wide, visible width 200 and maxWidth 1000 give width
                    // 300 and addWidth 100, so the margins are 0 and -100 and the item grows 100
                    // to the right. With maxWidth 250, width is 250, addWidth 50 and the right
                    // margin -50.
                    int addWidth = width - textVisibleWidth;

                    if (left < maxWidth / 2) {
                        lp.leftMargin = Math.max(-left, -addWidth / 2);
                        lp.rightMargin = -addWidth - lp.leftMargin;
                    } else {
                        lp.rightMargin = Math.max(-maxWidth + right, -addWidth / 2);
                        lp.leftMargin = -addWidth - lp.rightMargin;
                    }

                    if (originWidth > width) {
                        // In the maxWidth-250 case the font becomes textDp28 * 250/300, but never
                        // below 12dp.
                        textSize = Math.max(12, theme.textDp28 * width / (float) originWidth);
                    }
                } else {
                    // When the text already fits, the margins go back to 0 and the 28dp size is
                    // kept.
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                }
                name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            } else {
                // Unfocused items, and every item in image-focus themes, return to zero margins
                // and the 24dp size.
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
            }
            v.setLayoutParams(lp);

            // Raising this whole widget lets a widened item draw above neighbouring components.
            ComponentHistoryWidget.this.bringToFront();
        }

        @Override
        public void onClick(View v) {
            Log.d(ComponentHistoryWidget.this.TAG, "onClick v.getTag() : " + v.getTag());
            // Only views tagged with a Post act on a click. bindData puts the Post on the same
            // inner view that has this listener.
            if (v.getTag() instanceof Post) {
                Post item = (Post) v.getTag();
                Log.d(ComponentHistoryWidget.this.TAG, "onClick name : " + item.name);
                ActionHelper.run(ComponentHistoryWidget.this.getContext(), item.click_action, serviceHelper);
            }
        }

        @Override
        public void bindData(View convertView, int position) {
            final Post item = getItem(position);

            Log.d(ComponentHistoryWidget.this.TAG, "bindData name : " + item.name + ";position : " + position);
            View focusView = ((ViewGroup) convertView).getChildAt(0);
            // The background is the theme's focus drawable in the focused state and transparent
            // otherwise.
            focusView.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(theme.posterCornerRaiusDp), new ColorDrawable(0)));
            focusView.setTag(item);

            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView info = (TextView) convertView.findViewById(R.id.info);
            if (theme.isImageFocus()) {
                // The marquee scrolls only while the view is selected, which onFocusChange sets
                // from the focus state in image-focus themes.
                name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                name.setMarqueeRepeatLimit(-1);
                name.setSingleLine();
            }

            name.setTypeface(theme.primaryTypeface);
            name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);

            info.setTypeface(theme.primaryTypeface);
            info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);

            name.setText(item.name);
            // The info line is filled with style settings but is always hidden.
            info.setVisibility(View.GONE);
        }
    }

}
