/*
 * Shows a vertical list of live channels that share the playing channel's service type. Focusing
 * or clicking an entry switches playback, and long-pressing toggles the channel as a favorite.
 * onShow fetches the data sources and builds a new adapter each time the panel appears. The
 * adapter reads the EPG source and the playing channel while binding rows, so rows are bound only
 * after onShow. Left and right keys or arrow clicks open the neighbouring group or weekly-event
 * panels and set the shared toLeft flag, which onCreateAnimator reads to pick the slide direction.
 */
package com.melsadex.join.homed.operator.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.LiveICHelper;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.manager.UIManager;

import java.util.List;

public class JscnChannelListFragment extends BaseFragment {

    /**
     * Assigned in onShow from the activity's data manager; null until the panel is first shown.
     */
    ChannelDataSource cds;
    EPGDataSource eds;
    BussinessDataSource bds;
    // Direction of the slide animation: true slides in from the left side
    static boolean toLeft = false;

    class ChannelAdapter extends ArrayLoopWeightGridAdapter<AbsChannel> implements
            android.view.View.OnFocusChangeListener, android.view.View.OnClickListener,
            android.view.View.OnLongClickListener {

        /**
         * setOffsetForItem is called with the playing channel inside the log statement, so
         * removing that log line would also drop the call.
         */
        public ChannelAdapter(List<AbsChannel> channels, AbsChannel play) {
            super(9);
            setOrientation(ORIENTATION_VERTICAL);
            setItems(channels);
            Log.d(TAG, "setOffsetForItem channels = " + channels.size() + ", offset = "
                    + setOffsetForItem(play, 0));
        }

        @Override
        public void bindData(View convertView, int position) {
            AbsChannel channel = getItem(position);
            AbsChannel play = getCurrentPlayChannel();

            TextView tv = (TextView) convertView.findViewById(R.id.chnl_num);
            tv.setText(String.format("%03d", channel.getChannelNumber()));
            tv = (TextView) convertView.findViewById(R.id.chnl_name);
            tv.setText(channel.getChannelName());

            tv = (TextView) convertView.findViewById(R.id.event_name);
            AbsEPGEvent ev = eds.getPresentEvent(channel);
            if (ev != null) {
                tv.setText(String.valueOf(ev.getName()));
            } else {
                tv.setText("");
            }
            // Marks the playing channel's row as selected and stores the channel in the tag, which
            // the focus, click and long-click handlers read back.
            convertView.setSelected(channel.equals(play));
            convertView.setTag(channel);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View ret = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_item_wx_chnl_event, parent,
                    false);
            TextView tv = (TextView) ret.findViewById(R.id.event_name);
            ThemeManager.Theme m = ThemeManager.mainTheme;
            float radius = SysUtils.dp2px(8);
            // Colors are taken from ThemeManager.mainTheme at the moment each row view is created.
            ret.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(m.primaryFocusColor, radius), new ColorDrawable(Color.TRANSPARENT)));
            tv.setTextColor(ResUtils.getColorList(m.primaryTextFocusColor, m.secondaryTextFocusColor,
                    m.primaryTextColor));

            tv = (TextView) ret.findViewById(R.id.chnl_num);
            tv.setTextColor(ResUtils.getColorList(m.primaryTextFocusColor, m.secondaryTextFocusColor,
                    m.primaryTextColor));

            tv = (TextView) ret.findViewById(R.id.chnl_name);
            tv.setTextColor(ResUtils.getColorList(m.primaryTextFocusColor, m.secondaryTextFocusColor,
                    m.primaryTextColor));
            // The adapter itself handles focus, click and long click for every row it creates.
            ret.setOnFocusChangeListener(this);
            ret.setOnClickListener(this);
            ret.setOnLongClickListener(this);
            return ret;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // In select mode 0, moving focus onto a row switches playback immediately; in other
            // modes only a click switches.
            if (BusinessConfig.sLiveEPGChannelSelectMode == 0 && hasFocus) {
                AbsChannel channel = (AbsChannel) v.getTag();
                AbsChannel play = getCurrentPlayChannel();
                if (play != null && channel != null) {
                    // Channels are compared by reference here, while bindData uses equals for the
                    // selection mark.
                    if (channel != play) {
                        getLiveActivity().getStationManager().switchTVChannel(channel);
                        // The list is refreshed and the switch tracked only if the station manager
                        // reports the new channel as playing afterward.
                        if (getLiveActivity().getStationManager().getPlayChannel() == channel) {
                            notifyDataSetChanged();
                            LiveICHelper.me.trackChannelSwitch(4);
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            AbsChannel channel = (AbsChannel) v.getTag();
            Log.d(TAG, "onClick channel=" + channel);
            AbsChannel play = getCurrentPlayChannel();
            if (play != null && channel != null) {
                // Example: in mode 1, clicking a channel that is not playing switches to it and
                // returns, so the list stays open; in mode 2 the same click switches and then
                // closes the list. In mode 0, once focus has switched playback, the click lands on
                // the playing channel and closes the list.
                if (channel != play) {
                    getLiveActivity().getStationManager().switchTVChannel(channel);
                    if (getLiveActivity().getStationManager().getPlayChannel() == channel) {
                        notifyDataSetChanged();
                        LiveICHelper.me.trackChannelSwitch(4);
                    }
                    if (BusinessConfig.sLiveEPGChannelSelectMode != 2) {
                        return;
                    }
                }
            }

            // Reached when the clicked channel is already playing, in mode 2, or when either
            // channel is null.
            getUIManager().hideFragment(JscnChannelListFragment.this);
            if (BusinessConfig.sEnableLivePfBar) {
                getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            AbsChannel channel = (AbsChannel) v.getTag();
            Log.d(TAG, "onLongClick channel=" + channel);
            toggleFav(channel);
            // Returning true consumes the long press, so the click handler does not also run.
            return true;
        }

    }

    WeightGridLayout grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        View ret = inflater.inflate(R.layout.live_frag_jscn_chnl_list, root, false);
        grid = (WeightGridLayout) ret.findViewById(R.id.grid);

        grid.setFocusOnSelectedChildFirst(true);
        grid.setPopulateOptimization(true);
        grid.getViewGroupSelector().setDrawSelectorOnTop(false);

        TextView viewLeft = (TextView) ret.findViewById(R.id.arrow_left);
        TextView viewRight = (TextView) ret.findViewById(R.id.arrow_right);

        if (BusinessConfig.sLiveEpgDoubleArrow) {
            viewLeft.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.live_epg_arrow_left, 0, 0);
            viewLeft.setCompoundDrawablePadding(SysUtils.dp2px(5));
            viewRight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.live_epg_arrow_right, 0, 0);
            viewRight.setCompoundDrawablePadding(SysUtils.dp2px(5));

            viewLeft.setText(StringConfig.sLiveChListLeftLabel);
            viewRight.setText(StringConfig.sLiveChListRightLabel);
        }
        viewLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLeft = true;
                // The group panel opens only in live modes 0 and 2, but toLeft is set in every
                // mode.
                if (getLiveActivity().liveMode == 0
                        || getLiveActivity().liveMode == 2) {
                    getLiveActivity().getUIManager().showUI(UIManager.ID_UI_LIVE_GROUP_CHNL, null);
                }
            }
        });
        // The arrows are not focusable, so directional focus stays in the grid and the arrows act
        // only through clicks; the left and right keys are handled in onKeyDown.
        viewLeft.setFocusable(false);
        viewRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLeft = false;
                getLiveActivity().getUIManager().showUI(UIManager.ID_UI_LIVE_WEEK_EVENT, null);
            }
        });
        viewRight.setFocusable(false);
        return ret;
    }

    @Override
    public void onShow() {
        DataSourceManager dsm = getLiveActivity().getDataManager();
        cds = dsm.getChannelSource();
        bds = dsm.getBusinessSource();
        eds = dsm.getEpgSource();

        // The arrows show only in live mode 0; in other modes they are invisible but keep their
        // layout space.
        getView().findViewById(R.id.arrow_left).setVisibility((getLiveActivity().liveMode
                == 0 ? View.VISIBLE : View.INVISIBLE));
        getView().findViewById(R.id.arrow_right).setVisibility((getLiveActivity().liveMode
                == 0 ? View.VISIBLE : View.INVISIBLE));

        AbsChannel play = getCurrentPlayChannel();
        Log.d(TAG, "onShow: play = " + play);
        // With no playing channel, no adapter is set, so the grid keeps whatever adapter it had
        // before.
        if (play != null) {
            List<AbsChannel> list = cds.getChannelByServiceType(play.getServiceType());

            grid.setAdapter(new ChannelAdapter(list, play));
            grid.requestFocus();
        }
        // Resetting toLeft here means a later transition uses the -200dp offset unless a key or
        // arrow click sets it again.
        toLeft = false;

        // commonOp 18 here pairs with commonOp 19 in onHide, both only when list ads are enabled.
        if (BusinessConfig.sEnableLiveListAd) {
            StbApp.sApp.mOpApp.commonOp(18, getLiveActivity());
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean onKeyDown(int kc, KeyEvent event) {
        switch (kc) {
            // Left and right are consumed even when the live mode does not open the group panel,
            // so they never reach super.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                toLeft = true;
                if (getLiveActivity().liveMode == 0
                        || getLiveActivity().liveMode == 2) {
                    getLiveActivity().getUIManager().showUI(UIManager.ID_UI_LIVE_GROUP_CHNL, null);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                toLeft = false;
                getLiveActivity().getUIManager().showUI(UIManager.ID_UI_LIVE_WEEK_EVENT, null);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter closes the panel only while focus is outside the grid; with focus inside
                // the grid, the key is still consumed here.
                if (!grid.hasFocus()) {
                    getUIManager().hideFragment(this);
                }
                return true;
        }

        return super.onKeyDown(kc, event);
    }

    @Override
    public void onHide() {
        if (BusinessConfig.sEnableLiveListAd) {
            StbApp.sApp.mOpApp.commonOp(19, getLiveActivity());
        }

        if (BusinessConfig.sEnableLivePfBar) {
            getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
        }
    }

    @Override
    public void onDataChange(int type, Object params) {
        Log.d(TAG, "onDataChange type:" + type + ",data:" + params);
        switch (type) {
            case 0:
            // Types 0 and 7 rebind the visible rows, and other types are ignored; nothing happens
            // before an adapter is set.
            case 7: {
                if (grid.getAdapter() != null) {
                    grid.getAdapter().notifyDataSetChanged();
                }
            }
            break;
        }
    }

    protected void toggleFav(AbsChannel channel) {
        // Writes the inverse of the current favorite state, so two long presses restore the
        // original state; the message text follows the new state.
        boolean fav = !getLiveActivity().getDataManager().getBusinessSource().isFavoriteChannel(channel);
        getLiveActivity().getDataManager().getBusinessSource().setChannelFavorite(channel, fav);
        getLiveActivity().showMessage(channel.getChannelName()
                + (fav ? StringConfig.sCollectSuccess : StringConfig.sCancelCollectSuccess));
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // A value of "toRight" forces the -200dp offset for this one animation and is then
        // cleared, so it is not applied again.
        if ("toRight".equals(getValue())) {
            toLeft = false;
            setValue(null);
        }
        AnimatorSet ret = new AnimatorSet();
        // Example: with toLeft true, trans is dp2px(200), so entering moves from +200dp to 0 while
        // fading in and exiting moves from 0 to +200dp while fading out; with toLeft false the
        // offset is -200dp.
        int trans = StbApp.dp2px(toLeft ? 200 : -200);
        ObjectAnimator translationAnim = (enter ? ObjectAnimator.ofFloat(getView(),
                "translationX", trans, 0) : ObjectAnimator.ofFloat(getView(), "translationX", 0, trans));
        ObjectAnimator alphaAnim = (enter ? ObjectAnimator.ofFloat(getView(), "alpha", 0, 1)
                : ObjectAnimator.ofFloat(getView(), "alpha", 1, 0));
        ret.playTogether(translationAnim, alphaAnim);
        // Uses DEFAULT_ANIMATION_TIME while the UI manager reports a current UI id, and
        // DEFAULT_EXIT_ANIMATION_TIME when it reports -1.
        ret.setDuration((getUIManager().getCurrentUID() != -1 ?
                DEFAULT_ANIMATION_TIME : DEFAULT_EXIT_ANIMATION_TIME));
        return ret;
    }

    private AbsChannel getCurrentPlayChannel() {
        LogHelper.i(TAG, "liveAc = " + getLiveActivity() + " ,StationManager = "
                + (getLiveActivity() != null ? getLiveActivity().getStationManager() : null));
        AbsChannel play = null;
        // Returns null when the activity or its station manager is not available; onShow and the
        // click and focus handlers check for that before switching.
        if (getLiveActivity() != null && getLiveActivity().getStationManager() != null) {
            play = getLiveActivity().getStationManager().getPlayChannel();
        }
        return play;
    }
}
