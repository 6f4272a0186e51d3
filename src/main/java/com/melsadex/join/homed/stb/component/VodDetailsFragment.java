/*
 * Renders the on-demand details page as a fragment. The page has a top panel with title, score,
 * description, up to three metadata lines, action buttons and an embedded video preview, and below
 * it a list container built from the same page data. onRefresh binds the container widget to the
 * activity's page data; that widget binds the top panel and creates the list widget on its first
 * update. onShow and onHide apply and then undo activity-level effects such as the video window,
 * UI layers, background and the ad proxy. While a details video exists, a self-reposting handler
 * message reads the player once a second to move the progress bar. onActivityCreated must run
 * before onRefresh, because dataSource is assigned there.
 */
package com.melsadex.join.homed.stb.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.commonui.view.MarqueeText;
import com.melsadex.join.homed.stb.component.ds.Button;
import com.melsadex.join.homed.stb.component.ds.DetailsContainer;
import com.melsadex.join.homed.stb.component.ds.DetailsTopComponent;
import com.melsadex.join.homed.stb.component.ds.ImageText;
import com.melsadex.join.homed.stb.component.ds.InputResponse;
import com.melsadex.join.homed.stb.component.ds.TreeItem;
import com.melsadex.join.homed.stb.component.widget.BaseComponentWidget;
import com.melsadex.join.homed.stb.component.widget.BaseContainerWidget;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.IHomedADProvider;
import com.melsadex.join.topway.homed.vod.OrderedRelativeLayout;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 点播详情
 *
 */
public class VodDetailsFragment extends BaseFragment {

