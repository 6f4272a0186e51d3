/*
 * Shows a six-digit password prompt and switches the app to the user named in the launching intent
 * once the server accepts that password. onCreate turns the name into a user id through
 * StbApp.sHome and closes the screen early when the id is missing, when the no-password option
 * applies, or when the device is offline. initView connects the digit views and the on-screen
 * number keyboard, and registers this activity as their completion listener. onInputComplete sends
 * the id and an MD5 digest of the digits to the verify endpoint asynchronously. It switches user
 * on acceptance and clears the digits on rejection.
 */
package com.melsadex.join.homed.stb.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import cn.melsadex.android.util.HashUtils;
import com.melsadex.join.homed.stb.BaseActivity;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.InputGroup;
import com.melsadex.join.homed.stb.account.admin.NumberKeyboard;
import com.melsadex.join.homed.stb.stub.StubActivityB;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.vod.dialog.Tools;
import com.melsadex.join.ui.ext.R;

/**
 * 输入用户密码登录
 */
public class UserLoginActivity extends BaseActivity implements InputGroup.OnInputCompleteListener {

    /**
     * Intent extra key for the user name that onCreate looks up; the same name is later passed to
     * switchUser.
     */
    public static final String EXTRA_USER = "user";
    private TextView title;
    private TextView hint1;
    private InputGroup pwd1;
    WeightGridLayout grid;
    NumberKeyboard numberKeyboard;
    /**
     * Decimal string of the matched user's user_id; it stays null when sHome is null or the name
     * is unknown, which makes onCreate close the screen.
     */
    String userId;
    String userName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userName=getIntent().getStringExtra(EXTRA_USER);
        if (StbApp.sHome!=null)
        {
            User user=StbApp.sHome.findByUName(userName);
            if (user!=null)
                userId=user.user_id+"";
        }
        // No usable id means there is nothing to verify against, so the screen closes before any
        // layout is inflated.
        if (TextUtils.isEmpty(userId)){
            finish();
            showError("用户信息异常");
            return;
        }
        // With ext option sModeSwitchNoPsw set to 1 and a session already active, the user is
        // switched without a prompt; the default 0 keeps the prompt.
        if(BusinessConfig.getExtIntOption("sModeSwitchNoPsw", 0)==1&&StbApp.isLogin())
        {
            StbApp.sApp.switchUser(userName,"111111");
            finish();
            return;
        }
        // Checked only after the bypass, so the no-password switch does not depend on this network
        // check.
        boolean isOnline=Tools.isOnline(this);
        if (!isOnline){
            finish();
            showError("网络错误");
            return;
        }
        View v = getLayoutInflater().inflate(R.layout.admin_frag_settings_verify_pwd, null);
        setContentView(v);
        initView(v);

        // Focus starts on the key grid so key input reaches the number keyboard first.
        grid.requestFocus();
    }

    private void initView(View v) {
        title = (TextView) v.findViewById(R.id.title);
        final ScrollView scrollView = (ScrollView) v.findViewById(R.id.scroller);
        if (scrollView != null) {
            // Keeps focus from landing on the scroll container instead of the keys.
            scrollView.setFocusable(false);
        }

        View wrap = v.findViewById(R.id.pwd_wrap1);
        // The password field is built from the six digit views d1 to d6, in that order.
        pwd1 = new InputGroup(1, wrap, new int[]{R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6});

        hint1 = (TextView) v.findViewById(R.id.hint1);

        ThemeManager.mainTheme.setBackground(v, null);
        View topWrap = v.findViewById(R.id.top_wrap);
        // Light grey rounded background with a 10dp corner radius, drawn over a half-transparent
        // black backdrop.
        topWrap.setBackgroundDrawable(StaticResources.buildRoundRect(0xfff0f0f0, SysUtils.dp2px(10)));
        v.setBackgroundColor(0x80000000);

        ThemeManager.mainTheme.setBackground(v.findViewById(R.id.bottom_bg), null);
        // Uses the ext string sUserLoginTitle when it is non-empty, otherwise a built-in title.
        title.setText(TextUtils.isEmpty(StringConfig.getExtString("sUserLoginTitle"))?"身份验证":StringConfig.getExtString("sUserLoginTitle"));
        hint1.setText(StringConfig.sUserLoginTip);
        grid = (WeightGridLayout) v.findViewById(R.id.key_grid);
        // The keyboard is bound to both the grid and pwd1; this listener acts on key symbol 1003
        // only.
        numberKeyboard=new NumberKeyboard(grid, 1, new NumberKeyboard.OnKeyListener() {
            @Override
            public void onKey(int keySymbol) {
                // forgot-password key
                if (keySymbol==1003)
                {
                    Intent intent=new Intent(UserLoginActivity.this, StubActivityB.class);
                    intent.putExtra("fragment",
                            "com.melsadex.join.homed.stb.account.admin.AdminSettingsForgotPwdHintFragment");
                    // NO_HISTORY drops the forgot-password screen once the user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
            }
        },pwd1);
        pwd1.updateIndex();
        pwd1.setOnInputCompleteListener(this);

    }
    @Override
    public void onBackPressed() {
        // While no user is logged in, Back does nothing, so the prompt cannot be dismissed without
        // a session.
        if (!StbApp.isLogin())
            return;
        super.onBackPressed();
    }
    protected void showError(String ret_msg) {
        Messager.show(ret_msg, 3000);
    }

    /**
     * Signature fits a layout onClick handler; cancel goes through the same login guard as Back.
     */
    public void onCancel(View view) {
        onBackPressed();
    }

    @Override
    public void onInputComplete(InputGroup ig) {
        // The digits are read from the group's builder and only their MD5 digest is sent, together
        // with userid.
        String pwdStr=ig.builder.toString();
        ServiceHelper sHelper = ServiceHelper.getHelper();
        // The helper is a shared instance, so the serializer and root URL are set again before
        // each call.
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = new RequestParams();
        params.put("userid", userId);
        params.put("pwd", HashUtils.calculateMD5(pwdStr));
        sHelper.setRootUrl(HomedAPI.ACCOUNT_USER_VERIFY_PWD);
        sHelper.callServiceAsync(this, params,BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                // success reflects whether the call completed; result.isSuccess() reflects whether
                // the server accepted the password.
                if(success)
                {
                    if(result.isSuccess())
                    {

                        Log.d(UserLoginActivity.class.getSimpleName(), "userName"+userName);
                        StbApp.sApp.switchUser(userName,"111111");
                        finish();
                    }
                    else
                    {
                        // On a wrong password the digits are cleared so the user can re-enter all
                        // six.
                        pwd1.clear();
                        showError("密码错误");
                    }


                }
                else
                {

                    // On a call failure the entered digits are left as they are.
                    showError("服务异常");
                }
            }
        });
    }
}
