/*
 * Binds watch-history items to poster cards in a horizontal, non-looping weighted grid, keeping
 * one VodHolder per card view in its plain tag. refreshData and setDeleteMode change adapter state
 * and trigger a rebind. bindData then wires focus, click, long-click and key handlers for each
 * card and calls onUpdate to fill the poster, icons, name and either the multi-episode or the
 * single-title layout. When a series' issue count is unknown, getSeriesList fetches it
 * asynchronously and writes it back into the item, refreshing the card only if it still shows that
 * item.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.bean.HistoryItem;
import com.melsadex.join.homed.stb.user.jx.bean.Series;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.AnimUtils;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.homed.stb.user.jx.utils.PosterUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.widget.RoundedImageView;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryWeightGridAdapter extends BaseWeightGridAdapter<HistoryItem> {
    public static final String TAG = HistoryWeightGridAdapter.class.getSimpleName();

    private Context mContext;
    private List<HistoryItem> historyItems;
    /**
     * Read on every bind and focus change; when true, unfocused cards show the shadow and the
     * focused card shows the delete icon.
     */
    private boolean deleteMode = false;
    private ImageFetcher mImageFetcher;

    public HistoryWeightGridAdapter(Context context) {
        super(5);
        this.mContext = context;
        setOrientation(ORIENTATION_HORIZONTAL);
        setEnableLoop(false);
        historyItems = new ArrayList<>();
        mImageFetcher = SharedImageFetcher.getSharedFetcher(mContext.getApplicationContext());
    }

    /**
     * Copies the given items into the adapter's own list, so the caller's list can change
     * afterwards without affecting the grid; null just empties the grid before the rebind.
     */
    public void refreshData(List<HistoryItem> historyItems) {
        this.historyItems.clear();
        if (historyItems != null) {
            Log.d(TAG, "refreshData historyitems " + historyItems.size());
            this.historyItems.addAll(historyItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Every card is rebound so that onUpdate and the focus handlers pick up the new flag.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return historyItems.size();
    }

    @Override
    public void bindData(final View convertView, final int position) {
        // createView stored the holder as the view's plain tag; the item goes under a separate key
        // so getSeriesList can later check which item the view currently shows.
        final VodHolder holder = (VodHolder) convertView.getTag();
        final HistoryItem historyItem = historyItems.get(position);
        Log.d(TAG, "bindData name " + historyItem.name);
        convertView.setTag(StbApp.tag_data, historyItem);
        convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                holder.onFocusChange(hasFocus);

                // In name style 2, a focused name drops centering and may wrap to five lines,
                // while an unfocused name is centered on one line.
                if (BusinessConfig.sPosterNameDisplayStyle == 2) {
                    holder.nameTv.setEllipsize(null);
                    holder.nameTv.setGravity(hasFocus ? Gravity.NO_GRAVITY : Gravity.CENTER);
                    holder.nameTv.setMaxLines(hasFocus ? 5 : 1);
                }

                // Delete mode swaps the two overlays: the focused card shows the delete icon
                // without the shadow, and every other card keeps the shadow set in onUpdate.
                if (deleteMode) {
                    holder.deleteIv.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                    holder.shadow.setVisibility( hasFocus ? View.GONE : View.VISIBLE);
                }

                // On focus, single-title cards slide the score back to its resting place and only
                // then reveal the last-watched text; losing focus hides that text at once and
                // pushes the score 26dp down.
                if (historyItem.series_total <= 1) {
                    if (hasFocus) {
                        AnimUtils.translationY(holder.scoreTv, 0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                holder.lastTimeTv.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        holder.lastTimeTv.setVisibility(View.INVISIBLE);
                        AnimUtils.translationY(holder.scoreTv, StbApp.dp2px(26), null);
                    }
                }


                holder.nameTv.setSelected(hasFocus);
                if (hasFocus) {
                    // Focus is reported to the focus listener only when the user count type is 1.
                    if (BusinessConfig.sUserCountType == 1) {
                        getFocusListener().onFocus(position, historyItem);
                    }
                    AnimUtils.textAnim((holder.nameTv));
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getClickListener() != null) {
                    getClickListener().OnItemClick(historyItem);
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press is consumed only if the click listener also implements
                // OnItemLongClickListener; otherwise returning false leaves the event to the
                // system.
                if (getClickListener() instanceof OnItemLongClickListener) {
                    ((OnItemLongClickListener) getClickListener()).OnItemLongClick(historyItem);
                    return true;
                }
                return false;
            }
        });

        convertView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled. Down and right go to the key listener, whose
                // result decides whether the event is consumed; every other key returns false so
                // normal focus movement runs.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (getKeyListener() != null) {
                                return getKeyListener().onDown(v, position, historyItem);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (getKeyListener() != null) {
                                return getKeyListener().onRight(v, position, historyItem);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        onUpdate(historyItem, holder, position);
    }

    @Override
    public void onChildViewDetached(View child) {
        VodHolder holder = (VodHolder) child.getTag();
        // Releases the poster image when the card leaves the grid.
        ImageWorker.releaseImageView(holder.posterIv);
    }

    @Override
    public View createView(ViewGroup parent, int position) {
        Log.d(TAG, "createView position " + position);
        // With a null root, the layout file's root layout attributes are not turned into layout
        // params.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.user_history_vod_gv_item, null);
        VodHolder holder = new VodHolder(convertView);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public int getXSpace() {
        // Gaps are 30dp when top key tips are shown and 20dp otherwise; getYSpace follows the same
        // rule.
        return StbApp.dp2px(!BusinessConfig.sIsShowUserListTopKeyTips ? 20 : 30);
    }

    @Override
    public int getYSpace() {
        return StbApp.dp2px(!BusinessConfig.sIsShowUserListTopKeyTips ? 20 : 30);
    }

    /**
     * Holds the card's subviews, looked up once per inflated view, and applies theme and
     * config-driven layout once at creation.
     */
    static class VodHolder {
        View root;
        View vodLayout, movieLayout;
        TextView nameTv, currentTv, updateTv, scoreTv, lastTimeTv, tagRb;
        ProgressBar progressBar;
        ImageView posterIv, deleteIv, icon, iconRight;
        View shadow;
        View up;
        /**
         * Poster corner radius in pixels, taken from the ext option; the default of 0 turns off
         * all the rounding below.
         */
        int cornerRadius = SysUtils.dp2px(BusinessConfig.getExtNumOption("user_center.poster.corner", 0).intValue());
        public VodHolder(View v) {
            root = v;
            up = v.findViewById(R.id.up_content);
            vodLayout = v.findViewById(R.id.vod_layout);
            movieLayout = v.findViewById(R.id.movie_layout);
            shadow = v.findViewById(R.id.shadow);
            nameTv = v.findViewById(R.id.name_tv);
            currentTv = v.findViewById(R.id.current_tv);
            updateTv = v.findViewById(R.id.update_tv);
            scoreTv = v.findViewById(R.id.score_tv);
            tagRb = v.findViewById(R.id.tag_rb);
            lastTimeTv = v.findViewById(R.id.last_time_tv);
            posterIv = v.findViewById(R.id.poster_iv);
            progressBar = v.findViewById(R.id.movie_progress);
            deleteIv = v.findViewById(R.id.delete_iv);
            icon = v.findViewById(R.id.item_icon);
            iconRight = v.findViewById(R.id.item_icon_right);

            ThemeManager.Theme theme = ThemeManager.mainTheme;
            // The name's background and text colors come from the main theme's focus and normal
            // colors.
            nameTv.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
            nameTv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
                    theme.primaryTextColor));

            // Style 2 pins the name to the bottom of its parent instead of below the poster, with
            // wrap-content height and 10dp vertical padding, so it can grow to more lines when
            // focused.
            if (BusinessConfig.sPosterNameDisplayStyle == 2) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nameTv.getLayoutParams();
                lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                lp.removeRule(RelativeLayout.BELOW);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                int padding = SysUtils.dp2px(10);
                nameTv.setPadding(nameTv.getPaddingLeft(), padding, nameTv.getPaddingRight(), padding);
                nameTv.setEllipsize(null);
                nameTv.setSingleLine(false);
                nameTv.setMaxLines(1);
            }

            // Rounding is applied only when the poster view is a RoundedImageView; up is then cast
            // to BaseMediaLayout, so the layout must use that type for it.
            if (cornerRadius > 0) {
                if (posterIv instanceof RoundedImageView) {
                    ((RoundedImageView)posterIv).setRadius(cornerRadius);
                    ((BaseMediaLayout)up).setRadius(cornerRadius);
                }
            }
        }

        /**
         * On focus the rounding moves from the poster and its container to the card root, and it
         * moves back on blur; with a radius of 0 nothing changes.
         */
        public void onFocusChange(boolean hasFocus) {
            if (cornerRadius > 0) {
                if (posterIv instanceof RoundedImageView) {
                    ((RoundedImageView)posterIv).setRadius(hasFocus?0.0F:cornerRadius);
                    ((BaseMediaLayout)up).setRadius(hasFocus?0.0F:cornerRadius);
                    ((BaseMediaLayout)root).setRadius(hasFocus?cornerRadius:0.0F);
                }
            }
        }
    }

    /**
     * Fills the card for one item; each view that a previous item may have changed is set again
     * here, because card views are reused.
     */
    private void onUpdate(final HistoryItem historyItem, final VodHolder holder, int position) {
        if (historyItem != null) {
            // For a type 2 item whose id differs from its series_id, either force-series flag
            // rewrites the poster directory to use the series id. This changes the item itself, so
            // later binds use the rewritten path.
            if (historyItem.type == 2 && historyItem.series_id != historyItem.id
                    && historyItem.poster_list != null && historyItem.poster_list.dir != null) {
                if (BusinessConfig.sPosterHistoryForceSeries || BusinessConfig.sPosterUserHistoryForceSeries) {
                    historyItem.poster_list.dir = historyItem.poster_list.dir.replace(String.valueOf(historyItem.id),
                            String.valueOf(historyItem.series_id));
                }
            }
            // For type 1 items under live poster strategy 0, the live directory and list replace
            // the normal ones in the item before the URL is built.
            if (historyItem.type == 1 && BusinessConfig.sLivePosterStrategy == 0
                    && historyItem.poster_list != null) {
                historyItem.poster_list.dir = historyItem.poster_list.live_dir;
                historyItem.poster_list.list = historyItem.poster_list.live_list;
            }


            String posterUrl = PosterUtils.getPoster(historyItem, historyItem.poster_list);
            // The default poster is set as the background on every bind; an image load starts only
            // for a non-empty URL.
            holder.posterIv.setBackgroundDrawable(StaticResources.getPosterDefault());
            if (!TextUtils.isEmpty(posterUrl)) {
                mImageFetcher.loadImage(posterUrl,holder.posterIv);
            }

            bindProviderIcon(holder.icon,historyItem);
            // Cleared first, so the right icon stays empty unless proccessTagForView sets one for
            // this item.
            holder.iconRight.setImageDrawable(null);
            StaticResources.proccessTagForView(mImageFetcher,holder.iconRight,historyItem);
            holder.nameTv.setText(historyItem.name);
            holder.scoreTv.setVisibility(View.VISIBLE);

            // More than one episode selects the series layout; otherwise the card uses the
            // single-title layout with progress and score.
            if (historyItem.series_total > 1) {
                holder.vodLayout.setVisibility(View.VISIBLE);
                holder.movieLayout.setVisibility(View.GONE);
                // An index of eight or more characters is treated as a year-month-day issue and
                // formatted through DateUtils; a shorter index is shown as an episode number.
                if (historyItem.series_idx.length() >= 8) {
                    holder.currentTv.setText(String.format(mContext.getString(R.string.watch_to_stage), DateUtils.ymdToM_D(historyItem.series_idx)));
                    // A series_num of zero means the issue count is not yet known, so it is
                    // fetched; once getSeriesList stores the count, later binds go straight to
                    // updateSeriesUI.
                    if (historyItem.series_num == 0 && historyItem.series_total != 0) {
                        getSeriesList(historyItem, holder);
                    } else {
                        updateSeriesUI(historyItem, holder);
                    }
                } else {
                    holder.currentTv.setText(String.format(mContext.getString(R.string.watch_to_collect), historyItem.series_idx));

                    // The total is compared as text with current_idx: with a total of 30, a
                    // current_idx of "30" shows the complete text and "28" shows the updated-to
                    // text.
                    if (("" + historyItem.series_total).equals(historyItem.current_idx)) {
                        holder.updateTv.setText(String.format(mContext.getString(R.string.complete_collect), historyItem.current_idx));
                    } else {
                        holder.updateTv.setText(String.format(mContext.getString(R.string.update_to_collect), historyItem.current_idx));
                    }
                }
            } else {
                // The progress layout is hidden only when the ext option is 0; the default of 1
                // shows it.
                if(BusinessConfig.getExtNumOption("user_center.history.progress", 1).intValue() == 0) {
                    holder.movieLayout.setVisibility(View.GONE);
                } else {
                    holder.movieLayout.setVisibility(View.VISIBLE);
                }
                holder.vodLayout.setVisibility(View.GONE);

                // Progress is offtime over duration as a percentage, using integer division:
                // offtime 1500 and duration 6000 give 25. A zero or negative duration leaves 0,
                // and the clamp keeps results between 0 and 100.
                int progress = 0;
                long duration = historyItem.getDuration();
                if (duration > 0) {
                    progress = (int) (historyItem.offtime * 100 / duration);
                }
                progress = Math.max(0, Math.min(100, progress));
                holder.progressBar.setProgress(progress);
                // With the option set to 1, the text shows whole minutes (offtime/60, truncated)
                // instead of the percentage.
                if(BusinessConfig.getExtIntOption("user_history_show_min", 0) == 1) {
                    holder.lastTimeTv.setText("观看至第" + historyItem.offtime/60 + "分钟");
                } else {
                    holder.lastTimeTv.setText(String.format(mContext.getString(R.string.last_movie_record), progress) );
                }
                // The score is stored in tenths, so 85 shows as 8.5.
                holder.scoreTv.setText(String.valueOf(historyItem.score / 10.0));
                // The score stays hidden when scores are disabled globally or for this content
                // type; otherwise it is hidden when it is 0 or less.
                if(BusinessConfig.sDisableScore || BusinessConfig.sDisableContentTypeShowScores.contains(historyItem.content_type)) {
                    holder.scoreTv.setVisibility(View.INVISIBLE);
                }else {
                    holder.scoreTv.setVisibility(historyItem.score > 0 ? View.VISIBLE : View.INVISIBLE);
                }
            }

            // From this API version on, the position-4 text tag replaces the text of the series
            // tag view or the score view; a null tag text hides that view.
            if (HomedAPI.sVersion >= 132608L) {
                CharSequence text = StaticResources.processTextTag(historyItem, 4, holder.scoreTv);
                TextView holderItem = null;
                if(historyItem.series_total > 1) {
                    holderItem = holder.tagRb;
                } else {
                    holderItem = holder.scoreTv;
                }
                // Only the score view is reshaped. A type 1 tag with styled text gets wrap-content
                // height, 30dp top padding and bottom-right alignment; any other tag gets a fixed
                // 30dp height and centered text. Both branches set every value because views are
                // reused.
                if(text != null && holderItem == holder.scoreTv) {
                    RespTagList.TagItem tag = historyItem.getTagItemByPosition(4);
                    if(tag != null && tag.type == 1 && text instanceof Spanned) {
                        Log.d(TAG, "processTextTag change layout and padding2");
                        ViewGroup.LayoutParams lp = holderItem.getLayoutParams();
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holderItem.setPadding(0, SysUtils.dp2px(30), 0, 0);
                        holderItem.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                    } else {
                        holderItem.setGravity(Gravity.CENTER);
                        ViewGroup.LayoutParams lp = holderItem.getLayoutParams();
                        lp.height = SysUtils.dp2px(30);
                        holderItem.setPadding(SysUtils.dp2px(15),0, SysUtils.dp2px(8), 0);
                    }
                }
                holderItem.setText(text);
                holderItem.setVisibility(text != null ?View.VISIBLE:View.INVISIBLE);
            }

            // The delete icon always starts hidden; the focus handler shows it on the focused card
            // in delete mode.
            holder.deleteIv.setVisibility(View.GONE);
            holder.shadow.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the complete text when series_num equals series_total, and formats current_idx as a
     * full date.
     */
    private void updateSeriesUI(HistoryItem historyItem, VodHolder holder) {
        Log.d(TAG, "updateSeriesUI " + historyItem.name);
        if (historyItem.series_num == historyItem.series_total) {
            holder.updateTv.setText(String.format(mContext.getString(R.string.complete_stage), DateUtils.ymdToY_M_D(historyItem.current_idx)));
        } else {
            holder.updateTv.setText(String.format(mContext.getString(R.string.update_to_stage), DateUtils.ymdToY_M_D(historyItem.current_idx)));
        }
    }

    /**
     * Requests the first page of up to 100 issues, in ascending order, for the item's series.
     */
    private void getSeriesList(final HistoryItem historyItem, final VodHolder holder) {
        Log.d(TAG, "getSeriesList series idx " + historyItem.series_idx + " name " + historyItem.name);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        params.put("isdesc", "0");
        params.put("seriesid", String.valueOf(historyItem.series_id));
        // The root URL is set on the shared service helper right before the call, so this request
        // goes to the series info endpoint.
        Network.getServiceHelper().setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
        Network.getServiceHelper().callServiceAsync(mContext, params, Series.class, new ServiceHelper.ResponseHandlerT<Series>() {
            @Override
            public void onResponse(boolean success, Series result) {
                // The count is stored on the item even if the card has moved on, so the next bind
                // skips the fetch. The UI is updated only when the card's data tag from bindData
                // still points to this exact item.
                if (success && result != null) {
                    historyItem.series_num = result.getSeries_num();
                    Log.d(TAG, "getSeriesList series Series_num " + result.getSeries_num());
                    if (holder.root.getTag(StbApp.tag_data) == historyItem)
                        updateSeriesUI(historyItem, holder);
                }
            }
        });
    }
    /**
     * Sets the provider icon using the shared poster fetcher for the view's context.
     */
    private void bindProviderIcon(ImageView view, Program program) {
        StaticResources.setProviderIdForView(PosterUtils.getSharedFetcher(view.getContext()), view, program);
    }
}
