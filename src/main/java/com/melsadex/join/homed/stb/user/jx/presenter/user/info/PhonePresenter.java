/*
 * Runs a step-by-step flow that rebinds the account's phone number. mStep moves through a picture
 * code and an SMS code for the old number, entry of a new number, then a picture code and an SMS
 * code for the new number before binding it. confirm is the single entry point for every step:
 * doConfirmByStep picks the request for the current step, and each success callback advances mStep
 * and calls showViewByStep to reshape the view. Failed requests leave mStep unchanged, so the same
 * step can be retried. mPictureCode, mOldPhone and mNewPhone carry data from one step to the next.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.info;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.account.User;
import cn.melsadex.android.util.HashUtils;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.bean.PictureCode;
import com.melsadex.join.homed.stb.user.jx.contract.user.info.UserPhoneContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.jx.utils.ImageUtils;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

public class PhonePresenter extends BasePresenter<UserPhoneContract.View> implements UserPhoneContract.Presenter {
    public static final String TAG = PhonePresenter.class.getSimpleName();

    /**
     * getMsgCode's success handler adds one to the step, so STEP_MSG_CODE and STEP_BIND_PHONE must
     * each directly follow their picture-code step.
     */
    private static final int STEP_PIC_CODE = 0;         //输入图形识别码
    private static final int STEP_MSG_CODE = 1;         //输入短信识别码
    private static final int STEP_NEW_PHONE = 2;        //输入新手机号码
    private static final int STEP_NEW_PHONE_PIC_CODE = 3;    //输入新手机密保校验码
    private static final int STEP_BIND_PHONE = 4;       //输入新手机短信校验码

    /**
     * Read by confirm to decide which request the current input belongs to.
     */
    private int mStep = STEP_PIC_CODE;

    private User mUser;

    private PictureCode mPictureCode;
    private String mOldPhone;
    private String mNewPhone;

    @Override
    public void setUserPhone(String phone) {
        mOldPhone = phone;
        mStep = STEP_PIC_CODE;
        // With no usable old number (empty, or not 11 characters) the old-phone checks are skipped
        // and the flow starts at new-number entry; e.g. a 7-character value goes straight to step
        // 2.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            mStep = STEP_NEW_PHONE;
        }
        showViewByStep(mStep);
    }

    /**
     * 获取图片识别码
     */
    private void getPictureCode() {
        Log.d(TAG, "getPictureCode");
        StringBuffer urlString = new StringBuffer();
        urlString.append(HomedConf.HOST_ACCESS);
        urlString.append("/account/user/get_picture_code");
        String url = urlString.toString();

        RequestParams params = new RequestParams();
        params.put("accesstoken", HomedDataManager.getToken());
        // Requests style 2 of the picture code from the server.
        params.put("style", "2");
        Log.d(TAG, "params " + params.toString());


        // The helper is shared, so its root URL is set right before each call, and every request
        // here changes it.
        Network.getServiceHelper().setRootUrl(url);
        Network.getServiceHelper().callServiceAsync(getContext(), params,
                PictureCode.class, new ServiceHelper.ResponseHandlerT<PictureCode>() {
                    @Override
                    public void onResponse(boolean success, PictureCode result) {
                        if (success && result != null && result.ret == 0) {
                            // Kept for getMsgCode, which sends this picid together with the code
                            // the user typed.
                            mPictureCode = result;
                            showPictureCode(mPictureCode.image);
                        }
                    }
                });
    }

    /**
     * 获取短信识别码
     */
    private void getMsgCode(String pictureCode, String phone) {
        Log.d(TAG, "getMsgCode phone " + phone + " user == null " + (mUser == null ? "true " : " false"));

        // Nothing is sent until a picture code has been received, because its picid is required.
        if (mUser == null || mPictureCode == null) return;

        StringBuffer urlString = new StringBuffer();
        urlString.append(HomedConf.HOST_ACCESS);
        urlString.append("/account/user/v2/get_verify_code");
        String url = urlString.toString();

        RequestParams params = new RequestParams();
        params.put("username", mUser.user_name); // 用户名就是用户登录的账号
        // This is the old number at step 0 and the new number at step 3.
        params.put("account", phone); // 手机号码
        params.put("accounttype", "1"); // 类型为手机
        params.put("verifytype", "1"); // 绑定
        params.put("pincode", pictureCode); // 图片识别码
        params.put("picid", String.valueOf(mPictureCode.picid));
        Log.d(TAG, "params " + params.toString());

        Network.getServiceHelper().setRootUrl(url);
        Network.getServiceHelper().callServiceAsync(getContext(), params,
                BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                    @Override
                    public void onResponse(boolean success, BaseResponse result) {
                        if (success && result != null && result.ret == 0) {
                            // From step 0 this moves to 1, and from step 3 it moves to 4.
                            mStep++;
                            showViewByStep(mStep);
                        }
                    }
                });
    }

    private void showPictureCode(String picCode) {
        if (TextUtils.isEmpty(picCode)) return;
        Log.d(TAG, "showPictureCode " + picCode);
        // The part after the first comma is decoded; if the value is empty, has no comma or fails
        // to decode, nothing is shown.
        int index = picCode.indexOf(",");
        if (index == -1) return;
        String base64 = picCode.substring(index);
        Log.d(TAG, "base64 " + base64);
        Bitmap bitmap = ImageUtils.base64ToImage(base64);
        if (bitmap == null) return;
        getView().showPictrueCode(bitmap);
    }

    /**
     * 验证短信识别码
     */
    private void invalidateMsgCode(String msgCode) {
        Log.d(TAG, "invalidateMsgCode " + msgCode);
        if (mUser == null) return;

        StringBuffer urlString = new StringBuffer();
        urlString.append(HomedConf.HOST_ACCESS);
        urlString.append("/account/user/validate_verify_code");
        String url = urlString.toString();

        RequestParams params = new RequestParams();
        params.put("username", mUser.user_name); // 用户名就是用户登录的账号
        params.put("verifytype", "1"); // 绑定
        params.put("verifycode", msgCode); // 短信识别码
        Log.d(TAG, "params : " + params.toString());

        Network.getServiceHelper().setRootUrl(url);
        Network.getServiceHelper().callServiceAsync(getContext(), params,
                BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                    @Override
                    public void onResponse(boolean success, BaseResponse result) {
                        if (success && result != null && result.ret == 0) {
                            // Once the old phone is verified, the flow jumps to new-number entry.
                            mStep = STEP_NEW_PHONE;
                            showViewByStep(mStep);
                        }
                    }
                });
    }

    /**
     * 绑定手机号码
     *
     * @param phone 手机号码
     * @param pswd  密码
     * @param code  短信识别码
     */
    private void bindPhone(String phone, String pswd, String code) {
        Log.d(TAG, "bindPhone phone " + phone);
        if (mUser == null) return;
        StringBuffer urlString = new StringBuffer();
        urlString.append(HomedConf.HOST_ACCESS);
        urlString.append("/account/user/bind_account");
        String url = urlString.toString();

        RequestParams params = new RequestParams();
        // A super user is identified by the access token; otherwise the username and the MD5 hash
        // of the typed password are sent.
        if (isSuperUser() || mUser == null) {
            params.put("accesstoken", HomedDataManager.getToken());
        } else {
            params.put("username", mUser.user_name); // 用户名就是用户登录的账号
            params.put("pwd", HashUtils.calculateMD5(pswd)); // MD5
        }
        params.put("verifycode", code); // 短信识别码
        params.put("accounttype", "1"); // 类型为手机
        Log.d(TAG, "params : " + params.toString());

        Network.getServiceHelper().setRootUrl(url);
        Network.getServiceHelper().callServiceAsync(getContext(), params,
                BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                    @Override
                    public void onResponse(boolean success, BaseResponse result) {
                        Log.d(TAG, "bindPhone success " + success);
                        if (success && result != null && result.ret == 0) {
                            Log.d(TAG, "绑定成功");
                            getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "绑定成功");
                            // Returns mNewPhone to the view; doConfirmByStep passes that same
                            // field in as phone.
                            getView().onFinishResult(mNewPhone);
                        } else {
                            getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "绑定失败");
                        }
                    }
                });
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

    private void recordNewPhone(String phone) {
        // Only the length is checked (11 characters), and a number equal to the old one keeps the
        // flow on step 2.
        if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
            if (phone.equals(mOldPhone)) {
                getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "号码重复了，换一个吧");
                return;
            }

            mNewPhone = phone;
            mStep = STEP_NEW_PHONE_PIC_CODE;
            showViewByStep(STEP_NEW_PHONE_PIC_CODE);
        } else {
            getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "电话号码格式不正确");
        }
    }

    /**
     * Steps 0 and 3 request a fresh picture code each time they are shown; steps 1, 2 and 4 show
     * the text-entry layout.
     */
    private void showViewByStep(int step) {
        switch (step) {
            case STEP_PIC_CODE:
                switchPictureCode();
                getView().showPicLayout();
                getView().showActionTips("点击右侧图片更换验证码");
                break;
            case STEP_MSG_CODE:
                getView().showMsgLayout();
                getView().showActionTips("4位验证码已发至您的手机，1分钟内有效，请尽快完成验证");
                break;
            case STEP_NEW_PHONE:
                getView().showMsgLayout();
                getView().showLeftTips("新的手机号");
                getView().showActionTips("");
                break;
            case STEP_NEW_PHONE_PIC_CODE:
                switchPictureCode();
                getView().showPicLayout();
                getView().showActionTips("点击右侧图片更换验证码");
                break;
            case STEP_BIND_PHONE:
                getView().showMsgLayout();
                getView().showLeftTips("验证码");
                getView().showActionTips("4位验证码已发至您的手机，1分钟内有效，请尽快完成验证");
                break;
        }
    }

    /**
     * inputCode means something different at each step: a picture code, an SMS code or the new
     * phone number.
     */
    private void doConfirmByStep(int step, String inputCode, String pswd) {
        switch (step) {
            case STEP_PIC_CODE: // 旧手机图形校验码，点击下一步
                getMsgCode(inputCode, mOldPhone);
                break;
            case STEP_MSG_CODE:  // 旧手机短信校验码，点击下一步
                invalidateMsgCode(inputCode);
                break;
            case STEP_NEW_PHONE: // 输入新手机号码，点击下一步
                recordNewPhone(inputCode);
                break;
            case STEP_NEW_PHONE_PIC_CODE: // 新手机图形校验码，点击确定
                getMsgCode(inputCode, mNewPhone);
                break;
            case STEP_BIND_PHONE: // 新手机短信校验码，点击确定
                bindPhone(mNewPhone, pswd, inputCode);
                break;

        }
    }

    @Override
    public void switchPictureCode() {
        getPictureCode();
    }

    @Override
    public void confirm(String inputCode, String pswd) {
        // Empty input is rejected here for every step, before any request is built.
        if (TextUtils.isEmpty(inputCode)) {
            getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "输入不能空");
            return;
        }

        doConfirmByStep(mStep, inputCode, pswd);
    }

    @Override
    public void setUser(User user) {
        // A null user leaves the flow unstarted, while a non-null one restarts it from the step
        // chosen by setUserPhone.
        mUser = user;
        if (user != null) {
            setUserPhone(user.telephone);
        }
    }

}
