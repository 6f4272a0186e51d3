/*
 * Shows a list card component's posts inside an AbsAdapterLayout, placing each item at coordinates
 * taken from the component's line configuration. updateData sets the top margin, then on a posted
 * runnable installs or refreshes a ContentAdapter over the component's items. The adapter builds a
 * video, history or poster view per post type, reuses a convert view only when its stored type
 * matches, and keeps an ItemStateHolder in each view's tag so an unchanged post is not rebound.
 * Poster images load only while the widget is idle, and onIdleChange refreshes the adapter when
 * idle returns so skipped images get fetched. releaseImages and onViewDetached free holder images,
 * and destroy detaches the adapter and clears the layout field.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.AbsAdapterLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.component.ActionHelper;
import com.melsadex.join.homed.stb.component.ds.HistoryComponent;
import com.melsadex.join.homed.stb.component.ds.ImageSrc;
import com.melsadex.join.homed.stb.component.ds.ListCardComponent;
import com.melsadex.join.homed.stb.component.ds.Post;
import com.melsadex.join.homed.stb.component.ds.VideoComponent;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.ui.ext.R;

import java.util.List;

/**
 * List card widget whose items sit at absolute positions inside a child AbsAdapterLayout that
 * fills this RelativeLayout.
 */
public class ListCardComponentAbsWidget extends ListCardComponentWidget {

    /**
     * Holds the item views; set to null by destroy, which the posted adapter runnable checks for.
     */
    protected AbsAdapterLayout absAdapterLayout;

    /**
     * Builds the item layout with a 60dp top margin; a non-empty endLineHint also adds a 50dp
     * footer pinned to the bottom, e.g. null or "" gives no footer and no bottom margin.
     */
    public ListCardComponentAbsWidget(Context context, String endLineHint) {
        super(context);

        absAdapterLayout = new AbsAdapterLayout(context);
        // Clipping is turned off so item content drawn past the layout's bounds or padding stays
        // visible.
        absAdapterLayout.setClipChildren(false);
        absAdapterLayout.setClipToPadding(false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = SysUtils.dp2px(60);

        Log.d(TAG, "endLineHint : " + endLineHint);
        boolean showEndLine = !TextUtils.isEmpty(endLineHint);
        // leave room at the bottom for the end line
        lp.bottomMargin = SysUtils.dp2px(showEndLine ? 50 : 0);
        addView(absAdapterLayout, lp);

        // The footer is inflated with this widget as parent for its layout params but attached
        // explicitly so the bottom-aligned RelativeLayout params apply.
        if (showEndLine) {
            View endLine = LayoutInflater.from(context).inflate(R.layout.cmpt_end_line, this, false);
            RelativeLayout.LayoutParams lpEndLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SysUtils.dp2px(50));
            lpEndLine.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            TextView endLineTextView = (TextView) endLine.findViewById(R.id.cmpt_end_line_text);
            endLineTextView.setText(StringConfig.textWithIconFont(endLineHint));
            addView(endLine, lpEndLine);
        }
    }

