/*
 * Pages a channel list in a VerticalViewPager and binds each page into a CustomGridView through
 * the inner SearchGridAdapter. bindData draws a new set of background indices on every bind, then
 * either refreshes the grid's existing adapter or installs a new one. The grid adapter inflates
 * item views once and rebinds them on reuse. It shows either a fetched poster or an icon-font
 * glyph on a coloured tile, tags each view with its channel and position, and forwards clicks,
 * focus and key events to the listeners. A shared animator animates the name label on focus.
 */
package com.melsadex.join.topway.homed.search.jx.list;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.typeface.ChannelIcon;
import com.melsadex.join.topway.homed.search.widget.CustomGridView;
import com.melsadex.join.topway.homed.search.widget.VerticalViewPager;

import java.util.Collection;
import java.util.List;

public class ListChannelPagerAdapter extends ListPagerAdapter<Channel> {
    /**
     * Stays null until setOnClickListener is called; clicks are dropped until then.
     */
    private OnClickListener onClickListener = null;
    /**
     * Indices into bgArr chosen on the previous bind, one per slot. The -1 start puts no limit on
     * the first draw.
     */
    private int[] mLineBg = new int[]{-1, -1, -1, -1};
    private int[] bgArr = new int[]{
            R.drawable.channel_bg1, R.drawable.channel_bg2, R.drawable.channel_bg3, R.drawable.channel_bg4, R.drawable.channel_bg5,
    };

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void setItems(Collection<Channel> items) {
        super.setItems(items);
    }

    public ListChannelPagerAdapter(ImageFetcher imageFetcher, VerticalViewPager viewPager, Collection<Channel> data, long label) {
        super(viewPager, data, imageFetcher, 4, label, true);
    }

    @Override
    public void bindData(View view, int page) {
        Log.d(TAG, "jdoe test pager position:" + page);
        CustomGridView grid = (CustomGridView) view;
        // Stored back into the field so the next bind's draw differs slot by slot from this one.
        mLineBg = getLineResPos();
        // A recycled grid keeps its adapter, which only needs new data and backgrounds.
        if (grid.getAdapter() != null) {
            SearchGridAdapter mAdapter = (SearchGridAdapter) grid.getAdapter();
            mAdapter.setData(getPageData(page), page, mLineBg);
        } else {
            grid.setAdapter(new SearchGridAdapter(getPageData(page), page, mLineBg));
        }
    }

    // Picks a background per line, differing from the previous line and from the last layout
    private int[] getLineResPos() {
        int []arr = new int[4];
        for (int i = 0; i < arr.length; i++) {
            int bg;
            do {
                // Gives an index from 0 to 4. Because && binds tighter than ||, a draw is rejected
                // when it equals the previous slot or the same slot of the last bind. At most two
                // of the five values are excluded, so a valid index exists. Example: last bind
                // {2,0,3,1} and arr[0]=4 means arr[1] may not be 4 or 0.
                bg = (int) (Math.random() * bgArr.length);
            } while (i > 0 && arr[i - 1] == bg || bg == mLineBg[i]);
            arr[i] = bg;
        }
        return arr;
    }

    public class SearchGridAdapter extends GridAdapter<Channel> implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
        /**
         * Per-position indices into the outer bgArr, holding the same array that bindData stored
         * in mLineBg. The constructor and setData parameter named bgArr shadows that outer field.
         */
        private int[] bgs = new int[4];

        public SearchGridAdapter(Channel[] data, int page, int[] bgArr) {
            super(data, page);
            bgs = bgArr;
        }

        public void setData(Channel[] data, int page, int[] bgArr) {
            bgs = bgArr;
            super.setData(data, page);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Listeners and themed colours are attached only when inflating, and the holder is
            // kept under item_holder. Later changes to ThemeManager.mainTheme don't reach recycled
            // views.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_result_list_item_land, parent, false);
                convertView.setFocusable(true);
                convertView.setOnClickListener(this);
                convertView.setOnKeyListener(this);
                convertView.setOnFocusChangeListener(this);
                holder = new ViewHolder();
                holder.poster = (ImageView) convertView.findViewById(R.id.item_poster);
                holder.flag = (TextView) convertView.findViewById(R.id.item_flag);
                holder.icon = (TextView) convertView.findViewById(R.id.item_icon);
                holder.name = (TextView) convertView.findViewById(R.id.item_name);
                holder.title = (TextView) convertView.findViewById(R.id.item_title);
                holder.desc = (TextView) convertView.findViewById(R.id.item_desc);
                holder.num = (TextView) convertView.findViewById(R.id.item_num);
                holder.seekBar = (SeekBar) convertView.findViewById(R.id.item_live_progress);

                ThemeManager.Theme theme = ThemeManager.mainTheme;
                holder.name.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
                holder.name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
                convertView.setTag(R.id.item_holder, holder);
            } else {
                holder = (ListChannelPagerAdapter.SearchGridAdapter.ViewHolder) convertView.getTag(R.id.item_holder);
            }

