/*
 * Shows a star page as a details panel on top and, below it, a list container widget created from
 * the page's list data. The outer widget owns both children: updateData binds the top panel,
 * builds the list widget once and then rebinds it on every update, while releaseContent and
 * destroy pass the matching clean-up down to both. The inner StarTopWidget fills its text, poster
 * and a row of action buttons from the top component. A click on one of those buttons runs that
 * button's action, and a returned updated item replaces the button's data. Long descriptions are
 * cut to four lines after layout, and the "more" button is shown when that happens.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ViewGroupSelector;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.component.ActionHelper;
import com.melsadex.join.homed.stb.component.ResponseCallback;
import com.melsadex.join.homed.stb.component.ds.Button;
import com.melsadex.join.homed.stb.component.ds.Container;
import com.melsadex.join.homed.stb.component.ds.ImageText;
import com.melsadex.join.homed.stb.component.ds.InputResponse;
import com.melsadex.join.homed.stb.component.ds.StarPage;
import com.melsadex.join.homed.stb.component.ds.StarTopComponent;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.ext.R;

public class StarContainerWidget extends BaseContainerWidget<StarPage> {

    /**
     * Details panel; its id is the anchor that places the list widget below it.
     */
    StarTopWidget topWidget;
    /**
     * Built lazily on the first updateData and set back to null by destroy, so the next update
     * builds a new one.
     */
    BaseContainerWidget<?> listWidget;

    public StarContainerWidget(Context context) {
        super(context);

        topWidget = new StarTopWidget(context);
        topWidget.setId(R.id.top_info);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        addView(topWidget, lp);
    }

    /**
     * The background is set only when the theme changes and no container is given, and this
     * happens before super.bind runs, so this.theme still holds the previous theme when compared.
     */
    @Override
    public void bind(ImageFetcher fetcher, ServiceHelper helper, ThemeManager.Theme theme, Container container) {
        if (this.theme != theme && container == null) {
            theme.setBackground(this, imageFetcher);
        }
        super.bind(fetcher, helper, theme, container);
    }

    @Override
    protected void updateData() {

        super.updateData();
        ViewGroupSelector selector = getViewGroupSelector();
        ThemeSelectorHelper.setupSelector(selector, theme);

        // Binds the top panel on every update, before the list exists, so the panel is laid out
        // first.
        topWidget.bind(imageFetcher, serviceHelper, theme, mContainer.top);

        Log.i(TAG, "updateData mContainer.top : " + mContainer.top + "；mContainer.list : " + mContainer.list);
        // The list widget is made once, from the first list data seen, and later updates only
        // rebind it.
        if (listWidget == null) {
            listWidget = create(getContext(), mContainer.list);
            // Clipping is turned off so the list's children can draw outside the widget's bounds
            // and padding.
            listWidget.setClipChildren(false);
            listWidget.setClipToPadding(false);
            // Horizontal padding is 85dp on each side, converted to pixels, while the top padding
            // is a raw 10 pixels.
            listWidget.setPadding(SysUtils.dp2px(85), 10, SysUtils.dp2px(85), 0);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.topMargin = SysUtils.dp2px(10);
            lp.addRule(RelativeLayout.BELOW, topWidget.getId());
            addView(listWidget, lp);
        }
        // The ignored set is cleared and refilled with the current list widget, so the outer
        // selector never handles views inside the list.
        selector.clearIgnoredViews();
        selector.addIgnoredView(listWidget);

        listWidget.bind(imageFetcher, serviceHelper, theme, mContainer.list);
        // Passes the outer widget's active state on to the new or rebound list.
        listWidget.setActive(isActive);
    }

    @Override
    public void releaseContent() {
        topWidget.releaseImages();
        if (listWidget != null)
            listWidget.releaseContent();
    }

    @Override
    public void destroy() {
        super.destroy();
        // release for top
        topWidget.destroy();
        // release for list container widget
        if (listWidget != null) {

            // Clearing the reference makes a later updateData build a new list widget instead of
            // reusing a destroyed one.
            listWidget.destroy();
            listWidget = null;
        }
    }

    @Override
    protected void onActiveChange(boolean isActive) {

        super.onActiveChange(isActive);
    }

    @Override
    public View getActiveSelectorView() {
        return super.getActiveSelectorView();
    }

    /**
     * Details panel: poster, title, subtitle, description, a row of action buttons and a "more"
     * button, inflated from a layout resource.
     */
    class StarTopWidget extends BaseComponentWidget<StarTopComponent> implements View.OnClickListener {

        TextView title;
        TextView subtitle;
        TextView description;
        ImageView poster;
        LinearLayout btnLine;
        TextView btn_more;

        public StarTopWidget(Context context) {

            super(context);

            LayoutInflater.from(context).inflate(R.layout.cmpt_vod_star_details, this);

            poster = (ImageView) findViewById(R.id.cmpt_vod_star_details_star_poster);
            title = (TextView) findViewById(R.id.cmpt_vod_star_details_title);
            subtitle = (TextView) findViewById(R.id.cmpt_vod_star_details_subtitle);
            description = (TextView) findViewById(R.id.cmpt_vod_star_details_star_desc);
            btnLine = (LinearLayout) findViewById(R.id.cmpt_vod_star_details_btn_wrap);
            btn_more = (TextView) findViewById(R.id.cmpt_vod_star_details_btn_more);

            btn_more.setText(StringConfig.sPortalMore);
            btn_more.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);
            // Marks the "more" button with the NO_FRAME focus type through a keyed tag, which
            // stays separate from the plain tag cleared in updateData.
            btn_more.setTag(StbApp.tag_focus_type, FocusConfig.NO_FRAME);
        }

        @Override
        protected void updateData() {
            super.updateData();

            title.setText(mComponent.title);
            subtitle.setText(mComponent.sub_title);
            description.setText(mComponent.content);
            // Trimming is delayed until after layout, because line counts are not known yet.
            adaptiveText(description);

            imageFetcher.loadImage(mComponent.poster.getUrl(getContext(), null), poster);

            setupButton();
            setupBtn(btn_more);
            // Clears the plain tag so onClick, which reacts only to Button tags, does nothing for
            // "more".
            btn_more.setTag(null);

            // Gives focus to the first button in the row, but only if that button can take focus.
            if (btnLine.getChildCount() > 0) {
                View view = btnLine.getChildAt(0);
                if (view != null && view.isFocusable()) {
                    view.requestFocus();
                }
            }
        }

        /**
         * Rebuilds the button row from scratch on each update, one TextView for each Button in the
         * component; a null button list leaves the row empty.
         */
        private void setupButton() {

            btnLine.removeAllViews();

            if (mComponent.buttons != null) {

                for (Button button : mComponent.buttons) {
                    TextView btn = new TextView(getContext()) {
                        @Override
                        protected void drawableStateChanged() {
                            super.drawableStateChanged();
                            Log.i(TAG, "drawableStateChanged getTag() : " + getTag());
                            if (getTag() instanceof Button) {
                                Button btn = (Button) getTag();
                                ImageText imageText = btn.getByState(isSelected(), isFocused());
                                Log.i(TAG, "drawableStateChanged text : " + imageText.text);
                                setText(imageText.text);
                            }
                        }
                    };
                    setupBtn(btn);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
                    btn.setSingleLine();
                    btn.setGravity(Gravity.CENTER);
                    btn.setTag(button);
                    btn.setFocusable(button.focusable);
                    // Starts with the text for the unselected, unfocused state.
                    ImageText it = button.getByState(false, false);
                    btn.setText(it.text);
                    button.loadFor(btn, imageFetcher, ImageFetchTask.TaskType.TEXT_LEFT);
                    // Each button is 80dp by 32dp, centred vertically, with a 10dp left margin.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SysUtils.dp2px(80),
                            SysUtils.dp2px(32));
                    lp.leftMargin = SysUtils.dp2px(10);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    lp.weight = 1;
                    btnLine.addView(btn, lp);
                }
            }
        }

        /**
         * Shared styling for row buttons and "more": the radius is 50dp for "more" and 0 for the
         * others, and a 1px grey stroke is added only to row buttons when sButtonFrame is 1.
         */
        void setupBtn(View v) {

            int radius = SysUtils.dp2px(v == btn_more ? 50 : 0);
            GradientDrawable ret = StaticResources.buildRoundRect(0x10efefef, radius);
            if (v != btn_more && BusinessConfig.sButtonFrame == 1)
                ret.setStroke(1, 0x80a0a0a0);
            Drawable d = theme.getPrimaryFocusDrawable(radius);
            // Combines the theme's focus drawable with the faint round rectangle into one
            // background through ResUtils.
            v.setBackgroundDrawable(ResUtils.getDrawableList(d, ret));
            v.setOnClickListener(this);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffaab5bf));
            }
        }

        /**
         * Only views tagged with a Button run an action; the reply is read on the callback and a
         * null response is ignored.
         */
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick getTag :" + v.getTag());
            if (v.getTag() instanceof Button) {

                Button btn = (Button) v.getTag();
                ActionHelper.run(getContext(), btn.click_action, serviceHelper, Button.class,
                        new ResponseCallback<InputResponse<Button>>() {

                            @Override
                            public void onResponse(boolean success,
                                    InputResponse<Button> response) {
                                Log.i(TAG, "onClick onResponse resp : " + response);
                                if (response == null)
                                    return;
                                // An update_item replaces the view's Button tag and sets its text
                                // from the selected and focused state, since the clicked button
                                // still has focus.
                                if (response.update_item != null) {

                                    Log.i(TAG, "onClick onResponse update_item : " + String.valueOf(response.update_item));
                                    Button btn = response.update_item;
                                    Log.i(TAG, "onClick onResponse btn : " + btn);
                                    v.setTag(btn);
                                    if (v instanceof TextView) {
                                        TextView btn1 = (TextView) v;
                                        ImageText it = btn.getByState(true, true);
                                        btn1.setText(it.text);
                                        btn.loadFor(btn1, imageFetcher, ImageFetchTask.TaskType.TEXT_LEFT);
                                    }

                                }

                            }
                        });
            }
        }

        /**
         * Runs 100ms later. If there is still no layout, it stops and does not try again.
         */
        public void adaptiveText(TextView desc) {
            final TextView textView = desc;
            textView.postDelayed(new Runnable() {

                @Override
                public void run() {

                    Layout layout = textView.getLayout();
                    if (layout == null) {
                        Log.d(TAG, "adaptiveText not layout yet");
                        return;
                    }
                    final int lines = description.getLineCount();
                    Log.i(TAG, "lineCount: " + lines + ", width=" + textView.getWidth() + ", layout width ="
                            + layout.getWidth());
                    int ellipsisCount = description.getLayout().getEllipsisCount(lines - 1);

                    Log.i(TAG, "ellipsisCount: " + ellipsisCount);
                    // Trims when there are more than four lines, or exactly four with an ellipsis
                    // on the last one.
                    if (lines > 4 || lines == 4 && ellipsisCount > 0) {
                        Log.i(TAG, "line 1 right = " + layout.getLineRight(0) + ",2 right = " + layout.getLineRight(1));
                        String str = textView.getText().toString();
                        // Uses the character offset at the end of the fourth line. For example, an
                        // end of 120 drops 6 characters, keeping 114 plus "..." for 117 characters
                        // in all; an end of 3 or less leaves the text as it is.
                        int end = layout.getLineEnd(3);
                        Log.i(TAG, "end = " + end + ",2 right = " + layout.getLineRight(3));
                        if (end > 3) {
                            int del = Math.min(6, end);
                            end -= del;
                            str = str.substring(0, end) + "...";
                            textView.setText(str);
                        }
                        // still too wide: shorten again after the next layout pass
                        if (layout.getLineRight(3) > layout.getWidth()) {
                            adaptiveText(textView);
                            return;
                        }
                        Log.i(TAG, "mDesc :" + textView.getText());
                        // The "more" button is shown only once the text fits within four lines.
                        btn_more.setVisibility(View.VISIBLE);
                    }
                }
            }, 100);
        }

        @Override
        public void releaseImages() {

            super.releaseImages();

            // Releases the poster's image after the base class has released its own.
            ImageWorker.releaseImageView(poster);
        }
    }

}