    /**
     * Same item layout as the other constructor but with no footer and no bottom margin.
     */
    public ListCardComponentAbsWidget(Context context) {
        super(context);

        absAdapterLayout = new AbsAdapterLayout(context);
        absAdapterLayout.setClipChildren(false);
        absAdapterLayout.setClipToPadding(false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = SysUtils.dp2px(60);
        addView(absAdapterLayout, lp);
    }

    @Override
    protected void updateData() {
        // mComponent is cast to ListCardComponent throughout, so this widget assumes it was given
        // one.
        super.updateData();

        // Top gap is 60dp when the title has a non-empty name and 25dp otherwise, e.g. a null
        // title or an empty name gives 25dp.
        if (((ListCardComponent) mComponent).title != null
                && !TextUtils.isEmpty(((ListCardComponent) mComponent).title.name)) {
            ((RelativeLayout.LayoutParams) absAdapterLayout.getLayoutParams()).topMargin = SysUtils.dp2px(60);
        } else {
            ((RelativeLayout.LayoutParams) absAdapterLayout.getLayoutParams()).topMargin = SysUtils.dp2px(25);
        }

        // Adapter work is posted to run later on the UI thread, after this call returns.
        post(new Runnable() {
            @Override
            public void run() {
                // destroy may have cleared the field before this runnable runs, so it then does
                // nothing.
                if (absAdapterLayout == null) return;
                ContentAdapter adapter = (ContentAdapter) absAdapterLayout.getAdapter();
                // The first update creates the adapter; later updates swap the list in and let
                // setItems notify.
                if (adapter == null)
                    absAdapterLayout.setAdapter(new ContentAdapter(((ListCardComponent) mComponent).items));
                else
                    adapter.setItems(((ListCardComponent) mComponent).items);
            }
        });
    }

    @Override
    protected void onIdleChange(boolean isIdle) {
        super.onIdleChange(isIdle);
        Log.d(TAG, "onIdleChange isIdle=" + isIdle);
        // A refresh when idle returns makes getView run bindData again with isIdle true, so
        // posters skipped while busy are fetched.
        if (isIdle) {
            ContentAdapter adapter = (ContentAdapter) absAdapterLayout.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void releaseImages() {
        super.releaseImages();

        // Only views currently attached to the layout are visited; each one's holder frees its
        // images.
        int count = absAdapterLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = absAdapterLayout.getChildAt(i);
            if (child.getTag() instanceof ItemStateHolder) {
                ItemStateHolder holder = (ItemStateHolder) child.getTag();
                holder.releaseImages();
            }
        }
    }

    @Override
    public void destroy() {
        // The adapter is cleared before the field is nulled, since the layout is only reachable
        // through that field.
        super.destroy();
        absAdapterLayout.setAdapter(null);
        absAdapterLayout = null;
    }

    /**
     * Adapts the component's posts to item views and handles clicks and detach callbacks for them.
     */
    class ContentAdapter extends BaseAdapter implements View.OnClickListener, AbsAdapterLayout.ExtAdapterCallback {

        /**
         * May be null, in which case getCount reports no items.
         */
        protected List<Post> items;

        public ContentAdapter(List<Post> items) {
            this.items = items;
        }

        public void setItems(List<Post> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * With a line configuration the count is capped by its itemCount, e.g. itemCount 6 with 10
         * posts gives 6 and with 4 posts gives 4.
         */
        @Override
        public int getCount() {
            if (items == null) return 0;
            if (mComponent == null || ((ListCardComponent) mComponent).lineConfig == null) {
                return items.size();
            } else {
                return Math.min(((ListCardComponent) mComponent).lineConfig.itemCount, items.size());
            }
        }

        @Override
        public Post getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Post post = getItem(position);
            int type = post.getSpecialWidgetType();
            // A convert view is reused only when its stored view type equals this post's type;
            // boxing type lets it be compared with the stored Integer, and a missing tag never
            // matches.
            if (convertView == null || !Integer.valueOf(type).equals(convertView.getTag(R.id.tag_view_type))) {
                convertView = createView(parent, type);
                convertView.setTag(R.id.tag_view_type, type);
            }
            // Without a line configuration absPosition is null and the view's layout params are
            // left as they are.
            ThemeManager.AbsPosition absPosition = ((ListCardComponent) mComponent).lineConfig == null
                    ? null : ((ListCardComponent) mComponent).lineConfig.getAbsPosition(position);
            if (absPosition != null) {
                // Existing AbsoluteLayout params are changed in place; otherwise new ones are
                // made; every value is converted from dp to pixels.
                if (convertView.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) convertView.getLayoutParams();
                    lp.x = SysUtils.dp2px(absPosition.x);
                    lp.y = SysUtils.dp2px(absPosition.y);
                    lp.width = SysUtils.dp2px(absPosition.width);
                    lp.height = SysUtils.dp2px(absPosition.height);
                } else {
                    AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                            SysUtils.dp2px(absPosition.width), SysUtils.dp2px(absPosition.height),
                            SysUtils.dp2px(absPosition.x), SysUtils.dp2px(absPosition.y));
                    convertView.setLayoutParams(lp);
                }
            }
            // The default tag holds the holder; a freshly created view has none yet, so one is
            // made here.
            ItemStateHolder holder = (ItemStateHolder) convertView.getTag();
            if (holder == null) {
                holder = new ItemStateHolder(null, convertView);
            }
            // 1: video widget, 2: history widget, otherwise a program poster
            if (type == 1) {
                bindVideo((ComponentVideoWidget) convertView, holder, post);
            } else if (type == 2) {
                bindHistoryData((ComponentHistoryWidget) convertView, holder, post);
            } else {
                bindData((HomedProgramView) convertView, holder, post, absPosition);
            }

            // The holder is stored after binding so the next getView, onClick and the release
            // methods find the post and last image URL.
            convertView.setTag(holder);
            convertView.setOnClickListener(this);
            return convertView;
        }

        /**
         * Rebinds only when the holder's post is a different object, but marks the widget active
         * on every call, including reuse.
         */
        private void bindVideo(ComponentVideoWidget video, ItemStateHolder holder,
                               Post post) {
            if (holder.item != post) {
                video.bind(imageFetcher, serviceHelper, theme, new VideoComponent(post));
                holder.item = post;
            }
            setActiveSubComponent(video);
        }

        /**
         * All three kinds share the same focus drawable; only the poster view adds the theme's
         * focus zoom, and poster views are not made focusable here, since bindStyle sets that when
         * a position exists.
         */
        public View createView(ViewGroup parent, int type) {
            if (type == 1) {
                ComponentVideoWidget view = new ComponentVideoWidget(parent.getContext());
                view.setFocusable(true);
                FocusConfig config = new FocusConfig(R.drawable.t9_f1);
                view.setTag(StbApp.tag_focus_type, config);
                return view;
            } else if (type == 2) {
                ComponentHistoryWidget view = new ComponentHistoryWidget(parent.getContext());
                view.setFocusable(true);
                FocusConfig config = new FocusConfig(R.drawable.t9_f1);
                view.setTag(StbApp.tag_focus_type, config);
                return view;
            } else {
                HomedProgramView view = new HomedProgramView(parent.getContext());
                view.setDefaultDrawable(StaticResources.getPosterDefault());
                FocusConfig config = new FocusConfig(R.drawable.t9_f1).zoom(theme.posterFocusZoom);
                view.setTag(StbApp.tag_focus_type, config);
                return view;
            }
        }

        /**
         * Style and media item are applied only for a new post, while the image step runs on every
         * call so an idle refresh can load a poster skipped before.
         */
        private void bindData(HomedProgramView homedProgramView, ItemStateHolder holder, Post post,
                              ThemeManager.AbsPosition absPosition) {

            if (holder.item != post) {
                bindStyle(homedProgramView, absPosition);
                homedProgramView.setMediaItem(post);
            }

            String url = null;
            // The position's imgKey selects which image variant's URL is used and also gives the
            // requested size.
            String imgKey = absPosition != null ? absPosition.imgKey : null;
            if (post.image != null) {
                url = post.image.getUrl(getContext(), imgKey);
            }

            // An empty or missing URL clears the poster drawable each time.
            if (TextUtils.isEmpty(url)) {
                homedProgramView.setDrawable(null, null);
            } else if (isIdle && !url.equals(holder.lastUrl)) {
                BaseImageFetchTask task = imageFetcher.getBaseTask(url);
                task.setEnableGifLoading(BusinessConfig.sPosterEnableGif);
                ImageSrc.Size size = new ImageSrc.Size(imgKey);
                // The task gets the larger dimension only when both are positive, e.g. 200 by 300
                // gives 300, and 0 by 300 sets no size.
                if (size.w > 0 && size.h > 0) {
                    task.setSize(Math.max(size.w, size.h));
                }
                task.setListener(new ImageFetchListener() {
                    @Override
                    public void OnComplete(int state) {
                    }
                });
                imageFetcher.loadDrawable(task, homedProgramView);
                holder.lastUrl = url;
            }
            // Recorded even when the image was skipped, so the next call does not restyle but
            // still retries the image.
            holder.item = post;
        }

        /**
         * Like bindVideo, binds only for a new post object and marks the widget active on every
         * call.
         */
        private void bindHistoryData(ComponentHistoryWidget historyWidget, ItemStateHolder holder,
                                     Post post) {

            if (holder.item != post) {
                historyWidget.bind(imageFetcher, serviceHelper, theme, new HistoryComponent(post));
                holder.item = post;
            }
            setActiveSubComponent(historyWidget);
        }

        /**
         * Applies the theme's defaults first, then per-position overrides when a position exists.
         */
        private void bindStyle(HomedProgramView homedProgramView, ThemeManager.AbsPosition absPosition) {
            homedProgramView.mTagMargin = StbApp.dp2px(theme.tagMargin);
            homedProgramView.mCornerRadius =
                    StbApp.dp2px(theme.posterCornerRaiusDp);
            if (theme.primaryFocusGradient == null) {
                homedProgramView.setNameBackgroundColor(
                        ResUtils.getColorList(theme.primaryFocusColor, 0));
            } else {
                homedProgramView.setNameBackgroundDrawable(
                        ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0),
                                new ColorDrawable(0)));
            }
            homedProgramView.setNameColor(
                    ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            homedProgramView.setNameSize(SysUtils.dp2px(theme.textDp24));
            homedProgramView.setNameFocusMode(theme.isImageFocus() ? 0 : 1);
            homedProgramView.setTypeface(theme.primaryTypeface);
            homedProgramView.setFocusEffect(BusinessConfig.sPortalFocusEffect);

            // Without a position the theme defaults stand, including the theme corner radius.
            if (absPosition == null) return;
            // These fields are reset to 0 or false when unset so a reused view keeps nothing from
            // its previous position.
            if (absPosition.mode != null) {
                homedProgramView.mode = absPosition.mode;
            } else {
                homedProgramView.mode = 0;
            }
            if (absPosition.posterTopOffset != null) {
                homedProgramView.mPosterTopOffset = SysUtils.dp2px(absPosition.posterTopOffset.intValue());
            } else {
                homedProgramView.mPosterTopOffset = 0;
            }
            if (absPosition.nameOnPoster != null) {
                homedProgramView.setNameOnPoster(absPosition.nameOnPoster);
            } else {
                homedProgramView.setNameOnPoster(false);
            }
            if (absPosition.hideInfo != null) {
                homedProgramView.mHideInfo = absPosition.hideInfo;
            } else {
                homedProgramView.mHideInfo = false;
            }
            // Name height and name-outside-focus flag are changed only when the position sets
            // them.
            if (absPosition.nameHeight != null) {
                homedProgramView.setNameHeight(absPosition.nameHeight);
            }
            if (absPosition.cornerRadius != null) {
                homedProgramView.mCornerRadius = absPosition.cornerRadius;
            }
            if (absPosition.nameOutsideFocusRect != null) {
                homedProgramView.mNameOutsideFocusRect = absPosition.nameOutsideFocusRect;
            }
            // A position focus key replaces the focus config set in createView; with a corner
            // radius also present, that radius is applied again, converted from dp.
            if (absPosition.focusKey != null) {
                FocusConfig config =
                        new FocusConfig(absPosition.focusKey).zoom(theme.posterFocusZoom);
                homedProgramView.setTag(StbApp.tag_focus_type, config);
                if (absPosition.cornerRadius != null) {
                    homedProgramView.mCornerRadius =
                            SysUtils.dp2px(absPosition.cornerRadius.floatValue());
                }
            }
            // Focusable and marquee type are copied from every position, with no null check.
            homedProgramView.setFocusable(absPosition.focusable);
            homedProgramView.mMarqueeType = absPosition.marqueeType;
            if (absPosition.nameSize != null) {
                homedProgramView.setNameSize(SysUtils.dp2px(absPosition.nameSize.intValue()));
            }
        }

        /**
         * The holder was stored as the tag in getView, so a click runs the click action of the
         * post last bound to that view.
         */
        @Override
        public void onClick(View v) {
            ItemStateHolder holder = (ItemStateHolder) v.getTag();
            ActionHelper.run(ListCardComponentAbsWidget.this.getContext(), holder.item.click_action,
                    serviceHelper);
        }

        /**
         * Frees the images of a view leaving the layout, but only when it carries a holder.
         */
        @Override
        public void onViewDetached(View view) {
            if (view.getTag() instanceof ItemStateHolder) {
                ItemStateHolder holder = (ItemStateHolder) view.getTag();
                holder.releaseImages();
            }
        }
    }
}
