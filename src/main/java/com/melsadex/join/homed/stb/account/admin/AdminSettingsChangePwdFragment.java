/*
 * Lets the user change the child-lock password by entering an original, a new and a confirmation
 * password, each in its own six-digit InputGroup typed through an on-screen NumberKeyboard. The
 * keyboard is handed all three groups and reports each key back here. Only the confirmation group
 * is registered for completion. When it completes, the new and confirmation entries are compared.
 * A match sends both passwords to AccountAdminManager, and a success result closes the activity.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.ext.R;

public class AdminSettingsChangePwdFragment extends BaseFragment implements InputGroup.OnInputCompleteListener {
    static String TAG = AdminSettingsChangePwdFragment.class.getSimpleName();

    private TextView title, hint1, hint2;
    private InputGroup pwd0, pwd1, pwd2;
    NumberKeyboard numberKeyboard;
    ScrollView scrollView;
    WeightGridLayout grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.admin_frag_settings_change_pwd, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        title = view.findViewById(R.id.title);
        title.setText("修改密码");
        scrollView = view.findViewById(R.id.scroller);
        // Keeps the scroller out of the focus chain so that focus can sit on the key grid, which
        // onResume focuses.
        scrollView.setFocusable(false);
        ThemeManager.mainTheme.setBackground(view, null);

        View wrap = view.findViewById(R.id.pwd_wrap1);
        // All three groups use the same six digit ids, each looked up inside its own wrapper view,
        // so the ids only have to be unique per wrapper.
        pwd1 = new InputGroup(wrap, new int[]{R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6});
        TextView lable = wrap.findViewById(R.id.line_label);
        lable.setText("新密码");
        wrap = view.findViewById(R.id.pwd_wrap2);
        pwd2 = new InputGroup(wrap, new int[]{R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6});
        lable = wrap.findViewById(R.id.line_label);
        lable.setText("确认密码");
        wrap = view.findViewById(R.id.pwd_wrap0);
        pwd0 = new InputGroup(wrap, new int[]{R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6});
        lable = wrap.findViewById(R.id.line_label);
        lable.setText("原始密码");

        hint1 = view.findViewById(R.id.hint1);
        hint1.setText("请输入6位数字作为新的童锁密码");
        hint2 = view.findViewById(R.id.hint2);

        grid = view.findViewById(R.id.key_grid);

        // Key 1002 closes the whole activity. Any other key clears the mismatch hint and scrolls:
        // down by 80dp while pwd2.index is not -1, otherwise back to the top, so the confirmation
        // row stays in view while it is being filled.
        numberKeyboard = new NumberKeyboard(grid, new NumberKeyboard.OnKeyListener() {
            @Override
            public void onKey(int key) {
                if (key == 1002) {
                    getActivity().finish();
                } else {
                    hint2.setText("");
                    scrollView.scrollTo( 0, (pwd2.index != -1 ? SysUtils.dp2px(80): 0));
                }
            }
        }, pwd0, pwd1, pwd2);

        pwd0.updateIndex();
        // Only the confirmation group reports completion, so the comparison below runs only after
        // the user finishes the last field.
        pwd2.setOnInputCompleteListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus goes back to the keyboard grid on every resume, so key presses reach
        // NumberKeyboard after returning from another screen.
        grid.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onInputComplete(InputGroup group) {
        if (group == pwd2) {
            String pwd0text = pwd0.builder.toString();
            String pwd1text = pwd1.builder.toString();
            String pwd2text = pwd2.builder.toString();
            // On a mismatch only the confirmation entry is cleared; the original and new passwords
            // stay as typed.
            if (!pwd1text.equals(pwd2text)) {
                pwd2.clear();
                // The hint is posted to run on a later pass of the UI thread rather than being set
                // inside this completion callback.
                hint2.post(new Runnable() {
                    @Override
                    public void run() {
                        hint2.setText("两次输入不一致，请重新输入");
                    }
                });
            } else {
                // The new password is passed before the original one; the null argument and the
                // mode 1 are passed through unchanged to the manager.
                AccountAdminManager.get().pwd(1, pwd1text, pwd0text, null,
                        new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                            @Override
                            public void onResponse(boolean ok, BaseResponse result) {
                                // A null result and a non-success result are treated alike: a
                                // failure message is shown and the screen stays open.
                                if (result != null && result.isSuccess()) {
                                    Messager.show("密码修改成功", 3000);
                                    // The extra option must be exactly 1. The entry is started
                                    // from the application object, which is not an Activity, so
                                    // FLAG_ACTIVITY_NEW_TASK is required.
                                    if (BusinessConfig.getExtIntOption("set.security.question", 0) == 1) {
                                        Intent intent = EntryRouter.getHostedEntry("set_security_question");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        StbApp.sApp.startActivity(intent);
                                    }
                                    // The reply can arrive after the fragment has been detached,
                                    // when getActivity() returns null.
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                } else {
                                    Messager.show("密码修改失败", 3000);
                                }
                            }
                        });
            }
        }
    }
}
