package com.melsadex.join.topway.homed.live.navi;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.BusinessConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import velririx.toolkit.db.DatabaseCursorHandler;
import velririx.toolkit.db.DatabaseObjectification;
import velririx.toolkit.db.LiveProgramNavigator;

/**
 * A headless fragment that loads the DVB SI data (groups, channels, guides) of the box's DVB
 * database, whose content uri is the "live.dvb.database_uri" option. Without one (a box without a
 * tuner) it has no data.
 */
public class NaviFragment extends Fragment {
    static final String TAG = "NaviFragment";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Navigator mNavigator;
    private NaviCallback mCallback;

    public static NaviFragment createInstance() {
        return new NaviFragment();
    }

    public NaviInterface getNaviInterface(NaviCallback cb) {
        mCallback = cb;
        String uri = BusinessConfig.getExtOption("live.dvb.database_uri");
        if (mNavigator == null && !TextUtils.isEmpty(uri)) {
            mNavigator = new Navigator(getActivity().getApplicationContext(), Uri.parse(uri));
            mNavigator.setListener(mListener);
            mNavigator.preload();
        }
        Log.d(TAG, "getNaviInterface uri = " + uri);
        return mInterface;
    }

    private void post(Runnable r) {
        mHandler.post(r);
    }

    private final LiveProgramNavigator.Listener mListener = new LiveProgramNavigator.Listener() {
        @Override
        public void onGroupsUpdate() {
            onLoadFinished();
        }

        @Override
        public void onChannelsUpdated() {
            onLoadFinished();
        }

        @Override
        public void onProgramsUpdated(final DatabaseObjectification.ChannelKey channel) {
            post(() -> {
                if (mCallback != null) mCallback.onGuideUpdated(channel);
            });
        }

        @Override
        public void onPresentFollowUpdated() {
            post(() -> {
                if (mCallback != null) mCallback.onPresentFollowUpdated();
            });
        }

        @Override
        public void onLoadFinished() {
            post(() -> {
                if (mCallback != null) mCallback.onNaviUpdated();
            });
        }
    };

    private final NaviInterface mInterface = new NaviInterface() {
        @Override
        public List<DatabaseObjects.LiveGroup> getGroups() {
            List<DatabaseObjects.LiveGroup> list = new ArrayList<>();
            SparseArray<DatabaseObjectification.Group> groups = mNavigator != null ? mNavigator.groups() : null;
            if (groups != null) {
                for (int i = 0; i < groups.size(); i++) {
                    list.add(new DatabaseObjects.LiveGroup(groups.valueAt(i)));
                }
            }
            return list;
        }

        @Override
        public List<DatabaseObjects.LiveChannel> getNumberedChannels() {
            List<DatabaseObjects.LiveChannel> list = new ArrayList<>();
            List<DatabaseObjectification.Channel> channels = mNavigator != null ? mNavigator.channels() : null;
            if (channels != null) {
                for (DatabaseObjectification.Channel ch : channels) {
                    list.add(new DatabaseObjects.LiveChannel(ch));
                }
            }
            Collections.sort(list, (a, b) -> a.getChannelNumber() - b.getChannelNumber());
            return list;
        }
    };

    static class Navigator extends LiveProgramNavigator {

        Navigator(Context context, Uri uri) {
            super(context, uri);
        }

        SparseArray<DatabaseObjectification.Group> groups() {
            synchronized (getLockMutex()) {
                return getLoadedGroups();
            }
        }

        List<DatabaseObjectification.Channel> channels() {
            synchronized (getLockMutex()) {
                List<DatabaseObjectification.Channel> list = getLoaddedChannelLists();
                return list != null ? new ArrayList<>(list) : null;
            }
        }

        @Override
        protected DatabaseCursorHandler.EventCursorHandler createUpdateEventCursorHandler(Context context, Uri eventsUri, Handler eventHandler, DatabaseObjectification.ChannelKey key) {
            return new DatabaseCursorHandler.EventCursorHandler(context, eventsUri, eventHandler, createEventUpdateSelection(key));
        }

        @Override
        protected DatabaseCursorHandler.ChannelCursorHandler getLoadChannelCursorHandler(Context context, Uri channelsUri, Handler channelHandler) {
            return new DatabaseCursorHandler.ChannelCursorHandler(context, channelsUri, channelHandler);
        }

        @Override
        protected DatabaseCursorHandler.EventCursorHandler getLoadEventCursorHandler(Context context, Uri eventsUri, Handler eventHandler) {
            return new DatabaseCursorHandler.EventCursorHandler(context, eventsUri, eventHandler, createEventLoadSelection(0, 1));
        }

        @Override
        protected DatabaseCursorHandler.GroupCursorHandler getLoadGroupCursorHandler(Context context, Uri groupsUri, Handler groupHandler) {
            return new DatabaseCursorHandler.GroupCursorHandler(context, groupsUri, groupHandler);
        }

        @Override
        protected DatabaseCursorHandler.GuideCursorHandler getLoadGuideCursorHandler(Context context, Uri guideUri, Handler guideHandler) {
            return new DatabaseCursorHandler.GuideCursorHandler(context, guideUri, guideHandler);
        }
    }
}