    /**
     * Message code for the once-a-second progress poll; onRefresh posts it with the literal 1,
     * which equals this value.
     */
    final public static int MSG_VIDEO_PROGRESS = 1;
    /**
     * Each run updates the progress bar and then reposts itself after 1000 ms, so polling
     * continues until onHide removes every pending message.
     */
    Handler.Callback cb = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            VideoPlayerListener control = getVodActivity().videoPlayerControl;
            if (control != null) {
                // Both zero checks skip the update at playback start and avoid dividing by a zero
                // duration; the bar then keeps its last value.
                if (control.getCurrentPosition() != 0 && control.getDuration() != 0) {
                    // Float division keeps the fraction. For example, position 30000 and duration
                    // 120000 give 0.25 * 100 = 25; integer division would give 0.
                    int progress = (int) (((float) control.getCurrentPosition() / (float) control.getDuration()) * 100f);
                    content.topWidget.videoProgress.setProgress(progress);
                }
            }
            // Removing pending copies before reposting keeps at most one poll queued, even if
            // onRefresh also started a chain.
            handler.removeMessages(MSG_VIDEO_PROGRESS);
            handler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, 1000);

            return true;
        }
    };
    /**
     * All progress messages pass through this handler, which is why one removeCallbacksAndMessages
     * call in onHide is enough to stop polling.
     */
    WeakRefHandler handler = new WeakRefHandler(cb);

    /**
     * Null until onActivityCreated casts the activity's unified data source into it.
     */
    VodDataSource dataSource;
    /**
     * Root view of the fragment: created in onCreateView and set to null in onDestroy, so methods
     * that use it must run between those two callbacks.
     */
    DetailsContainerWidget content;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {

        content = new DetailsContainerWidget(inflater.getContext());
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException if the activity holds a data source of another type.
        dataSource = (VodDataSource) getVodActivity().unifiedDS;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // Nothing is bound until page data has loaded; a refresh while vodPage is null leaves the
        // view as it was.
        if (dataSource.vodPage != null) {
            // mContainer stays null until the first bind, so initial focus moves to the button row
            // only once and later refreshes do not take focus away from the user.
            boolean firstBind = (content.mContainer == null);
            Log.i(TAG, "onRefresh series_available : " + dataSource.vodPage.item.series_available);
            content.bind(getVodActivity().mFetcher, getVodActivity().loadingHelper.serviceHelper,
                    ThemeManager.mainTheme, dataSource.vodPage.details);

            if (firstBind) {
                content.topWidget.btn_line.requestFocus();
            }

            // Polling starts only for pages with a details video; the hasMessages check stops a
            // second chain from starting when one is already running.
            if (dataSource.vodPage.details_video && !handler.hasMessages(1)) {
                handler.sendEmptyMessageDelayed(1, 1000);
            }
            // The fragment value carries a one-shot error text. It is reset to null after reading,
            // so later refreshes fall back to the activity flag. An empty string neither shows nor
            // clears the tips.
            if (getValue() instanceof String) {
                String errTips = (String) getValue();
                if (!TextUtils.isEmpty(errTips)) {
                    content.topWidget.showVideoErrorTips(errTips);
                }
                setValue(null);
            } else if(getVodActivity().hasVideoErrorTips) {
                content.topWidget.showVideoErrorTips();
            } else {
                content.topWidget.clearVideoErrorTips();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onShow() {
        super.onShow();

        content.setActive(true);
        OrderedRelativeLayout tmp = getVodActivity().rootView;
        // The details background is reloaded only when the root has none or a plain colour; onHide
        // sets plain black, so each return to this page reloads it.
        if (tmp.getBackground() == null || tmp.getBackground() instanceof ColorDrawable) {
            getVodActivity().loadDetailsBg();
        }

        // Passes four dp sizes converted to pixels for the video window; the left offset of 85 dp
        // matches the list widget's side padding.
        getVodActivity().switchVideo(true, SysUtils.dp2px(85), SysUtils.dp2px(50),
                SysUtils.dp2px(520), SysUtils.dp2px(295));
        // ID_UI_VOD_WATCH is shown only when this page has a details video; otherwise it is hidden.
        if (dataSource.vodPage != null && dataSource.vodPage.details_video) {
            getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
        } else {
            getUIManager().hideUI(UIManager.ID_UI_VOD_WATCH);
        }
        getUIManager().hideUI(119);

        // Ads are hidden only when a proxy is registered; onHide resumes them under the same
        // check.
        if (IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().hideAD();
        }

        StbApp.sApp.mOpApp.commonOp(14, BusinessConfig.sIOTSceneIdDetails);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE: {
                // Back first lets the list scroll back to its top. The activity finishes only when
                // there is no list or backToTop returns false. Both paths consume the key.
                if (content.listWidget != null && content.listWidget.backToTop()) {
                    return true;
                }
                getVodActivity().activityFinish();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Arrow keys always go to changeFocus and are consumed here, so the base fragment
                // never sees them.
                changeFocus(keyCode);
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // process by view
                return true;
        }

        // Keys not listed above fall through to the base fragment.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onHide() {
        super.onHide();

        // A null token removes every callback and message, which ends the progress polling chain.
        handler.removeCallbacksAndMessages(null);
        content.setActive(false);
        // Resetting to a plain colour is what makes onShow reload the details background next
        // time.
        getVodActivity().rootView.setBackgroundColor(0xff000000);
        getVodActivity().switchVideo(false, 0, 0, -1, -1);
        // Unlike onShow, the watch UI is shown whatever the page data says.
        getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);

        StbApp.sApp.mOpApp.commonOp(37, getVodActivity().vodInfo);

        // If the trial period ended while this page was open, the activity's strategy decides
        // which UI appears once the page is hidden.
        if (getVodActivity().trialWatchOver) {
            getVodActivity().openVodTryWatchOverUiByStrategy();
        }
        // Ads resume only while the activity is not finishing and a proxy exists, pairing with
        // hideAD in onShow.
        if (!getVodActivity().isFinishing() && IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().resumeAD();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Images are released before the widget tree is destroyed, and the field is then cleared.
        content.releaseContent();
        content.destroy();
        content = null;

    }

    /**
     * Root container: the top panel is added in the constructor, and the list widget is created
     * lazily in updateData and placed below the panel.
     */
    class DetailsContainerWidget extends BaseContainerWidget<DetailsContainer> {

        TopWidget topWidget;
        BaseContainerWidget<?> listWidget;

        public DetailsContainerWidget(Context context) {
            super(context);

            // The id is needed so the list widget's RelativeLayout.BELOW rule can refer to the
            // panel.
            topWidget = new TopWidget(context);
            topWidget.setId(R.id.top_info);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(topWidget, lp);
        }

        @Override
        protected void updateData() {
            super.updateData();

            ViewGroupSelector selctor = getViewGroupSelector();
            // The selector is set up again from the current theme on every update.
            ThemeSelectorHelper.setupSelector(selctor, theme);

            topWidget.bind(imageFetcher, serviceHelper, theme, mContainer.top);

            // The list widget is built only on the first update from mContainer.list; later
            // updates rebind the same instance.
            if (listWidget == null) {
                listWidget = BaseContainerWidget.create(getContext(), mContainer.list);
                // Turning off clipping lets list children draw outside the widget's bounds and
                // padding.
                listWidget.setClipChildren(false);
                listWidget.setClipToPadding(false);
                // The 85 dp side padding lines the list up with the video window's 85 dp left
                // offset set in onShow.
                listWidget.setPadding(SysUtils.dp2px(85), 10, SysUtils.dp2px(85), 0);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.BELOW, topWidget.getId());
                addView(listWidget, lp);
            }

            // Clearing first keeps exactly one ignored entry, the list widget, across repeated
            // updates.
            selctor.clearIgnoredViews();
            selctor.addIgnoredView(listWidget);
            listWidget.bind(imageFetcher, serviceHelper, theme, mContainer.list);
        }

        @Override
        public void releaseContent() {
            topWidget.releaseImages();
            if (listWidget != null) {
                listWidget.releaseContent();
            }
        }

        @Override
        public void destroy() {
            super.destroy();
            topWidget.destroy();
            // listWidget is still null if the container was never bound.
            if (listWidget != null)
                listWidget.destroy();
        }
    }


    /**
     * Top panel: it inflates a fixed layout, fills it from a DetailsTopComponent, and is the click
     * listener for the more button and every action button.
     */
    class TopWidget extends BaseComponentWidget<DetailsTopComponent> implements View.OnClickListener {
        TextView fsHintText;
        View fsHintIcon, providerLine;
        ProgressBar videoProgress;

        TextView providerInfo, year;
        ImageView providerImage;
        TextView mDesc, btn_more;
        MarqueeText name;
        TextView vod_score, vod_num;
        RatingBar ratingBar;
        TextView detail_video_error_tips;
        ViewGroup detail_video_error_tips_ll;
        TextView purchasedTag;
        List<TextView> line_labels;
        List<LinearLayout> line_values;
        /**
         * Button row, cleared and rebuilt on every update and given first focus on the first bind.
         */
        LinearLayout btn_line;

        public TopWidget(final Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.cmpt_vod_frag_details, this);

            View video_frame = findViewById(R.id.video_layout);
            // Clicking the preview frame asks the data source to switch to full screen.
            video_frame.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dataSource.toFullScreen(true);
                }
            });
            // The play hint shows only while the frame has focus; INVISIBLE keeps its space in the
            // layout.
            video_frame.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    View view = v.findViewById(R.id.play_qp);
                    view.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                }
            });

            fsHintIcon = video_frame.findViewById(R.id.icon_left);
            fsHintText = (TextView) video_frame.findViewById(R.id.vod_ok_fullscreen);

            videoProgress = (ProgressBar) findViewById(R.id.play_progressbar);

            detail_video_error_tips = (TextView) findViewById(R.id.detail_video_error_tips);
            detail_video_error_tips_ll = (ViewGroup) findViewById(R.id.detail_video_error_tips_ll);
            // Rounded, semi-transparent black background behind the error tips.
            detail_video_error_tips_ll.setBackgroundDrawable(StaticResources.buildRoundRect(0x80000000, SysUtils.dp2px(40)));

            providerLine = findViewById(R.id.provider_line);
            providerInfo = (TextView) findViewById(R.id.provider_hint);
            providerImage = (ImageView) findViewById(R.id.provider_img);

            mDesc = (TextView) findViewById(R.id.desc);
            btn_more = (TextView) findViewById(R.id.btn_more);
            btn_more.setText(StringConfig.sPortalMore);
            btn_more.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);
            // This keyed tag is separate from the plain tag that updateData resets, so
            // setTag(null) leaves it in place.
            btn_more.setTag(StbApp.tag_focus_type, FocusConfig.NO_FRAME);

            name = (MarqueeText) findViewById(R.id.vod_name);
            year = (TextView) findViewById(R.id.vod_year);

            vod_score = (TextView) findViewById(R.id.vod_detail_score_tv);
            vod_num = (TextView) findViewById(R.id.play_tv);
            ((View)vod_score.getParent()).setVisibility(GONE);
            ((View)vod_num.getParent()).setVisibility(GONE);
            ratingBar = (RatingBar) findViewById(R.id.vod_detail_ratingBar);
            ratingBar.setVisibility(GONE);
            purchasedTag = (TextView) findViewById(R.id.vod_detail_purchased_tag);

            TextView vod_score_unit = (TextView) findViewById(R.id.vod_detail_score_unit);
            vod_score_unit.setText(StringConfig.sVodDetailScoreUnit);

            // The id order sets which line index fills which row.
            line_labels = findViewByIds(R.id.line2_title, R.id.line3_title, R.id.line4_title);
            line_values = findViewByIds(R.id.line2_value, R.id.line3_value, R.id.line4_value);
            btn_line = (LinearLayout) findViewById(R.id.btn_wrap);
        }


        /**
         * The unchecked cast means a wrong view type fails only where an element is used as T.
         */
        private <T extends View> List<T> findViewByIds(int... label_ids) {
            List<T> list = new ArrayList<T>();
            for (int id : label_ids) {
                list.add((T) findViewById(id));
            }
            return list;
        }

        /**
         * Shows the panel and keeps any text set earlier.
         */
        private void showVideoErrorTips() {
            detail_video_error_tips_ll.setVisibility(VISIBLE);
        }

        private void showVideoErrorTips(String tips) {
            detail_video_error_tips.setText(tips);
            detail_video_error_tips_ll.setVisibility(VISIBLE);
        }

        private void clearVideoErrorTips() {
            detail_video_error_tips.setText("");
            detail_video_error_tips_ll.setVisibility(GONE);
        }

        @Override
        protected void updateData() {
            name.setText(mComponent.title);
            year.setText(mComponent.sub_title);
            Log.i(TAG, "updateData score : " + mComponent.score);
            // The last two characters are drawn at half size. For example, "8.5" has length 3, so
            // the span covers ".5" (indices 1 to 3); a one-character score gets no span.
            if (!TextUtils.isEmpty(mComponent.score)) {
                RelativeSizeSpan absoluteSizeSpan = new RelativeSizeSpan(0.5f);
                Spannable spannableString = new SpannableString(mComponent.score);
                Log.i(TAG, "updateData length : " + spannableString.length() + ";spannableString : " + spannableString);
                if (spannableString.length() >= 2) {
                    spannableString.setSpan(absoluteSizeSpan, spannableString.length() - 2, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                vod_score.setText(spannableString);
                ((View)vod_score.getParent()).setVisibility(VISIBLE);
            } else {
                ((View)vod_score.getParent()).setVisibility(GONE);
            }
            // Attaches this as click listener. Clearing the plain tag makes onClick ignore the
            // more button unless the component supplies a more entry below.
            setupBtn(btn_more);
            btn_more.setTag(null);
            mDesc.setText(mComponent.content);
            // Hidden here; adaptiveText shows it only after the description has been cut to two
            // lines.
            btn_more.setVisibility(GONE);
            if (mComponent.more != null) {
                btn_more.setText(mComponent.more.getByState(false, false).text);
                btn_more.setTag(mComponent.more);
            }
            adaptiveText(mDesc);

            if (mComponent.provider != null) {
                providerInfo.setText(mComponent.provider.text);

                // The provider image is loaded if present; otherwise the image view is released.
                if (mComponent.provider.image != null) {
                    imageFetcher.loadImage(mComponent.provider.image.getUrl(getContext(), null), providerImage);
                } else {
                    ItemHolder.releaseImageView(providerImage);
                }
            }

            if (mComponent.fullscreen_hint != null) {
                fsHintText.setText(mComponent.fullscreen_hint.text);
            }

            // Rows without data are emptied. For example, with two lines, row three gets a null
            // label and no values.
            for (int i = 0; i < line_labels.size(); i++) {
                TextView labelView = line_labels.get(i);
                LinearLayout valueView = line_values.get(i);

                TreeItem line = null;
                if (mComponent.lines != null && mComponent.lines.size() > i) {
                    line = mComponent.lines.get(i);
                }

                valueView.removeAllViews();
                if (line == null) {
                    labelView.setText(null);
                    continue;
                }

                labelView.setText(line.name);

                if (line.children != null) {
                    // Value chips share a width budget of 415 dp per row.
                    final float totalWidth = SysUtils.dp2px(415);
                    float width = 0;

                    for (final TreeItem child : line.children) {
                        width = addChild(valueView, child, width, totalWidth);
                        // addChild returns -1 for the first chip that would exceed the budget,
                        // which is not added; all later chips are skipped.
                        if (width == -1) {//宽度超了
                            break;
                        }
                    }
                }
            }

            btn_line.removeAllViews();

            if (mComponent.buttons != null) {
                for (final Button btnInfo : mComponent.buttons) {
                    // Whenever focus or selection changes, the text is refreshed from the Button
                    // in the tag, so each state can show its own label.
                    final TextView btn = new TextView(getContext()) {
                        @Override
                        protected void drawableStateChanged() {
                            super.drawableStateChanged();
                            Log.i(TAG, "drawableStateChanged getTag() : " + getTag());
                            if (getTag() instanceof Button) {
                                ImageText imageText = ((Button) getTag()).getByState(isSelected(), isFocused());
                                Log.i(TAG, "drawableStateChanged text : " + imageText.text);
                                setText(imageText.text);
                            }
                        }
                    };
                    setupBtn(btn);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
                    btn.setSingleLine();
                    btn.setGravity(Gravity.CENTER);
                    // The tag is read by drawableStateChanged and by onClick.
                    btn.setTag(btnInfo);
                    btn.setFocusable(btnInfo.focusable);
                    ImageText imageText = btnInfo.getByState(false, false);
                    btn.setText(imageText.text);
                    btnInfo.loadFor(btn, imageFetcher, ImageFetchTask.TaskType.TEXT_LEFT);

                    // Each button asks for 150 x 60 dp with a 10 dp left margin; weight 1 shares
                    // extra space evenly along the row.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SysUtils.dp2px(150), SysUtils.dp2px(60));
                    lp.leftMargin = SysUtils.dp2px(10);
                    lp.weight = 1;

                    btn_line.addView(btn, lp);
                }
            }
        }

        void setupBtn(View btn) {
            // The more button gets a 50 dp rounded pill shape; action buttons get square corners.
            final int radius = SysUtils.dp2px(btn == btn_more ? 50 : 0);
            GradientDrawable normalDrawable = StaticResources.buildRoundRect(0x10efefef, radius);
            // The grey stroke is added only to action buttons, and only when sButtonFrame is 1.
            if (btn != btn_more && BusinessConfig.sButtonFrame == 1) {
                normalDrawable.setStroke(1, 0x80a0a0a0);
            }
            Drawable focusDrawable = theme.getPrimaryFocusDrawable(radius);
            // Focus drawable first and normal drawable second, the same order as the colour list
            // below.
            btn.setBackgroundDrawable(ResUtils.getDrawableList(focusDrawable, normalDrawable));
            btn.setOnClickListener(this);

            if (btn instanceof TextView) {
                TextView txt = ((TextView) btn);
                txt.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffaab5bf));
            }
        }

        /**
         * Adds one chip if it still fits. Returns the new running width, or -1 when the chip would
         * exceed totalWidth.
         */
        private float addChild(LinearLayout valueView, final TreeItem info, float oldWidth, final float totalWidth) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, StbApp.dp2px(5), 0);
            TextView textView = new TextView(getActivity());
            textView.setText(info.name);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(Color.WHITE);
            textView.setSingleLine();
            textView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));

            // Only items with a click action become focusable and get a background and click
            // handler.
            if (info.click_action != null) {
                int radius = SysUtils.dp2px(BusinessConfig.sDetalStartUserFrame ? 0 : 50);
                GradientDrawable normalDrawable = StaticResources.buildRoundRect(theme.commonItemBgColor, radius);
                if (BusinessConfig.sButtonFrame == 1 && BusinessConfig.sDetalStartUserFrame) {
                    normalDrawable.setStroke(1, 0x80a0a0a0);
                }
                Drawable focusDrawable = theme.getPrimaryFocusDrawable(radius);
                textView.setFocusable(true);
                textView.setBackgroundDrawable(ResUtils.getDrawableList(BusinessConfig.sDetalStartUserFrame ? theme.getPrimaryFocusDrawable(0f) : focusDrawable, normalDrawable));

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionHelper.run(getContext(), info.click_action, serviceHelper);
                    }
                });
                textView.setTag(StbApp.tag_focus_type, FocusConfig.NO_FRAME);
            }
            // The text size is set before the measuring step below, so the width estimate uses the
            // final 18 dp size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
            textView.setPadding(StbApp.dp2px(5), StbApp.dp2px(2), StbApp.dp2px(5), StbApp.dp2px(2));
            textView.setLayoutParams(layoutParams);

            // The estimate is text width plus 15 dp for the 5 dp side paddings and the 5 dp right
            // margin. For example, at 1 px per dp, 300 + 15 + 90 = 405 is within 415, so the chip
            // is added.
            float width = oldWidth + (SysUtils.dp2px(15) + textView.getPaint().measureText(textView.getText().toString()));
            if (width > totalWidth) {
                return -1;
            } else {
                valueView.addView(textView);
                return width;
            }
        }

        /**
         * Waits 100 ms for layout. If none exists yet, it stops without retrying. Otherwise it
         * cuts the text to fit two lines, runs again while the second line still overflows, and
         * shows the more button once the text fits.
         */
        public void adaptiveText(final TextView textView) {
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Layout layout = textView.getLayout();
                    if (layout == null) {
                        Log.d(TAG, "adaptiveText not layout yet");
                        return;
                    }
                    int lineCount = mDesc.getLineCount();
                    Log.i(TAG, "lineCount: " + lineCount + ", width=" + textView.getWidth() + ", layout width =" + layout.getWidth());
                    // Number of characters ellipsized on the last line, used to detect two lines
                    // that already overflow.
                    int end = mDesc.getLayout().getEllipsisCount(lineCount - 1);
                    Log.i(TAG, "ellipsisCount: " + end);
                    // Truncation applies when there are more than two lines, or exactly two with
                    // an ellipsis.
                    if (lineCount > 2 || (lineCount == 2 && end > 0)) {
                        Log.i(TAG, "line 1 right = " + layout.getLineRight(0) + ",2 right = " + layout.getLineRight(1));
                        String textStr = textView.getText().toString();
                        end = layout.getLineEnd(1);

                        if (end > 3) {
                            end = end - Math.min(6, end);
                            textView.setText(textStr.substring(0, end) + "...");
                        }

                        // This check reads the layout taken before setText; each repeat run
                        // rereads a fresh layout and cuts 6 more characters.
                        if (layout.getLineRight(1) > layout.getWidth()) {
                            adaptiveText(textView);
                            return;
                        }
                        Log.i(TAG, "ellipsisCount mDesc :" + textView.getText());
                        // The more button appears only on this truncation path, and only when the
                        // component has a more entry.
                        if (mComponent.more != null) {
                            btn_more.setVisibility(VISIBLE);
                        }
                    }
                }
            }, 100);
        }

        @Override
        public void releaseImages() {
        }

        @Override
        public void onClick(final View v) {
            Log.i(TAG, "onClick getTag :" + v.getTag());
            // Only views whose plain tag is a Button act on a click; the more button with a null
            // tag does nothing.
            if (v.getTag() instanceof Button) {
                final Button button = (Button) v.getTag();
                // Runs the button's action and asks for a reply of type Button; the reply may
                // carry a replacement button.
                ActionHelper.run(getContext(), button.click_action, serviceHelper,
                        Button.class,
                        new ResponseCallback<InputResponse<Button>>() {


                            @Override
                            public void onResponse(boolean isChanged, InputResponse<Button> object) {
                                Log.i(TAG, "onClick onResponse object : " + object);

                                if (object != null) {
                                    Log.i(TAG, "onClick onResponse update_item : " + object.update_item);
                                    if (object.update_item != null) {
                                        Button btn = object.update_item;
                                        Log.i(TAG, "onClick onResponse btn : " + btn);
                                        // Updating the Button object held in the tag means later
                                        // drawableStateChanged calls pick up the new state texts.
                                        button.updateValue(btn);
                                        if (v instanceof TextView) {
                                            TextView textView = (TextView) v;
                                            // Uses the selected-and-focused text, since the
                                            // clicked view holds focus.
                                            ImageText imageText = btn.getByState(true, true);
                                            textView.setText(imageText.text);
                                            btn.loadFor(textView, imageFetcher, ImageFetchTask.TaskType.TEXT_LEFT);
                                        }

                                    }
                                }

                            }
                        });
            }
        }

    }

}
