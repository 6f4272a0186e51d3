/*
 * Drives a vertical, single-column, non-looping list of editable channels in which each row has
 * show/hide, move-to-top, favourite and lock buttons. bindData tags every button with the
 * channel's item index and registers this adapter as its click and focus listener. onClick and
 * onFocusChange then forward that index to a weakly held OnChannelClickListener. onFocusChange
 * also records focusedIndex, which scrollToTop and scrollToBottom use to shift the visible window
 * by one row. createView must run before bindData, because it sets mContext, which setChannelState
 * reads for its colours.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.bean.EditChannel;
import com.melsadex.join.homed.stb.user.listener.OnChannelClickListener;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

public class ChannelLvAdapter extends ArrayLoopWeightGridAdapter<EditChannel> implements View.OnClickListener, View.OnFocusChangeListener {
    public static final String TAG = ChannelLvAdapter.class.getSimpleName();

    /**
     * Held weakly, so the adapter does not keep the listener alive; once it has been collected,
     * clicks and focus changes are silently ignored.
     */
    private WeakReference<OnChannelClickListener> onChannelListener;

    private Context mContext;

    int size;

    /**
     * Item index of the row that has the focus.
     */
    private int focusedIndex = -1;

    /**
     * Configured as one vertical line with looping off, and the given channels become the items.
     */
    public ChannelLvAdapter(Collection<EditChannel> datas) {
        super(8);
        setLineSize(1);
        setOrientation(ORIENTATION_VERTICAL);
        setEnableLoop(false);
        setItems(datas);
    }

    public List<EditChannel> getItems() {
        return items;
    }

    public void setOnChannelClickListener(OnChannelClickListener l) {
        if (l == null) {
            this.onChannelListener = null;
        } else {
            this.onChannelListener = new WeakReference<>(l);
        }
    }

    /**
     * Hidden means any nonzero is_hide, while favourite and lock need is_favorite or is_lock to
     * equal exactly 1. The item at index 0 counts as top, since it cannot be moved any higher.
     */
    private void updateView(int position, final ChannelHolder holder) {
        EditChannel channel = getItem(position);

        boolean isHide = false;
        boolean isFavorite = false;
        boolean isTop = false;
        boolean isLock = false;

        if (channel.is_hide != 0) {
            isHide = true;
        }
        if (channel.is_favorite == 1) {
            isFavorite = true;
        }
        if (channel.is_lock == 1) {
            isLock = true;
        }
        if (toItemIndex(position) == 0) {
            isTop = true;
        }

        setChannelState(isHide, isFavorite, isTop, isLock, holder);
        switchFocusable(isHide, isTop, holder);
    }

    /**
     * Reads colours through mContext, so this depends on createView having run for this adapter. A
     * hidden row greys every label and disables the top icon while still showing its favourite and
     * lock state in disabled form.
     */
    private void setChannelState(boolean isHide, boolean isFavorite, boolean isTop, boolean isLock, ChannelHolder holder) {
        int hideTextColor = mContext.getResources().getColor(R.color.white_20);
        int showTextColor = mContext.getResources().getColor(R.color.white_50);

        if (isHide) {
            holder.channelNameTv.setTextColor(hideTextColor);
            holder.channelNumTv.setTextColor(hideTextColor);
            holder.favoriteTv.setTextColor(hideTextColor);
            holder.topTv.setTextColor(hideTextColor);
            holder.lockTv.setTextColor(hideTextColor);
            holder.showTv.setText("隐藏");
            holder.showIv.setImageResource(R.drawable.user_selector_channel_hide);
            holder.topIv.setImageResource(R.drawable.user_icon_channel_top_disable);

            if (isFavorite) {
                holder.favoriteTv.setText("已收藏");
                holder.favoriteIv.setImageResource(R.drawable.user_icon_channel_favorite);
                // A favourite on a hidden channel is dimmed to 0.2 alpha; the visible branch sets
                // alpha back to 1 because the same view can be rebound with another state.
                holder.favoriteIv.setAlpha(0.2f);
            } else {
                holder.favoriteTv.setText("收藏");
                holder.favoriteIv.setImageResource(R.drawable.user_icon_channel_favorite_disable);
            }
            if (isLock) {
                holder.lockTv.setText("已加锁");
                holder.lockIv.setImageResource(R.drawable.user_icon_channel_lock_disable);
            } else {
                holder.lockTv.setText("加锁");
                holder.lockIv.setImageResource(R.drawable.user_icon_channel_unlock_disable);
            }
        } else {
            // Visible rows keep the name and number at a fixed 50% white, while favourite, lock
            // and, when allowed, top use a selector that changes with focus.
            ColorStateList textColor = mContext.getResources().getColorStateList(R.drawable.user_selector_text_white);
            holder.channelNameTv.setTextColor(showTextColor);
            holder.channelNumTv.setTextColor(showTextColor);
            holder.favoriteTv.setTextColor(textColor);
            holder.lockTv.setTextColor(textColor);

            holder.showTv.setText("显示");
            holder.showIv.setImageResource(R.drawable.user_selector_channel_show);
            if (isTop) {
                holder.topIv.setImageResource(R.drawable.user_icon_channel_top_disable);
                holder.topTv.setTextColor(hideTextColor);
            } else {
                holder.topIv.setImageResource(R.drawable.user_selector_channel_top);
                holder.topTv.setTextColor(textColor);
            }
            if (isFavorite) {
                holder.favoriteTv.setText("已收藏");
                holder.favoriteIv.setImageResource(R.drawable.user_icon_channel_favorite);
                holder.favoriteIv.setAlpha(1f);
            } else {
                holder.favoriteTv.setText("收藏");
                holder.favoriteIv.setImageResource(R.drawable.user_selector_channel_favorite);
            }
            if (isLock) {
                holder.lockTv.setText("已加锁");
                holder.lockIv.setImageResource(R.drawable.user_selector_channel_lock);
            } else {
                holder.lockTv.setText("加锁");
                holder.lockIv.setImageResource(R.drawable.user_selector_channel_unlock);
            }
        }
    }

    /**
     * A hidden row can only reach its show button, because top, favourite and lock are made
     * unfocusable.
     */
    private void switchFocusable(boolean isHide, boolean isTop, final ChannelHolder holder) {
        if (isHide) {
            holder.topLayout.setFocusable(false);
            holder.favoriteLayout.setFocusable(false);
            holder.lockLayout.setFocusable(false);
        } else {
            holder.topLayout.setFocusable(true);
            holder.favoriteLayout.setFocusable(true);
            holder.lockLayout.setFocusable(true);

            // Overrides the line above for the top button, so the first channel cannot focus it.
            holder.topLayout.setFocusable(!isTop);
        }
    }

    /**
     * With the focus on the first row shown and channels above it, shows one more above; true when it did.
     */
    public boolean scrollToTop() {
        // For example, with offset 3 and the focus on item 3, the focus moves to item 2 and the
        // window restarts at offset 2. At offset 0 nothing happens and false lets the caller
        // handle the key.
        if (focusedIndex == offset && offset > 0) {
            focusedIndex--;
            setItems(items, offset - 1);
            return true;
        }
        return false;
    }

    /**
     * With the focus on the last row shown and channels below it, shows one more below; true when it did.
     */
    public boolean scrollToBottom() {
        // For example, with offset 0, 8 rows shown and 10 items, focus on item 7 moves it to item
        // 8 and the window to offset 1. Once offset plus rows shown reaches the item count, it
        // returns false.
        if (focusedIndex == offset + displaySize - 1 && offset + displaySize < items.size()) {
            focusedIndex++;
            setItems(items, offset + 1);
            return true;
        }
        return false;
    }

    @Override
    public int getYSpace() {
        return StbApp.dp2px(20);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick ");

        if (onChannelListener == null || onChannelListener.get() == null) {
            return;
        }

        OnChannelClickListener listener = onChannelListener.get();
        int id = v.getId();
        // Each button's tag is keyed by its own view id and holds the item index stored in
        // bindData, so the id both selects the action and finds the index.
        if (id == R.id.channel_show_layout) {
            //隐藏
            listener.onShow((Integer) v.getTag(R.id.channel_show_layout));
        } else if (id == R.id.channel_top_layout) {
            //置顶
            listener.onTop((Integer) v.getTag(R.id.channel_top_layout));
        } else if (id == R.id.channel_favorite_layout) {
            //收藏
            listener.onFavorite((Integer) v.getTag(R.id.channel_favorite_layout));
        } else if (id == R.id.channel_lock_layout) {
            //加锁
            listener.onLock((Integer) v.getTag(R.id.channel_lock_layout));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (onChannelListener == null || onChannelListener.get() == null) {
            return;
        }

        if (hasFocus) {
            // The tag key is the view's own id, matching the key set in bindData. onSelected is
            // called when focus is lost as well as when it is gained.
            focusedIndex = (Integer) v.getTag(v.getId());
        }
        OnChannelClickListener listener = onChannelListener.get();
        listener.onSelected((Integer) v.getTag(v.getId()));
    }

    @Override
    public void bindData(View convertView, final int position) {
        EditChannel channel = getItem(position);

        ChannelHolder holder = (ChannelHolder) convertView.getTag();

        updateView(position, holder);
        int index = toItemIndex(position);

        // With numbering by channel number, 7 becomes "007". Otherwise the number is the item's
        // position in the list plus one, so the third item shows "003"; indexOf returns the first
        // equal entry, so duplicates share a number.
        if (BusinessConfig.sChannelEditSortByChnlNum) {
            holder.channelNumTv.setText(String.format("%03d", channel.chnl_num));
        } else {
            holder.channelNumTv.setText(String.format("%03d", items.indexOf(channel) + 1));
        }
        holder.channelNameTv.setText(channel.chnl_name);

        // The listeners are set again on every bind, so a recycled view always reports the index
        // of the channel it currently shows.
        holder.showLayout.setTag(R.id.channel_show_layout, Integer.valueOf(index));
        holder.showLayout.setOnClickListener(this);
        holder.showLayout.setOnFocusChangeListener(this);

        holder.topLayout.setTag(R.id.channel_top_layout, Integer.valueOf(index));
        holder.topLayout.setOnClickListener(this);
        holder.topLayout.setOnFocusChangeListener(this);

        holder.favoriteLayout.setTag(R.id.channel_favorite_layout, Integer.valueOf(index));
        holder.favoriteLayout.setOnClickListener(this);
        holder.favoriteLayout.setOnFocusChangeListener(this);

        holder.lockLayout.setTag(R.id.channel_lock_layout, Integer.valueOf(index));
        holder.lockLayout.setOnClickListener(this);
        holder.lockLayout.setOnFocusChangeListener(this);
    }

    @Override
    public View createView(ViewGroup parent, int position) {
        // Inflated against the parent without attaching it, so the row keeps its layout
        // parameters. The row for position 0 asks for focus so that the list starts focused on its
        // first entry.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_channel_lv_item, parent,
                false);
        if (position == 0) {
            convertView.requestFocus();
        }
        mContext = parent.getContext();
        ChannelHolder holder = new ChannelHolder(convertView);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Finds each row's views once and applies the theme's focus background along with the business
     * switches that remove the lock and top buttons.
     */
    static class ChannelHolder {
        ThemeManager.Theme theme;
        View showLayout;
        ImageView showIv;
        TextView showTv;

        View topLayout;
        ImageView topIv;
        TextView topTv;

        View favoriteLayout;
        ImageView favoriteIv;
        TextView favoriteTv;

        View lockLayout;
        ImageView lockIv;
        TextView lockTv;

        TextView channelNumTv;
        TextView channelNameTv;

        public ChannelHolder(View itemView) {
            channelNumTv = (TextView) itemView.findViewById(R.id.channel_num_tv);
            channelNameTv = (TextView) itemView.findViewById(R.id.channel_name_tv);

            theme = ThemeManager.mainTheme;

            showTv = (TextView) itemView.findViewById(R.id.channel_show_tv);
            topTv = (TextView) itemView.findViewById(R.id.channel_top_tv);
            favoriteTv = (TextView) itemView.findViewById(R.id.channel_favorite_tv);
            lockTv = (TextView) itemView.findViewById(R.id.channel_lock_tv);

            showIv = (ImageView) itemView.findViewById(R.id.channel_show_iv);
            topIv = (ImageView) itemView.findViewById(R.id.channel_top_iv);
            favoriteIv = (ImageView) itemView.findViewById(R.id.channel_favorite_iv);
            lockIv = (ImageView) itemView.findViewById(R.id.channel_lock_iv);

            showLayout = itemView.findViewById(R.id.channel_show_layout);
            topLayout = itemView.findViewById(R.id.channel_top_layout);
            favoriteLayout = itemView.findViewById(R.id.channel_favorite_layout);
            lockLayout = itemView.findViewById(R.id.channel_lock_layout);

            int radius = SysUtils.dp2px(0);
            if (theme != null) {
                // Each button shows a square focus-coloured rectangle when focused and a
                // transparent colour otherwise; with no theme, the layout's own backgrounds
                // remain.
                showLayout.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, radius), new ColorDrawable(0)));
                topLayout.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, radius), new ColorDrawable(0)));
                favoriteLayout.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, radius), new ColorDrawable(0)));
                lockLayout.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, radius), new ColorDrawable(0)));

            }
            // Gone buttons take no space and cannot receive focus, so the remaining buttons close
            // up.
            if (BusinessConfig.sUserDisableChannelLock) {
                lockLayout.setVisibility(View.GONE);
            }
            if (BusinessConfig.sUserDisableChannelTop) {
                topLayout.setVisibility(View.GONE);
            }
        }
    }
}
