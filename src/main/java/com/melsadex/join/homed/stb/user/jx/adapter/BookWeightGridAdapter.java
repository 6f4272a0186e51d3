/*
 * Shows the user's booked programmes as grid cells, each with the programme name, its time range,
 * a countdown badge and a coloured top line. refreshData copies the list of events and redraws,
 * and createView builds each cell with a BookHolder stored as its tag that bindData then fills.
 * bindData also wires focus, click, long-click and D-pad keys so that the listeners from the base
 * adapter receive the cell's position and event. setDeleteMode and setToday change how later binds
 * draw the cells; setDeleteMode triggers a redraw itself, while setToday does not.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.media.EventOrdered;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.typeface.ChannelIcon;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedOrderedEvent;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

public class BookWeightGridAdapter extends BaseWeightGridAdapter<AbsEPGEvent> {
    public static final String TAG = BookWeightGridAdapter.class.getSimpleName();

    /**
     * Owned copy of the bound events; refreshData clears and refills it, so it is never null after
     * construction and the caller's list is not kept.
     */
    private List<AbsEPGEvent> mEventOrdereds;

    private Context mContext;

    /**
     * When true, unfocused cells show a shadow and the focused cell shows the delete icon instead.
     */
    private boolean deleteMode = false;

    /**
     * When true, cells show only the time of day plus a countdown badge; otherwise they show date
     * and time and no badge.
     */
    private boolean isToday = false;

    /**
     * Backgrounds for the cell's top line, indexed 0 to 2 by bindData according to how close the
     * event's end time is.
     */
    private int[] lineResId = {R.drawable.user_book_line_1, R.drawable.user_book_line_2,
            R.drawable.user_book_line_3, R.drawable.user_book_line_4,};

    public BookWeightGridAdapter(Context context) {
        super(3);
        this.mContext = context;
        mEventOrdereds = new ArrayList<>();
    }

    public void refreshData(List<AbsEPGEvent> datas) {
        mEventOrdereds.clear();
        if (datas != null) {
            mEventOrdereds.addAll(datas);
        }
        notifyDataSetChanged();
    }

    /**
     * Redraws at once so that every visible cell picks up the new shadow state.
     */
    public void setDeleteMode(boolean b) {
        this.deleteMode = b;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the new value only shows on the next refreshData,
     * setDeleteMode or rebind.
     */
    public void setToday(boolean b) {
        this.isToday = b;
    }

    @Override
    public int getCount() {
        Log.d(TAG, "getCount " + (mEventOrdereds == null ? 0 : mEventOrdereds.size()));
        return mEventOrdereds != null ? mEventOrdereds.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getXSpace() {
        return StbApp.dp2px(20);
    }

    @Override
    public void bindData(View convertView, final int position) {
        Log.d(TAG, "bindData " + position);
        // Views that were not built by createView carry no BookHolder tag and are left untouched.
        if (convertView == null || convertView.getTag() == null) {
            return;
        }
        final BookHolder holder = (BookHolder) convertView.getTag();
        final AbsEPGEvent ordered = mEventOrdereds.get(position);

        // Stores the event under a separate tag key, so the holder kept in the plain tag is
        // preserved and other code can read the event from the view.
        convertView.setTag(StbApp.tag_data, ordered);

        holder.programNameTv.setText(ordered.getName());

        // Channel name and logo icon are filled only for a logged-in user whose bookings come from
        // the Homed backend, with neither DVB channel groups nor local booking data; otherwise
        // those two fields are left as they are.
        if (StbApp.isLogin() && !HomedDataManager.useDvbChannelGroups()
                && !BusinessConfig.sLiveBookDataWithLocal) {
            //Homed
            EventOrdered event = ((HomedOrderedEvent) ordered).event;
            Log.d(TAG, "bindData " + event.chnl_name);
            holder.channelNameTv.setText(event.chnl_name);
            holder.channelLogoTv.setText(PosterSizeConfig.maybeHookFontIcon(event.poster_list.icon_font));
            ChannelIcon.applyTypeface(holder.channelLogoTv);
        }

        String timeText = isToday ? DateUtils.getEventTime(ordered.getStartTime(), ordered.getEndTime()) :
                DateUtils.getEventDateTime(ordered.getStartTime(), ordered.getEndTime());
        holder.timeTv.setText(timeText);

        long time = System.currentTimeMillis();
        long endTime = ordered.getEndTime();
        int topId = lineResId[2];
        if (isToday) {
            long diff = 0;
            String text = "";
            int bgId = R.drawable.user_book_interval_03;
            boolean showText = true;
            // An event that has already ended also falls into this first branch, so 5 s past the
            // end shows "-5s".
            if ((diff = endTime - time) < 60 * 1000) {
                text = String.format("%ds", diff / 1000);
                bgId = R.drawable.user_book_interval_01;
                topId = lineResId[0];
            } else if ((diff = endTime - time) < 120 * 1000) {
                text = String.format("%ds", diff / 1000);
                bgId = R.drawable.user_book_interval_02;
                topId = lineResId[1];
            } else if ((diff = endTime - time) < 180 * 1000) {
                text = "3min";
            } else if ((diff = endTime - time) < 240 * 1000) {
                text = "4min";
            } else if ((diff = endTime - time) < 300 * 1000) {
                text = "5min";
            } else {
                showText = false;
            }

            if (showText) {
                holder.countdownTv.setText(text);
                holder.countdownTv.setBackgroundResource(bgId);
                holder.countdownTv.setVisibility(View.VISIBLE);
            } else {
                holder.countdownTv.setVisibility(View.GONE);
            }
        } else {
            holder.countdownTv.setVisibility(View.GONE);
        }

        holder.topLine.setBackgroundResource(topId);

        // Focus marks the three text views as selected, so their colour lists switch to the focus
        // colour.
        convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                holder.programNameTv.setSelected(hasFocus);
                holder.channelNameTv.setSelected(hasFocus);
                holder.channelLogoTv.setSelected(hasFocus);

                if (deleteMode) {
                    holder.deleteIcon.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                    holder.shadow.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }

                // The focus callback fires only when the business config's user count type is 1,
                // and only on gaining focus.
                if (hasFocus && BusinessConfig.sUserCountType == 1) {
                    getFocusListener().onFocus(position, ordered);
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getClickListener() != null) {
                    getClickListener().OnItemClick(ordered);
                }
            }
        });
        // The long click is consumed only when the click listener also implements
        // OnItemLongClickListener; otherwise returning false lets the view handle it as usual.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getClickListener() instanceof OnItemLongClickListener) {
                    ((OnItemLongClickListener) getClickListener()).OnItemLongClick(ordered);
                    return true;
                }
                return false;
            }
        });
        convertView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events for right and down are passed on. The key listener's return
                // value decides whether the event is consumed, and all other keys fall through to
                // normal focus navigation.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (getKeyListener() != null) {
                                return getKeyListener().onRight(v, position, ordered);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (getKeyListener() != null) {
                                return getKeyListener().onDown(v, position, ordered);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Resets the delete state for a freshly bound cell; the focus listener above swaps the
        // icon and shadow only while deleteMode is on.
        holder.deleteIcon.setVisibility(View.GONE);
        holder.shadow.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public View createView(ViewGroup parent, int position) {
        // Inflated without a parent, so the layout's root layout parameters are not applied here.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.user_book_gv_item, null);

        BookHolder holder = new BookHolder(convertView);
        convertView.setTag(holder);
        return convertView;
    }

    static class BookHolder {
        View topLine;
        TextView programNameTv;
        TextView channelNameTv;
        TextView channelLogoTv;
        TextView timeTv;
        TextView countdownTv;
        View shadow;
        View deleteIcon;
        View contentLayout;

        public BookHolder(View itemView) {
            topLine = itemView.findViewById(R.id.top_line);
            shadow = itemView.findViewById(R.id.shadow);
            deleteIcon = itemView.findViewById(R.id.delete_iv);
            contentLayout = itemView.findViewById(R.id.content_layout);
            programNameTv = (TextView) itemView.findViewById(R.id.program_name_tv);
            channelNameTv = (TextView) itemView.findViewById(R.id.channel_name_tv);
            channelLogoTv = (TextView) itemView.findViewById(R.id.channel_logo_tv);
            timeTv = (TextView) itemView.findViewById(R.id.time_tv);
            countdownTv = (TextView) itemView.findViewById(R.id.countdown_tv);

            // Text colours come from the current theme's focus colour paired with a
            // half-transparent white for the other state, and the content background swaps between
            // the focus colour and the common item colour. A radius of 0 gives square corners.
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            channelNameTv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0x80FFFFFF));
            programNameTv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0x80FFFFFF));
            channelLogoTv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0x80FFFFFF));
            timeTv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0x80FFFFFF));

            int radius = SysUtils.dp2px(0);
            Drawable focus = StaticResources.buildRoundRect(theme.primaryFocusColor, radius);
            Drawable normal = StaticResources.buildRoundRect(theme.commonItemBgColor, radius);
            contentLayout.setBackgroundDrawable(ResUtils.getDrawableList(focus, normal));
        }
    }
}
