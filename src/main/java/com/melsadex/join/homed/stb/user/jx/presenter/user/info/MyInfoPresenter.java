/*
 * Backs the personal-info screen: setUserInfo stores the user and pushes each field to the view,
 * and later actions read or edit that same User object. Gender and name-display toggles are
 * throttled per action and sent to the account adjust-info endpoint by adjust. They are written
 * back to the User and the view only once the server reports success. Nickname, icon and height
 * changes arrive from other screens and are applied locally, and onBack hands the User and an
 * updated flag back to the view.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.info;

import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.bean.LinkedHome;
import com.melsadex.join.homed.stb.user.jx.bean.LinkedHomeList;
import com.melsadex.join.homed.stb.user.jx.contract.user.info.MyInfoContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoPresenter extends BasePresenter<MyInfoContract.View> implements MyInfoContract.Presenter {
    public static final String TAG = MyInfoPresenter.class.getSimpleName();
    private final static int MEN = 1; // 男1
    private final static int WOMEN = 2; // 女2
    private final static int SHOW_USER_NAME = 1; // 不显示昵称
    private final static int SHOW_NICK_NAME = 2; // 显示昵称
    /**
     * Minimum gap in milliseconds between two accepted toggles of the same kind; gender and name
     * display each keep their own timestamp.
     */
    private final static int INTERVAL = 3000; // 3秒内不能点击超过2次

    /**
     * Set only by updateNickname; gender and display-name toggles leave it untouched, and onBack
     * passes it to doFinishResult.
     */
    private boolean isUpdated = false; // 用户信息是否更新了

    private ServiceHelper serviceHelper;

    private User mUser;
    /**
     * Holds the value just requested from the server, while mUser keeps the last confirmed one.
     */
    private int gender;    // 性别，1=男；2=女
    /**
     * Starts at zero, so the first toggle after creation always passes the throttle check.
     */
    private long genderInterval; // 记录上次性别切换

    private int showName;  // 显示类型，1=不显示昵称；2=显示昵称
    private long showNameInterval; // 记录上次显示类型切换

    public MyInfoPresenter() {
        serviceHelper = Network.getServiceHelper();
    }

    @Override
    public void setUserInfo(User user) {
        // Later methods read mUser, so this must run before any toggle, click or back action.
        mUser = user;
        gender = user.gender;
        showName = mUser.show_name;
        notifyUserChange(mUser);
    }

    /**
     * 后台用户获取关联家庭的数据
     */
    private void getLinkedHomeList() {
        String url = HomedConf.getAccessHost() + "/account/user/get_home_list";

        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", "1");
        params.put("pagenum", "1");

        serviceHelper.setRootUrl(url);
        serviceHelper.callServiceAsync(getContext(), params, LinkedHomeList.class, new ServiceHelper.ResponseHandlerT<LinkedHomeList>() {
            @Override
            public void onResponse(boolean b, LinkedHomeList linkedHomeList) {
                if (b && linkedHomeList != null  && linkedHomeList.home_list != null
                        &&  linkedHomeList.home_list.size() > 0) {
                    LinkedHome home = linkedHomeList.home_list.get(0);
                    getView().showHomeLinked(home.home_name, home.is_default); // 默认家庭
                } else {
                    getView().showHomeLinked("无", -1);
                }
            }
        });
    }

    private void notifyUserChange(User user) {
        if (user == null) {
            return;
        }
        getView().showNickName(user.nick_name);
        if (!TextUtils.isEmpty(user.getIconUrl()))
            getView().showUserIcon(user.getIconUrl());
        getView().showPhone(user.telephone);
        getView().showSex(user.gender);
        getView().showAddress(user.address);
        getView().showNameType(user.show_name);
        // getUserHeight falls back to a default when the user has no stored height.
        getView().showUserHeight(getUserHeight(user));
        // Only the first linked home is shown, with its home_status passed as the second argument.
        if (mUser.home_list != null && !mUser.home_list.isEmpty()) {
            getView().showHomeLinked(mUser.home_list.get(0).home_name, mUser.home_list.get(0).home_status);
        }
    }

    @Override
    public void onClick(int id) {
        getView().startActivity(id, mUser);
    }

    @Override
    public void updateNickname(String nickname) {
        if (mUser != null) {
            // Edits the shared User in place, so the object later returned by onBack carries the
            // new nickname.
            mUser.nick_name = nickname;
            getView().showNickName(nickname);
            isUpdated = true;
        }
    }

    @Override
    public void updateUserHeigh(String height) {
        getView().showUserHeight(height+"cm");
    }

    /**
     * Serializes user.extend with Gson and reads WORK_EXTEND.height; e.g. an extend of
     * {"WORK_EXTEND":{"height":"175"}} yields "175", while a missing object or key yields "160".
     */
    private String getUserHeight(User user) {
        String result = "";
        String allExtendObj = HomedDataManager.gson.toJson(user.extend);
        Log.d(TAG, "getUserHeight allExtendObj jsonStr0= " + allExtendObj);

        try {
            JSONObject jsonObject = new JSONObject(allExtendObj);
            // A missing WORK_EXTEND object or height key throws JSONException, which is caught
            // below and leaves result empty.
            result = (String) jsonObject.getJSONObject("WORK_EXTEND").get("height");
            Log.d(TAG, "getUserHeight height= " + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(result)) return "160";
        return result;
    }

    /**
     * 判断是否为超级用户
     *
     * @return true 超级用户 / false 不是超级用户
     */
    private boolean isSuperUser() {
        return mUser != null && mUser.home_list != null && !mUser.home_list.isEmpty()
                && mUser.home_list.get(0).is_super_user == 1;
    }

    @Override
    public void onBack() {
        getView().doFinishResult(isUpdated, mUser);
    }

    @Override
    public void updateIcon(String userPicBase64) {
        getView().showUserIcon(userPicBase64);
    }

    @Override
    public void switchGender() {
        // With INTERVAL 3000, a click at 10000 ms after one accepted at 8000 ms gives a gap of
        // 2000, which is not above 3000, so only the warning is shown.
        if ((System.currentTimeMillis() - genderInterval) > INTERVAL) {
            genderInterval = System.currentTimeMillis();
            // Flips from the confirmed mUser.gender, not the pending field: 1 becomes 2, and 2 or
            // any other value becomes 1.
            gender = mUser.gender == MEN ? WOMEN : MEN; // 切换性别
            try {
                // Passing -1 tells adjust to leave showname out of the request.
                adjust(gender, -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "操作太快了，歇息一下吧");
        }
    }

    @Override
    public void switchShowName() {
        if ((System.currentTimeMillis() - showNameInterval) > INTERVAL) {
            showNameInterval = System.currentTimeMillis();
            // Flips from the confirmed mUser.show_name: 2 becomes 1, and 1 or any other value
            // becomes 2.
            showName = mUser.show_name == SHOW_NICK_NAME ? SHOW_USER_NAME : SHOW_NICK_NAME; // 切换显示类型
            try {
                adjust(-1, showName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "操作太快了，歇息一下吧");
        }
    }

    /**
     * Any argument that is not positive is omitted from the body, so each caller changes exactly
     * one field.
     */
    private void adjust(final int gender, final int showName) throws JSONException {
        Log.d(TAG, "adjust gender " + gender + " showName " + showName);
        String url = HomedAPI.ACCOUNT_USER_ADJUST_INFO;
        JSONObject object = new JSONObject();
        object.put("accesstoken", HomedDataManager.getToken());
        // userid is added only when the first home's is_super_user is exactly 0; with no homes or
        // any other value the request carries just the token.
        if (mUser.home_list != null && !mUser.home_list.isEmpty() && mUser.home_list.get(0).is_super_user == 0) { // 超级用户不能上传
            object.put("userid", mUser.user_id);
        }
        if (gender > 0) {
            object.put("gender", String.valueOf(gender));
        }
        if (showName > 0) {
            object.put("showname", String.valueOf(showName));
        }
        Log.d(TAG, "params : " + object.toString());

        Network.post(getContext(), url, object, new OnResponseListener() {
            @Override
            public void onSuccess() {
                // mUser and the view change only here, after the server accepts, so a failed
                // request leaves both on the old value.
                if (gender > 0) {
                    mUser.gender = gender;
                    getView().showSex(gender);
                }
                if (showName > 0) {
                    mUser.show_name = showName;
                    getView().showNameType(showName);
                    // mUser保存更新后的值之后，还需要更新currentUser
                    if (StbApp.currentUser != null) { // 更新currentUser
                        StbApp.currentUser.show_name = showName;
                        // Posting the shared current user on the Otto bus lets other subscribers
                        // pick up the new display type; gender changes are not propagated this
                        // way.
                        OttoUtils.postOnUiThread(StbApp.currentUser);
                    }
                }
            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }

}
