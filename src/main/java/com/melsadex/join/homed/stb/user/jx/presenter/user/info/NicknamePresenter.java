/*
 * Drives the nickname editor. setUser or setNickname records the current nickname, and
 * adjustNickname checks the input against it and posts it to the account adjust-info endpoint. A
 * successful save shows a success tip and closes the screen with the new name. onBack returns the
 * saved name if a save succeeded, and otherwise finishes without a result.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.info;

import android.text.TextUtils;
import android.util.Log;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.info.NicknameContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.ui.user.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NicknamePresenter extends BasePresenter<NicknameContract.View> implements NicknameContract.Presenter {
    public static final String TAG = NicknamePresenter.class.getSimpleName();

    private User mUser;

    /**
     * The last known saved name, used to reject unchanged input; setUser and setNickname both
     * overwrite it.
     */
    private String oldNickname;
    /**
     * Non-null only after a successful save, which is how onBack tells whether to return a result.
     */
    private String newNickname;

    @Override
    public void adjustNickname(String nickname) {
        try {
            // A JSONException from building the request body is only printed, and no tip is shown.
            adjust(nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public void setNickname(String nickname) {
        oldNickname = nickname;
    }

    private void adjust(final String nickname) throws JSONException {
        Log.d(TAG, "adjust " + nickname);

        if (TextUtils.isEmpty(nickname)) {
            getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, StringConfig.sNickNameNull);
            return;
        }

        // The comparison is exact and case-sensitive, so the same text with different letter case
        // counts as a change.
        if (nickname.equals(oldNickname)) {
            getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, StringConfig.sNickNameRepeat);
            return;
        }

        String url = HomedAPI.ACCOUNT_USER_ADJUST_INFO;
        JSONObject object = new JSONObject();
        object.put("accesstoken", HomedDataManager.getToken());
        // userid is sent only for a known user who is not a super user; otherwise the body has
        // just the token and the nickname.
        if (!isSuperUser() && mUser != null) { // 超级用户不能上传
            object.put("userid", mUser.user_id);
        }
        object.put("nickname", nickname);
        Log.d(TAG, "params : " + object.toString());

        Network.post(getContext(), url, object, new OnResponseListener() {
            @Override
            public void onSuccess() {
                newNickname = nickname;
                // Updating oldNickname makes a second submit of the same text hit the repeat
                // warning.
                oldNickname = nickname;
                getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, getContext().getString(R.string.user_tips_modify_success));
                getView().doResultFinish(newNickname);
            }

            @Override
            public void onFailed(Exception e) {
                getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, e.getMessage());
            }
        });
    }

    /**
     * 判断是否为超级用户
     * @return true 超级用户 / false 不是超级用户
     */
    private boolean isSuperUser(){
        return mUser != null && mUser.home_list != null && !mUser.home_list.isEmpty()
                && mUser.home_list.get(0).is_super_user == 1;
    }

    @Override
    public void onBack() {
        // Returns the new name only if a save has already succeeded; otherwise the screen closes
        // without a result.
        if (!TextUtils.isEmpty(newNickname)) {
            getView().doResultFinish(newNickname);
        } else {
            getView().doFinish();
        }
    }

    @Override
    public void setUser(User user) {
        mUser = user;
        if (user != null) {
            oldNickname = user.nick_name;
            getView().showNickname(mUser.nick_name);
        }
    }

}
