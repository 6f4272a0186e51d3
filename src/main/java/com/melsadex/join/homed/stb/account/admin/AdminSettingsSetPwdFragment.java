/*
 * Collects a new six-digit child-lock password twice through an on-screen NumberKeyboard that
 * feeds two InputGroup fields. It then saves the password and switches the account to mode 2. Only
 * completion of the second field triggers work: a mismatch clears that field and shows a hint, and
 * a match sends pwd(1, p1, …). After a successful save, setMode follows, and the activity finishes
 * whether or not the mode change succeeded.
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
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.ext.R;

public class AdminSettingsSetPwdFragment extends BaseFragment implements InputGroup.OnInputCompleteListener {
    static String TAG = AdminSettingsSetPwdFragment.class.getSimpleName();
    WeightGridLayout grid;
    NumberKeyboard numberKeyboard;
    private TextView title;
    private InputGroup pwd1;
    private InputGroup pwd2;
    private TextView hint1;
    private TextView hint2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.admin_frag_settings_set_pwd, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        title = (TextView) view.findViewById(R.id.title);
        title.setText("儿童锁设置");

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroller);
        // The scroll view is made unfocusable so that focus stays on the key grid and does not
        // land on the scroller.
        scrollView.setFocusable(false);

        ThemeManager.mainTheme.setBackground(view, null);

        View wrap = view.findViewById(R.id.pwd_wrap1);
        // Both groups use the same six digit ids, but each lookup is scoped to its own wrap, so
        // each field holds six separate digit views.
        pwd1 = new InputGroup(wrap, new int[]{R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6});
        ((TextView)wrap.findViewById(R.id.line_label)).setText("创建密码");

        wrap = view.findViewById(R.id.pwd_wrap2);
        pwd2 = new InputGroup(wrap, new int[]{R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6});
        ((TextView)wrap.findViewById(R.id.line_label)).setText("确认密码");


        hint1 = (TextView) view.findViewById(R.id.hint1);
        hint1.setText("请输入6位数字作为新的童锁密码");
        hint2 = (TextView) view.findViewById(R.id.hint2);

        grid = (WeightGridLayout) view.findViewById(R.id.key_grid);
        numberKeyboard = new NumberKeyboard(grid, new NumberKeyboard.OnKeyListener() {
            @Override
            public void onKey(int keyCode) {
                // KEY_BACK leaves the screen; any other key clears the mismatch hint
                if (keyCode == NumberKeyboard.KEY_BACK) {
                    getActivity().finish();
                } else {
                    hint2.setText("");
                }
            }
        }, pwd1, pwd2);
        pwd1.updateIndex();
        // Only pwd2 reports completion to this fragment; finishing pwd1 does not call
        // onInputComplete here.
        pwd2.setOnInputCompleteListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key grid takes focus on every resume, so remote-control keys reach the keyboard when
        // returning to this screen.
        grid.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onInputComplete(InputGroup inputGroup) {
        if (inputGroup == pwd2) {
            // The two entries are compared by content, so, for example, 123456 against 123465 is a
            // mismatch.
            final String p1 = pwd1.builder.toString();
            final String p2 = pwd2.builder.toString();
            if (!p1.equals(p2)) {// 两次输入不一致
                // Only the second field is cleared; the first keeps its digits, so only the
                // confirmation has to be typed again.
                pwd2.clear();
                // The hint is set through post, so it is applied on a later pass of the view's
                // message queue rather than inside this callback.
                hint2.post(new Runnable() {
                    @Override
                    public void run() {
                        hint2.setText("两次输入不一致，请重新输入");
                    }
                });
                return;
            }
            // Reached only when both entries match. The arguments 1, null and null are passed as
            // they stand.
            AccountAdminManager.get().pwd(1, p1, null, null, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                @Override
                public void onResponse(boolean success, BaseResponse response) {
                    if (response != null && response.isSuccess()) {
                        Messager.show("密码设置成功", 3000);
                        setMode();
                    } else {
                        Messager.show("密码设置失败", 3000);
                    }
                }
            });
        }
    }

    /**
     * Runs only after the password has been saved. A failure only shows a message, and the
     * activity is finished either way. The finish is guarded by getActivity() because the fragment
     * may no longer be attached when the response arrives.
     */
    private void setMode() {
        AccountAdminManager.get().setMode(2, null, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse response) {
                if (response == null || !response.isSuccess()) {
                    Messager.show("启用儿童模式失败", 3000);
                }
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }
}