            if (parent instanceof CustomGridView) {
                // During the grid's measure pass the view is returned unbound, so no data is set
                // and no image is loaded.
                if (((CustomGridView) parent).isOnMeasure()) {
                    return convertView;
                }
            }

            // Every bind resets visibility because a recycled view may carry the other display
            // mode.
            holder.poster.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.desc.setVisibility(View.GONE);
            holder.flag.setVisibility(View.GONE);
            holder.seekBar.setVisibility(View.GONE);
            holder.title.setTextColor(0xffffffff);

            Channel ch = getItem(position);
            holder.name.setText(ch.chnl_name);

            // Strategy 2 loads a fit-to-bounds poster through the fetcher. Any other value hides
            // the poster and shows the channel's font icon on bgArr[bgs[position]]. bgs has four
            // entries, so position must stay below 4 here.
            if (BusinessConfig.sLivePosterStrategy == 2) {
                holder.poster.setScaleType(ImageView.ScaleType.FIT_XY);
                String icon = ch.poster_list.getUrl(true, new String[]{PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg)});
                mFetcher.loadImage(icon, holder.poster);
            } else {
                holder.poster.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setBackgroundResource(bgArr[bgs[position]]);
                holder.icon.setText(PosterSizeConfig.maybeHookFontIcon(ch.poster_list.icon_font));
                ChannelIcon.applyTypeface(holder.icon);
                holder.icon.requestLayout();
            }
            holder.num.setVisibility(View.GONE);
            // onClick, onFocusChange and onKey read the position tag, and a view that was never
            // bound has none.
            convertView.setTag(StbApp.tag_data, ch);
            convertView.setTag(R.id.item_position, position);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.item_position);

            Channel ch = getItem(position);
            // The boolean returned by the outer listener is ignored.
            if (ch != null && onClickListener != null) {
                onClickListener.onClick(v, position, ch);
            }
        }


        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
            int position = (int) v.getTag(R.id.item_position);
            final ListChannelPagerAdapter.SearchGridAdapter.ViewHolder holder = (ListChannelPagerAdapter.SearchGridAdapter.ViewHolder) v.getTag(R.id.item_holder);

            if (onFocusChangedListener != null) {
                onFocusChangedListener.onFocusChanged(v, hasFocus, page, position);
            }

            if (hasFocus) {
                // anim is shared by all items of the adapter. end() jumps the earlier item's
                // animation to its final frame, so its name is left fully shown, before the new
                // one starts.
                if (anim != null && anim.isRunning()) {
                    anim.removeAllListeners();
                    anim.end();
                }

                anim = ValueAnimator.ofFloat(0, 1);
                anim.setDuration(240);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float k = (float) valueAnimator.getAnimatedValue();
                        // k runs from 0 to 1 over 240 ms, so the name slides up from 44 px below
                        // while scaling and fading in. At k=0.5: translation 22, scale 0.5, alpha
                        // 0.5.
                        holder.name.setTranslationY((1 - k) * 44);
                        holder.name.setScaleY(k);
                        holder.name.setAlpha(k);
                    }
                });
                anim.start();
                holder.name.setSelected(true);

            } else {
                holder.name.setSelected(false);
                if (holder.title.getTranslationY() != 0) {
                    if (anim != null && anim.isRunning()) {
                        anim.removeAllListeners();
                    }
                    ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
                    anim.setDuration(240);
                    anim.start();
                }
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Arrow keys are consumed while the focus animation runs, so focus cannot move
                    // mid-animation; other keys fall through.
                    if (anim != null && anim.isRunning()) {
                        return true;
                    }
                    break;
            }
            int position = (int) v.getTag(R.id.item_position);
            if (onKeyListener != null) {
                // The key listener also gets this grid's page and the view's position.
                return onKeyListener.onKey(v, keyCode, event, page, position);
            }

            return false;
        }


        public class ViewHolder {
            ImageView poster;
            TextView flag;
            TextView icon;
            TextView name;
            TextView title;
            TextView desc;
            TextView num;
            TextView rankTv;
            SeekBar seekBar;
        }
    }

    private Channel[] getPageData(int page) {
        // Converted to an array because both SearchGridAdapter constructors and setData take
        // Channel[].
        List<Channel> data = super.getItemsForPage(page);
        Channel[] tmp = new Channel[data.size()];
        return data.toArray(tmp);
    }

    /**
     * Inside this class the simple name means this interface; SearchGridAdapter names
     * View.OnClickListener explicitly for its own click handling.
     */
    public interface OnClickListener {
        boolean onClick(View view, int position, Channel ch);
    }
}
