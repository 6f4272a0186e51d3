/*
 * Presenter for a channel-editing screen that loads a channel list and lets the user hide, pin to
 * top, favorite, lock and reorder channels by list position. Every method picks between two modes
 * with the same test: logged in and not using DVB channel groups. In server mode the list comes
 * from an async list request, and each edit is its own request whose callback changes the item and
 * the view only on success. Otherwise the list comes from a wardship manager taken from the live
 * context; edits change items locally and set dirty flags, and saveData writes the flagged
 * categories back. mChannelList is the shared state every position-based method indexes, so
 * getChannelList must have filled it before any edit.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.channel;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.dvb.BaseLiveContext;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.bean.EditChannel;
import com.melsadex.join.homed.stb.user.jx.bean.EditHomedChannel;
import com.melsadex.join.homed.stb.user.jx.contract.user.channel.ChannelContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stb.user.jx.view.user.channel.WardshipManagerInterface;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class ChannelPresenter extends BasePresenter<ChannelContract.View> implements ChannelContract.Presenter {
    public static final String TAG = ChannelPresenter.class.getSimpleName();
    /**
     * When non-empty, sent as userid on the list, hide and lock requests, and it makes favorite
     * edits refused in server mode.
     */
    private String mUserId;
    /**
     * Created lazily in DVB mode by getChannelList and cleared by saveData, so the next load
     * builds a fresh manager.
     */
    WardshipManagerInterface wardshipManager;
    /**
     * Holds the list returned by the view's showChannels, not the raw fetched list, so positions
     * from the view index this list directly.
     */
    private List<EditChannel> mChannelList;
    /**
     * This flag and the three below are set only by DVB-mode edits, reset in initDvbData and read
     * by saveData to choose what to write back.
     */
    boolean favoriteChange = false;
    boolean hideChange = false;
    boolean lockedChange = false;
    boolean sortChange = false;
    /**
     * Gates the program listener so only the first update after a manager is created fills the
     * list; saveData also clears it.
     */
    boolean isFirst = true;
    /**
     * Edits set the root URL on this helper and then call it, so the URL must be set right before
     * each call.
     */
    private ServiceHelper mServiceHelper = Network.getServiceHelper();

    /**
     * True exactly when the server-mode test used throughout is false; passed to commonOp
     * alongside the list.
     */
    boolean isDvbData() {
        return !StbApp.isLogin() || HomedDataManager.useDvbChannelGroups();
    }

    @Override
    public void getChannelList() {
        Log.d(TAG, "getChannelList");
        // Server mode: fetch the list over the network; any other state falls through to the DVB
        // path.
        if (StbApp.isLogin() && !HomedDataManager.useDvbChannelGroups()) {

            RequestParams params = new RequestParams();
            params.put("accesstoken", HomedDataManager.getToken());
            if (!TextUtils.isEmpty(mUserId)) {
                params.put("userid", mUserId);
            }
            // Page index 1 with pagenum from config asks for a single page holding up to that many
            // channels.
            params.put("pageidx", "1");
            params.put("pagenum", "" + BusinessConfig.sLiveHomedChannels);
            params.put("postersize", "0");
            params.put("livesize", "0");
            params.put("popularflag", "0");
            // The channel type filter is only sent when configured; otherwise the server default
            // applies.
            if (BusinessConfig.sLiveHomedChannelTypes != null) {
                params.put("chnltype", BusinessConfig.sLiveHomedChannelTypes);
            }
            // The root URL is set on the helper before the async call because the helper, not the
            // call, carries the endpoint.
            Network.getServiceHelper().setRootUrl(HomedAPI.MEDIA_CHANNEL_GET_LIST);
            Network.getServiceHelper().callServiceAsync(getContext(),
                    params,
                    RespChannelList.class,
                    new ServiceHelper.ResponseHandlerT<RespChannelList>() {
                        @Override
                        public void onResponse(boolean b, RespChannelList respChannelList) {
                            Log.d(TAG, "getChannelList success " + b);
                            // Success needs the transport flag, a non-null body and isSuccess; if
                            // any fails, mChannelList keeps its earlier value and the paging below
                            // reflects that.
                            if (b && respChannelList != null && respChannelList.isSuccess()) {
                                if (respChannelList.chnl_list != null) {
                                    mChannelList = getEditChannelsFromHomed(respChannelList.chnl_list);
                                    // The filtered list goes to commonOp with code 41 before the
                                    // view sees it.
                                    StbApp.sApp.mOpApp.commonOp(41, mChannelList, isDvbData());
                                    // The view may change the list it shows, so its return value
                                    // replaces mChannelList.
                                    mChannelList = getView().showChannels(mChannelList);
                                }

                            }

                            // Page counter shows position over list size, e.g. 12 channels give 1
                            // of 12; a null or empty list gives 0 of 0.
                            if (mChannelList != null && mChannelList.size() > 0) {
                                getView().setCurrentPage(1);
                                getView().setTotalPage(mChannelList.size());
                            } else {
                                getView().setCurrentPage(0);
                                getView().setTotalPage(0);
                            }

                        }
                    }
            );

        } else {
            final BaseLiveContext liveContext = HomedDataManager.getLiveContext();
            // Without a live context there is no DVB source, so the method returns without
            // touching the view.
            if (liveContext == null) {
                LogHelper.i("liveContext null");
                return;
            }
            // An existing manager is reused; only a new one sets isFirst back to true so its first
            // program update fills the list.
            if (wardshipManager == null) {
                LogHelper.i("wardshipManager null");
                isFirst = true;
                wardshipManager = liveContext.initWardshipManager(StbApp.sApp);
            }
            initDvbData();
        }


    }

    /**
     * Builds editable items from server channels, dropping blocked ones and ones lacking a
     * required stream scheme; returns null for null input.
     */
    public List<EditChannel> getEditChannelsFromHomed(List<Channel> channelList) {
        if (channelList == null) {
            return null;
        }

        List<EditChannel> list = new ArrayList<EditChannel>();

        for (Channel channel : channelList) {
            // Blocked ids are compared as strings, so the numeric chnl_id is converted before the
            // lookup.
            if (BusinessConfig.sLiveBlockedChannelIds != null && BusinessConfig.sLiveBlockedChannelIds.contains(String.valueOf(channel.chnl_id))) {
                LogHelper.i(TAG, "skip blocked channel name=" + channel.chnl_name + ", id=" + channel.chnl_id);
                continue;
            }

            // Every configured scheme must resolve from livetv_url; e.g. with two schemes
            // configured and only one present, the channel is skipped, and an empty scheme list
            // keeps all channels.
            if (BusinessConfig.sLiveRequiredUrlScheme != null) {
                boolean valid = true;
                for (String sheme : BusinessConfig.sLiveRequiredUrlScheme) {
                    Uri uri = HomedDataManager.getUriByScheme(channel.livetv_url, sheme);
                    if (uri == null) {
                        valid = false;
                        LogHelper.i(TAG, "skip invalid channel name=" + channel.chnl_name + ", id=" + channel.chnl_id + ", missing scheme " + sheme);
                        break;
                    }
                }
                if (!valid) {
                    continue;
                }
            }

            EditChannel item = new EditHomedChannel(channel);
            list.add(item);
        }
        LogHelper.i(TAG + " getEditChannelsFromHomed mChannelList :" + list.size());
        return list;
    }

    /**
     * Resets the dirty flags for a new editing session, registers the program listener and asks
     * the manager to load.
     */
    private void initDvbData() {
        favoriteChange = false;
        hideChange = false;
        lockedChange = false;
        sortChange = false;

        wardshipManager.addProgramDataListener(new WardshipManagerInterface.ProgramDataListener() {
            @Override
            public void onProgramInfoUpdated() {
                LogHelper.i(TAG + " programs isFirst:" + isFirst);
                // Later updates are ignored until a new manager resets isFirst, so the user's
                // unsaved local edits are not overwritten by a reload.
                if (isFirst) {
                    List<EditChannel> programs = wardshipManager.getPrograms();
                    LogHelper.i(TAG + " programs :" + (programs != null ? programs.size() : 0));
                    // commonOp runs even when programs is null or empty, while the view is only
                    // updated for a non-empty list.
                    StbApp.sApp.mOpApp.commonOp(41, programs, isDvbData());
                    if (programs != null && programs.size() > 0) {
                        mChannelList = getView().showChannels(programs);
                        if (mChannelList != null && mChannelList.size() > 0) {
                            getView().setCurrentPage(1);
                            getView().setTotalPage(mChannelList.size());
                        } else {
                            getView().setCurrentPage(0);
                            getView().setTotalPage(0);
                        }
                    }
                    // Set even when no programs arrived, so an empty first update leaves the
                    // screen unfilled for this manager.
                    isFirst = false;
                }

            }

            @Override
            public void onEcmInfoUpdated() {
            }
        });
        wardshipManager.ensureOnload();
    }

    /**
     * Toggles hidden state for the item at position; position must be a valid index into
     * mChannelList, since no bounds check is made here.
     */
    @Override
    public void setShow(final int position) {
        Log.d(TAG, "setShow position " + position);
        final EditChannel item = mChannelList.get(position);

        if (StbApp.isLogin() && !HomedDataManager.useDvbChannelGroups()) {


            // In server mode only server-backed items can be changed; any other item is ignored
            // with no tip.
            if (item instanceof EditHomedChannel) {
                final Channel channel = ((EditHomedChannel) item).homedChannel;
                // The endpoint follows the current state: is_hide 0 hides the channel, any other
                // value shows it.
                String rootUrl = channel.is_hide == 0
                        ? HomedAPI.MEDIA_CHANNEL_SET_HIDE
                        : HomedAPI.MEDIA_CHANNEL_CANCEL_HIDE;
                RequestParams params = new RequestParams();

                params.put("accesstoken", HomedDataManager.getToken());
                if (!TextUtils.isEmpty(mUserId))
                    params.put("userid", mUserId);
                params.put("chnlid", String.valueOf(channel.chnl_id));
                mServiceHelper.setRootUrl(rootUrl);
                mServiceHelper.callServiceAsync(getContext(),
                        params,
                        BaseResponse.class,
                        new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                            @Override
                            public void onResponse(boolean b, BaseResponse rsp) {
                                if (b && rsp != null && rsp.isSuccess()) {
                                    // The callback reads channel.is_hide again when it runs and
                                    // sets the item to the opposite state.
                                    if (channel.is_hide == 0) {
                                        item.setHide(1);
                                    } else {
                                        item.setHide(0);
                                    }
                                    getView().notifyChannel(position);
                                } else {
                                    String tipsTxt;
                                    if (channel.is_hide == 0) {
                                        tipsTxt = "隐藏失败";
                                    } else {
                                        tipsTxt = "显示失败";
                                    }
                                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, tipsTxt);
                                }
                            }
                        }
                );
            }
        } else {
            // DVB mode changes only the local item and marks hideChange so saveData writes hidden
            // states back.
            if (item.is_hide == 0) {//隐藏
                item.setHide(1);
            } else {//显示
                item.setHide(0);
            }
            getView().notifyChannel(position);
            hideChange = true;
        }
    }

    /**
     * Moves the item at position to the front of the list; position must be a valid index.
     */
    @Override
    public void setTop(final int position) {
        Log.d(TAG, "setTop position " + position);
        final EditChannel item = mChannelList.get(position);

        if (StbApp.isLogin() && !HomedDataManager.useDvbChannelGroups()) {

            if (item instanceof EditHomedChannel) {
                final Channel channel = ((EditHomedChannel) item).homedChannel;
                String rootUrl = HomedAPI.MEDIA_CHANNEL_MOVE;
                RequestParams params = new RequestParams();

                params.put("accesstoken", HomedDataManager.getToken());
                params.put("chnlid", String.valueOf(channel.chnl_id));
                // Index 0 asks the server to move the channel to the first slot; this request
                // sends no userid.
                params.put("index", "0");
                mServiceHelper.setRootUrl(rootUrl);
                mServiceHelper.callServiceAsync(getContext(),
                        params,
                        BaseResponse.class,
                        new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                            @Override
                            public void onResponse(boolean b, BaseResponse rsp) {
                                if (b && rsp != null && rsp.isSuccess()) {
                                    // Adding at 0 shifts the old entry to position+1, which is
                                    // then removed; e.g. position 3 in [A,B,C,D,E] gives
                                    // [D,A,B,C,D,E] and then [D,A,B,C,E].
                                    mChannelList.add(0, item);
                                    mChannelList.remove(position + 1);
                                    getView().nofityAll();
                                } else {
                                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "置顶失败");
                                }
                            }
                        }
                );
            }
        } else {
            mChannelList.add(0, item);
            mChannelList.remove(position + 1);
            getView().nofityAll();
            sortChange = true;
            // After a DVB move every channel is renumbered from the configured start, e.g. start 1
            // gives numbers 1 to n in the new order.
            int initChnlNum = BusinessConfig.sUserCenterChannelEditChnlNumInit;
            for (int i = 0; i < mChannelList.size(); i++) {
                Log.d(TAG, "new order:" + mChannelList.get(i).chnl_name);
                mChannelList.get(i).setChnl_num(initChnlNum + i);
            }
        }
    }

    /**
     * The boolean passed on means currently favorite: is_favorite 0 sets the favorite, any other
     * value cancels it.
     */
    @Override
    public void setFavorite(final int position) {
        final EditChannel item = mChannelList.get(position);
        if (item.is_favorite == 0) {//未收藏
            setFavorite(position, false);
        } else {//取消收藏
            setFavorite(position, true);

        }
    }

    /**
     * Same pattern as setFavorite: the boolean passed on means currently locked, so 0 leads to
     * locking and any other value to unlocking.
     */
    @Override
    public void setLock(final int position) {
        final EditChannel item = mChannelList.get(position);
        int isLock = item.is_lock;
        if (isLock == 0) {//未加锁
            setLock(position, false);
        } else {//已加锁
            setLock(position, true);
        }
    }

    private void setFavorite(final int position, final boolean isFavorite) {
        Log.d(TAG, "setFavorite " + position + " favorite " + isFavorite);
        final EditChannel item = mChannelList.get(position);

        if (StbApp.isLogin() && !HomedDataManager.useDvbChannelGroups()) {
            if (item instanceof EditHomedChannel) {

                // With a userid set, favorites are refused with a warning and no request is sent.
                if (!TextUtils.isEmpty(mUserId)) {
                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "无法使用该操作");
                    return;
                }

                final Channel channel = ((EditHomedChannel) item).homedChannel;
                String rootUrl;
                RequestParams params = new RequestParams();
                params.put("accesstoken", HomedDataManager.getToken());
                params.put("id", String.valueOf(channel.chnl_id));
                // Cancelling sends function 0 to the cancel endpoint; setting sends only the token
                // and id.
                if (isFavorite) {//取消收藏
                    rootUrl = HomedAPI.FAVORITE_CANCEL;
                    params.put("function", "0");
                } else {
                    rootUrl = HomedAPI.FAVORITE_SET;

                }
                mServiceHelper.setRootUrl(rootUrl);
                mServiceHelper.callServiceAsync(getContext(),
                        params,
                        BaseResponse.class,
                        new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                            @Override
                            public void onResponse(boolean b, BaseResponse rsp) {
                                if (b && rsp != null && rsp.isSuccess()) {
                                    if (isFavorite) {
                                        item.setFavorite(0);
                                    } else {
                                        item.setFavorite(1);
                                    }
                                    getView().notifyChannel(position);
                                } else {
                                    String tipsTxt;
                                    if (isFavorite) {//取消收藏
                                        tipsTxt = "取消失败";
                                    } else {
                                        tipsTxt = "收藏失败";
                                    }
                                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, tipsTxt);
                                }
                            }
                        }
                );
            }
        } else {
            // DVB mode flips the local favorite flag and marks favoriteChange for saveData.
            if (isFavorite) {//0取消收藏 1设置
                item.setFavorite(0);
            } else {
                item.setFavorite(1);
            }

            getView().notifyChannel(position);
            favoriteChange = true;
        }


    }

    /**
     * isLocked is the current state; a successful call stores the opposite lock value on the item.
     */
    private void setLock(final int position, final boolean isLocked) {
        Log.d(TAG, "setLock position " + position + " isLock " + isLocked);
        final EditChannel item = mChannelList.get(position);

        if (StbApp.isLogin() && !HomedDataManager.useDvbChannelGroups()) {
            if (item instanceof EditHomedChannel) {
                String rootUrl;
                if (isLocked) {
                    rootUrl = HomedAPI.LOCK_CANCEL;
                } else {
                    rootUrl = HomedAPI.LOCK_SET;
                }
                final Channel channel = ((EditHomedChannel) item).homedChannel;
                RequestParams params = new RequestParams();
                params.put("accesstoken", HomedDataManager.getToken());
                // Falls back to the logged-in user's id so the lock request always carries a
                // userid.
                if (!TextUtils.isEmpty(mUserId)) {
                    params.put("userid", mUserId);
                } else {
                    params.put("userid", String.valueOf(HomedDataManager.getUserId()));
                }
                params.put("id", String.valueOf(channel.chnl_id));
                mServiceHelper.setRootUrl(rootUrl);
                mServiceHelper.callServiceAsync(getContext(),
                        params,
                        BaseResponse.class,
                        new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                            @Override
                            public void onResponse(boolean b, BaseResponse rsp) {
                                if (b && rsp != null && rsp.isSuccess()) {
                                    if (isLocked) {
                                        item.setLock(0);
                                    } else {
                                        item.setLock(1);
                                    }
                                    getView().notifyChannel(position);
                                } else {
                                    String tipsTxt;
                                    if (isLocked) {
                                        tipsTxt = "解锁失败";
                                    } else {
                                        tipsTxt = "加锁失败";
                                    }
                                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, tipsTxt);
                                }
                            }
                        }
                );
            }
        } else {
            // DVB mode flips the local lock flag and marks lockedChange for saveData.
            if (isLocked) {
                item.setLock(0);
            } else {
                item.setLock(1);
            }
            lockedChange = true;
            getView().notifyChannel(position);
        }

    }

    @Override
    public void onChannelSelected(int position) {
        // Positions are zero-based while the page counter is one-based, so position 0 shows as
        // page 1.
        getView().setCurrentPage(position + 1);
    }

    @Override
    public void saveData() {
        // Server-mode edits were already sent one by one, so there is nothing to save.
        if (StbApp.isLogin() && !HomedDataManager.useDvbChannelGroups()) {
            Log.d(TAG, "saveData 2 ");
            // do nothing
        } else {
            Log.d(TAG, "saveData lockedChange：" + lockedChange + " ,favoriteChange :" + favoriteChange + " ,sortChange :" + sortChange + " ,hideChange :" + hideChange);
            // Clearing isFirst stops the still-registered listener from repopulating the list with
            // the old manager.
            isFirst = false;
            // Only flagged categories are written, each call receiving the whole current list.
            if (lockedChange) wardshipManager.updateWardship(mChannelList);
            if (favoriteChange) wardshipManager.updateFavorite(mChannelList);
            if (sortChange) wardshipManager.updatenumbered(mChannelList);
            if (hideChange) wardshipManager.updateHideState(mChannelList);
            // Dropping the manager makes the next getChannelList build a new one and start a fresh
            // editing session.
            wardshipManager = null;
        }

    }

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Swaps two list entries by index; out-of-range positions are logged and ignored.
     */
    @Override
    public void swapChannels(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= mChannelList.size() || toPosition >= mChannelList.size()) {
            LogHelper.e(TAG, "Invalid positions for swapping: " + fromPosition + ", " + toPosition);
            return;
        }

        EditChannel temp = mChannelList.get(fromPosition);
        EditChannel temp2 = mChannelList.get(toPosition);

        mChannelList.set(fromPosition, temp2);
        mChannelList.set(toPosition,  temp);

        // Only the local list changes: no server request is sent and channel numbers are not
        // reassigned as setTop does, while sortChange is set in either mode.
        getView().nofityAll();
        sortChange = true;
    }
}
