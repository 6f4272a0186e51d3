package com.melsadex.join.topway.homed.live.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.LiveICHelper;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.ui.wx.DummyGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel groups (ID_UI_LIVE_GROUP_CHNL): the favourites (a DummyGroup named sLiveFavMenuName) and the channel
 * source's groups on the left, the focused group's channels on the right. OK on a channel plays
 * it, OK on the one playing closes the list; RIGHT from the channels goes to the channel list (UI
 * 32). With the value "favorite" the favourites are shown first, with "channel" the focus starts on
 * the playing channel.
 */
public class GroupChannelFragment extends BaseFragment {
    WeightGridLayout groupGrid;
    WeightGridLayout channelGrid;
    GroupAdapter groupAdapter;
    ChannelAdapter channelAdapter;
    ChannelDataSource cds;
    BussinessDataSource bds;
    DummyGroup favorite;
    AbsChannelGroup current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        View v = inflater.inflate(R.layout.live_frag_group_chnl, root, false);
        groupGrid = (WeightGridLayout) v.findViewById(R.id.group_list);
        channelGrid = (WeightGridLayout) v.findViewById(R.id.chnl_list);
        groupGrid.setFocusOnSelectedChildFirst(true);
        channelGrid.setFocusOnSelectedChildFirst(true);
        groupAdapter = new GroupAdapter();
        channelAdapter = new ChannelAdapter();
        groupGrid.setAdapter(groupAdapter);
        channelGrid.setAdapter(channelAdapter);
        favorite = new DummyGroup(StringConfig.sLiveFavMenuName);
        return v;
    }

    @Override
    public void onShow() {
        cds = getLiveActivity().getDataManager().getChannelSource();
        bds = getLiveActivity().getDataManager().getBusinessSource();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        List<AbsChannelGroup> groups = new ArrayList<>();
        groups.add(favorite);
        groups.addAll(cds.getChannelGroups());
        AbsChannel play = getLiveActivity().getStationManager().getPlayChannel();
        List<AbsChannelGroup> playGroups = play != null ? cds.getGroupForChannel(play) : null;
        // the favourites when asked for or when the playing channel is in no group
        AbsChannelGroup show = "favorite".equals(getValue()) || playGroups == null || playGroups.isEmpty() ? favorite : playGroups.get(0);
        groupAdapter.setItems(groups);
        groupAdapter.setOffsetForItem(show, 0);
        showGroup(show);
        if ("channel".equals(getValue()) && channelAdapter.getCount() > 0) {
            channelGrid.requestFocus();
        } else {
            groupGrid.requestFocus();
        }
    }

    void showGroup(AbsChannelGroup group) {
        current = group;
        List<AbsChannel> channels;
        if (group == favorite) {
            channels = new ArrayList<>();
            for (AbsChannel c : cds.getAllChannels()) {
                if (bds.isFavoriteChannel(c)) {
                    channels.add(c);
                }
            }
        } else {
            channels = cds.getChannelByGroup(group);
        }
        channelAdapter.setItems(channels);
        channelAdapter.setOffsetForItem(getLiveActivity().getStationManager().getPlayChannel(), 0);
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (channelGrid.hasFocus()) {
                    groupGrid.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (groupGrid.hasFocus() && channelAdapter.getCount() > 0) {
                    channelGrid.requestFocus();
                } else if (!groupGrid.hasFocus()) {
                    getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_GROUP, "toRight");
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return true;
            case KeyEvent.KEYCODE_BACK:
                getUIManager().hideFragment(this);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class GroupAdapter extends ArrayLoopWeightGridAdapter<AbsChannelGroup> implements View.OnFocusChangeListener {

        GroupAdapter() {
            super(9);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            ThemeManager.Theme m = ThemeManager.mainTheme;
            TextView v = new TextView(parent.getContext());
            v.setTextSize(20);
            v.setGravity(Gravity.CENTER_VERTICAL);
            v.setPadding(SysUtils.dp2px(24), 0, SysUtils.dp2px(16), 0);
            v.setSingleLine(true);
            v.setBackgroundDrawable(ResUtils.getDrawableList(new ColorDrawable(m.primaryFocusColor), new ColorDrawable(0x33ffffff),
                    new ColorDrawable(Color.TRANSPARENT)));
            v.setTextColor(ResUtils.getColorList(m.primaryTextFocusColor, m.secondaryTextFocusColor, m.primaryTextColor));
            v.setFocusable(true);
            v.setOnFocusChangeListener(this);
            return v;
        }

        @Override
        public void bindData(View v, int position) {
            AbsChannelGroup group = getItem(position);
            ((TextView) v).setText(group.getGroupName());
            v.setSelected(group.equals(current));
            v.setTag(group);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && !v.getTag().equals(current)) {
                showGroup((AbsChannelGroup) v.getTag());
            }
        }
    }

    class ChannelAdapter extends ArrayLoopWeightGridAdapter<AbsChannel> implements View.OnClickListener {

        ChannelAdapter() {
            super(9);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_item_wx_chnl_event, parent, false);
            ThemeManager.Theme m = ThemeManager.mainTheme;
            v.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(m.primaryFocusColor, SysUtils.dp2px(8)),
                    new ColorDrawable(Color.TRANSPARENT)));
            for (int id : new int[]{R.id.chnl_num, R.id.chnl_name, R.id.event_name}) {
                ((TextView) v.findViewById(id)).setTextColor(ResUtils.getColorList(m.primaryTextFocusColor, m.secondaryTextFocusColor,
                        m.primaryTextColor));
            }
            v.setFocusable(true);
            v.setOnClickListener(this);
            return v;
        }

        @Override
        public void bindData(View v, int position) {
            AbsChannel channel = getItem(position);
            ((TextView) v.findViewById(R.id.chnl_num)).setText(String.format("%03d", channel.getChannelNumber()));
            ((TextView) v.findViewById(R.id.chnl_name)).setText(channel.getChannelName());
            AbsEPGEvent ev = getLiveActivity().getDataManager().getEpgSource().getPresentEvent(channel);
            ((TextView) v.findViewById(R.id.event_name)).setText(ev != null ? String.valueOf(ev.getName()) : "");
            v.setSelected(channel.equals(getLiveActivity().getStationManager().getPlayChannel()));
            v.setTag(channel);
        }

        @Override
        public void onClick(View v) {
            AbsChannel channel = (AbsChannel) v.getTag();
            if (!channel.equals(getLiveActivity().getStationManager().getPlayChannel())) {
                getLiveActivity().getStationManager().switchTVChannel(channel);
                LiveICHelper.me.trackChannelSwitch(4);
                notifyDataSetChanged();
                return;
            }
            getUIManager().hideFragment(GroupChannelFragment.this);
            if (BusinessConfig.sEnableLivePfBar) {
                getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
            }
        }
    }
}
