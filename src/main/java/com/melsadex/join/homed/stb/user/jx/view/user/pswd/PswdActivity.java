/*
 * A password settings screen with two routes into the password-change flow and a "remember
 * password" toggle. Both clickable rows go through the presenter; the channel-lock row also passes
 * the FromEntry_1 tag. On resume the toggle is loaded from the current user's verify_passwd flag.
 * Left/right keys on the remember row ask the presenter to flip it, and the presenter reports back
 * through showRemenber. On pause, if the shown value differs from the loaded one, the new flag is
 * sent to the account service asynchronously, and the user list is reloaded after a successful
 * reply.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.pswd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.pswd.PswdContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.pswd.PswdPresenter;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.user.R;

import org.json.JSONObject;

@Presenter(PswdPresenter.class)
public class PswdActivity extends MVPBaseActivity<PswdContract.View, PswdContract.Presenter>
        implements PswdContract.View {
    public static final String TAG = PswdActivity.class.getSimpleName();

    private SelectorRelativeLayout mSelector;
    private View mMofidyLayout, mRememberLayout;
    private View chnl_locked_layout;
    private TextView rememberTv;
    /**
     * originPwdState is the value loaded in onResume and pwdState the value currently shown;
     * onPause compares the two to decide whether to send an update.
     */
    private boolean originPwdState;
    private boolean pwdState;
    /**
     * Tag passed to the presenter when the channel-lock row is clicked, telling that entry apart
     * from the plain modify row.
     */
    public static String FromEntry_1 = "From_ChnlLockPsw";

    public static final void startActivity(Context context) {
        Intent intent = EntryRouter.getHostedEntry(PswdActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_pswd);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults to false when there is no home object, no current login or no matching user.
        // Only verify_passwd == 1 counts as true.
        boolean save_pass = false;
        if (StbApp.sHome != null && StbApp.currentLogin != null) {
            User user = StbApp.sHome.findByUName(StbApp.currentLogin.user_name);
            if (user != null)
                save_pass = user.verify_passwd == 1;
        }
        // Setting both originPwdState and, through showRemenber, pwdState to the same value means
        // a pause without any toggle sends nothing.
        originPwdState = save_pass;
        showRemenber(save_pass);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause changed = " + (pwdState != originPwdState));
        // A request goes out only on a change. Loaded as 1 and toggled off, it sends verify_passwd
        // 0.
        if (pwdState != originPwdState) {
            try {
                ServiceHelper sHelper = ServiceHelper.getHelper();
                JSONObject param = new JSONObject();
                // The token and the new flag go as JSON text. The helper's root URL and serializer
                // are set before the async call.
                param.put("accesstoken", HomedDataManager.getToken());
                param.put("verify_passwd", pwdState ? 1 : 0);
                sHelper.setRootUrl(HomedAPI.ACCOUNT_USER_ADJUST_INFO);
                sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
                sHelper.callServiceAsync(PswdActivity.this, param.toString(), BaseResponse.class,
                        new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                            @Override
                            public void onResponse(boolean b, BaseResponse resp) {
                                // Only on success, the user list is reloaded after 300 ms via a
                                // post on rememberTv. A failed reply is ignored, and the next
                                // onResume reloads the flag from the stored user.
                                if (b) {
                                    rememberTv.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            StbApp.sApp.getUserList();
                                        }
                                    }, 300);
                                }
                            }
                        });
            } catch (Exception e) {
                // Any exception from building the JSON or calling the helper is only printed, and
                // the pause completes normally.
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        mSelector = (SelectorRelativeLayout) findViewById(R.id.selector_layout);
        mSelector.getViewGroupSelector().setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        rememberTv = (TextView) findViewById(R.id.remember_pswd_tv);
        mMofidyLayout = findViewById(R.id.modify_layout);

        chnl_locked_layout = findViewById(R.id.chnl_locked_layout);
        mMofidyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPresenter().onPswdClick();
            }
        });
        chnl_locked_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same presenter entry as the modify row, but tagged with FromEntry_1.
                getPresenter().onPswdClick(FromEntry_1);
            }
        });
        TextView set_new_pwd = (TextView) findViewById(R.id.set_new_pwd);
        set_new_pwd.setText(StringConfig.sSetNewPwd);
        mRememberLayout = findViewById(R.id.remember_layout);
        mRememberLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acts on key-down only, so one press flips the setting once. Returning false
                // leaves the key unconsumed for the default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            getPresenter().rememberPswd();
                            return false;
                    }
                }
                return false;
            }
        });
        if (ThemeManager.mainTheme != null) {
            mMofidyLayout.setBackground(ResUtils.getDrawableList(ThemeManager.mainTheme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
            mRememberLayout.setBackground(ResUtils.getDrawableList(ThemeManager.mainTheme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
            chnl_locked_layout.setBackground(ResUtils.getDrawableList(ThemeManager.mainTheme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
        }
    }

    @Override
    public void showRemenber(boolean save_pass) {
        // Records the displayed value so onPause can compare it with originPwdState. The label
        // reads "是" when true and "否" otherwise.
        pwdState = save_pass;
        rememberTv.setText(save_pass ? "是" : "否");
    }
}
