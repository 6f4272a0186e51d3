/*
 * Shows a six-digit child-lock password entry with an on-screen number keyboard and, once every
 * digit is typed, sends the password to AccountAdminManager.verifyPwd. The "mode" argument decides
 * what a correct password does. Mode 0 goes on to setModeOff. Any other mode records the unlock
 * time when jl_verify.lock is 1, clears the lock for mode 1, refreshes restrictions when
 * single_reached is set, reports true and closes the page. A rejected password or a missing reply
 * clears the digits and changes the hint, and backing out in a nonzero mode reports false.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.ext.R;

/**
 * Child-lock verification: the 6-digit password is checked by the server and the result goes to
 * AccountAdminManager.onVerifyResult. Opened without a mode ("child_lock_vfy"), a right password
 * turns the child lock off (mode 0).
 */
public class AdminSettingsVerifyPwdFragment extends BaseFragment implements InputGroup.OnInputCompleteListener {
    static String TAG = AdminSettingsVerifyPwdFragment.class.getSimpleName();
    WeightGridLayout grid;
    NumberKeyboard numberKeyboard;
    private TextView title;
    private TextView hint1;
    private InputGroup pwd1;
    /**
     * Read once in initView and 0 when the argument is absent, which makes a correct password turn
     * the lock off instead of reporting a result.
     */
    private int mode;
    /**
     * When true, a correct password also calls getRestrict before the result is reported.
     */
    private boolean singleReached;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.admin_frag_settings_verify_pwd, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // A fragment opened without arguments gets an empty Bundle, so mode falls to 0 and both
        // flags to false.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mode = args.getInt("mode", 0);
        singleReached = args.getBoolean("single_reached");

        title = (TextView) view.findViewById(R.id.title);
        title.setText(getTitle());
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroller);
        scrollView.setFocusable(false);
        ThemeManager.mainTheme.setBackground(view, null);

        // The six ids are the digit boxes in order, and onInputComplete fires once all six are
        // filled.
        pwd1 = new InputGroup(view.findViewById(R.id.pwd_wrap1), new int[]{R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6});
        hint1 = (TextView) view.findViewById(R.id.hint1);
        // daily_reached only changes the hint text; it does not change what a correct password
        // does.
        hint1.setText(args.getBoolean("daily_reached") ? StringConfig.sChildLockPlayTimeoutHint : "请输入6位儿童锁密码");

        grid = (WeightGridLayout) view.findViewById(R.id.key_grid);
        // The keyboard types into pwd1. The only key handled here is forgot-password, which starts
        // AdminSettingsForgotPwdHintFragment as a new entry.
        numberKeyboard = new NumberKeyboard(grid, 1, new NumberKeyboard.OnKeyListener() {
            @Override
            public void onKey(int key) {
                if (key == NumberKeyboard.KEY_FORGET_PWD) {
                    startActivity(EntryRouter.getFragmentEntry(AdminSettingsForgotPwdHintFragment.class));
                }
            }
        }, pwd1);
        pwd1.updateIndex();
        pwd1.setOnInputCompleteListener(this);
    }

    protected String getTitle() {
        return "儿童锁验证";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus goes to the key grid on every resume so that remote keys reach the number
        // keyboard.
        grid.requestFocus();
    }

    @Override
    public boolean onBackPressed() {
        // Leaving without the password is a failed check; a lock-off request has no waiting action.
        if (mode != 0) {
            AccountAdminManager.get().onVerifyResult(false);
        }
        return false;
    }

    @Override
    public void onInputComplete(InputGroup group) {
        // The typed digits are read once here, and the callback reuses them for setModeOff.
        final String pwd = group.builder.toString();
        AccountAdminManager.get().verifyPwd(1, pwd, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse response) {
                // The reply can arrive after the fragment has left its activity, and in that case
                // nothing is touched.
                if (getActivity() == null) {
                    return;
                }
                if (response == null || !response.isSuccess()) {
                    pwd1.clear();
                    // A null response means no answer at all, which gets a different message from
                    // a rejected password.
                    hint1.setText(response != null ? "密码错误，请重新输入" : "服务异常");
                    return;
                }
                if (mode == 0) {
                    setModeOff(pwd);
                    return;
                }
                // The unlock time is what verifyChildLockPwd reads back under jl_verify.lock.
                if (BusinessConfig.getExtIntOption("jl_verify.lock", 0) == 1) {
                    SharedPreferencesManager.getInstance(StbApp.sApp).putValueLong("lastUnlockTime", System.currentTimeMillis());
                    SharedPreferencesManager.getInstance(StbApp.sApp).saveData();
                }
                // Only mode 1 clears the lock itself; other nonzero modes only report the result
                // to the waiting action.
                if (mode == 1) {
                    AccountAdminManager.get().setChildLocked(false);
                }
                if (singleReached) {
                    AccountAdminManager.get().getRestrict();
                }
                AccountAdminManager.get().onVerifyResult(true);
                getActivity().finish();
            }
        });
    }

    /**
     * Reached only in mode 0. The page closes whether or not the server turned the lock off, and a
     * failure only shows a three-second message.
     */
    private void setModeOff(String pwd) {
        AccountAdminManager.get().setMode(0, pwd, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse response) {
                if (response == null || !response.isSuccess()) {
                    Messager.show("关闭儿童锁失败", 3000);
                }
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }
}
