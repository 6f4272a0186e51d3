/*
 * Lists system or home icons from the account server, lets the user pick one, and saves it as the
 * user's icon. setIconType loads the list and the page count. setSelected and showSetIconDialog
 * record the focused or clicked icon, and setUserIcon posts that icon's id. After a successful
 * save the new icon URL is kept, so onBack can still return it to the caller. Without a saved
 * icon, the screen finishes with no result.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.info;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.RespIconList;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.info.UserIconContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picking the user's icon from the system icons (type "0") or the home's (type "1"); the icon picked and confirmed
 * becomes the user's on the account server, and goes back to the caller.
 */
public class UserIconPresenter extends BasePresenter<UserIconContract.View> implements UserIconContract.Presenter {
    /**
     * Icons per page, used for both the page count and the focused page number.
     */
    static final int PER_PAGE = 12;
    private User mUser;
    /**
     * Icon last focused or clicked; setUserIcon sends this one.
     */
    private RespIconList.Icon mSelected;
    /**
     * URL of the icon saved on the server; null until a save succeeds.
     */
    private String mNewIcon;
    private int mTotalPage;

    @Override
    public void setUser(User user) {
        mUser = user;
    }

    @Override
    public void setIconType(String type) {
        // Any type other than "1" gets the system-icon title.
        getView().showIconType("1".equals(type) ? "家庭头像" : "系统头像");
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("type", type);
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_ICON_GET_LIST);
        helper.callServiceAsync(getContext(), params, RespIconList.class, new ServiceHelper.ResponseHandlerT<RespIconList>() {
            @Override
            public void onResponse(boolean success, RespIconList result) {
                // A failed call or a missing list leaves the view as it was.
                if (success && result != null && result.icon_list != null) {
                    // Ceiling division: 25 icons make (25 + 11) / 12 = 3 pages, and an empty list
                    // gives 0.
                    mTotalPage = (result.icon_list.size() + PER_PAGE - 1) / PER_PAGE;
                    getView().showIconList(result.icon_list);
                    getView().showPage(result.icon_list.isEmpty() ? 0 : 1, mTotalPage);
                }
            }
        });
    }

    @Override
    public void setSelected(int position, RespIconList.Icon item) {
        mSelected = item;
        // Pages are 1-based: position 12 is the first icon on page 2.
        getView().showPage(position / PER_PAGE + 1, mTotalPage);
    }

    @Override
    public void showSetIconDialog(RespIconList.Icon item) {
        mSelected = item;
        getView().showUserDialog();
    }

    @Override
    public void setUserIcon() {
        if (mSelected == null) {
            return;
        }
        // The icon is held in a final local so the callback records the one that was posted, even
        // if the selection changes meanwhile.
        final RespIconList.Icon icon = mSelected;
        JSONObject params = new JSONObject();
        try {
            params.put("accesstoken", HomedDataManager.getToken());
            // With no user set, only the token and the icon id are sent.
            if (mUser != null) {
                params.put("userid", mUser.user_id);
            }
            params.put("iconid", icon.icon_id);
        } catch (JSONException e) {
            return;
        }
        Network.post(getContext(), HomedAPI.ACCOUNT_USER_ADJUST_INFO, params, new OnResponseListener() {
            @Override
            public void onSuccess() {
                mNewIcon = icon.getIconUrl();
                getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "头像修改成功");
                // The result goes back at once; mNewIcon also lets onBack return it later.
                getView().doFinishResult(mNewIcon);
            }

            @Override
            public void onFailed(Exception e) {
                getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, e.getMessage());
            }
        });
    }

    @Override
    public void onBack() {
        if (mNewIcon != null) {
            getView().doFinishResult(mNewIcon);
        } else {
            getView().doFinish();
        }
    }
}
