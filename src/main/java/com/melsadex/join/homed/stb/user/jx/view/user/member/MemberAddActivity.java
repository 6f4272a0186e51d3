/*
 * Form that creates a new member account from a typed username. Each edit clears the tip and
 * re-posts a delayed verify message, so presenter.verifyUsername runs only once typing pauses, and
 * the presenter answers through showCreateTips. Confirm passes the text to presenter.add. Success
 * shows a dialog whose dismissal opens MemberActivity for the new user id, finishes this screen
 * and reloads the user list; failure shows a toast. The soft keyboard is forced up on resume and
 * hidden on pause.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.member;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.member.MemberAddContract;
import com.melsadex.join.homed.stb.user.jx.presenter.member.MemberAddPresenter;
import com.melsadex.join.homed.stb.user.jx.utils.TextWatcherAdapter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stb.user.jx.utils.WeakRefrenceHandler;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.ui.user.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Presenter(MemberAddPresenter.class)
public class MemberAddActivity extends MVPBaseActivity<MemberAddContract.View, MemberAddContract.Presenter> implements MemberAddContract.View, View.OnClickListener {

    private ImageView mUsernameTipsIv;
    private EditText mUsernameEdit;
    private TextView mUsernameTipsTv;
    private TextView mConfirmTv;
    private TextView mCancelTv;

    private SelectorRelativeLayout mSelector;

    /**
     * Message id for the debounced username check.
     */
    private static final int MSG_VERIFY_USERNAME = 0X01;

    /**
     * Debounce delay in milliseconds between the last edit and the verify call.
     */
    private static final int MSG_DELAY = 700;

    /**
     * Reads the edit text when the message fires rather than when it was posted, so the latest
     * text is the one verified.
     */
    private WeakRefrenceHandler mHandler = new WeakRefrenceHandler(this) {
        @Override
        public void handleMessages(Message msg) {
            switch (msg.what) {
                case MSG_VERIFY_USERNAME:
                    getPresenter().verifyUsername(mUsernameEdit.getText().toString());
                    break;
            }
        }
    };


    public final static void startActivity(Context context) {
        final Intent intent = EntryRouter.getHostedEntry(MemberAddActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_member_add);
        initView();
    }

    private void initView() {
        mSelector = (SelectorRelativeLayout) findViewById(R.id.selector_layout);
        mSelector.getViewGroupSelector().setSelector(getResources().getDrawable(R.drawable.qjp_f1));
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {

            @Override
            public View getSelectorView(ViewGroup host) {
                return getCurrentFocus();
            }

            @Override
            public Drawable getSelector(View focus) {
                int viewId = focus.getId();
                if(viewId == R.id.confirm_tv || viewId == R.id.cancel_tv) {
                    return getResources().getDrawable(R.drawable.qjp_f1);
                }
                return null;
            }
        });

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        // The callbacks use views assigned later in initView; they only run on later edits, by
        // which time those fields are set.
        mUsernameEdit.addTextChangedListener(new TextWatcherAdapter() {
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
                mUsernameTipsIv.setVisibility(View.GONE);
                mUsernameTipsTv.setText("");
                // Removing the pending message before re-posting makes this a debounce. For
                // example, typing a, b, c 200 ms apart leaves a single verify call 700 ms after c.
                mHandler.removeMessages(MSG_VERIFY_USERNAME);
                mHandler.sendEmptyMessageDelayed(MSG_VERIFY_USERNAME, MSG_DELAY);
            }

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                LogHelper.i("MemberAddActivity afterTextChanged s :" + s);
                selectionStart = mUsernameEdit.getSelectionStart();
                selectionEnd = mUsernameEdit.getSelectionEnd();
                try {
                    // When any character in the checked range is present, the code shows a toast
                    // and deletes the one character just before the caret. That deletion re-enters
                    // this watcher, so the check repeats on the shorter text. With the caret at 0
                    // the start index would be -1; the resulting exception is caught and ignored.
                    if(isContainChinese(s.toString())) {
                        Toast.makeText(MemberAddActivity.this, "用户名称不支持中文！", Toast.LENGTH_LONG).show();
                        s.delete(selectionStart - 1, selectionEnd);
                    }
                } catch (Exception e) {

                }

            }

        });
        mUsernameTipsIv = (ImageView) findViewById(R.id.username_tips_iv);
        mUsernameTipsTv = (TextView) findViewById(R.id.username_tips_tv);
        mConfirmTv = (TextView) findViewById(R.id.confirm_tv);
        mCancelTv = (TextView) findViewById(R.id.cancel_tv);
        mConfirmTv.setOnClickListener(this);
        mCancelTv.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard request is posted to run 100 ms after resume rather than immediately.
        mUsernameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(mUsernameEdit);
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    void showSoftKeyboard(View v){
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which is why onPause
        // hides it.
        im.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    void hideSoftKeyboard(){
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mUsernameEdit.getWindowToken(), 0);
    }

    /**
     * Returns true at the first code point from U+4E00 to U+9FA5 found anywhere in the string; an
     * empty string returns false. The pattern is compiled on every call.
     */
    public static boolean isContainChinese(String str) {
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    @Override
    public void showCreateTips(boolean ok, String tips) {
        // Makes the tip icon visible again after onTextChanged hid it, choosing the ok or warning
        // drawable from the flag.
        mUsernameTipsIv.setVisibility(View.VISIBLE);
        mUsernameTipsIv.setImageResource(ok ? R.drawable.user_icon_tips_ok : R.drawable.user_icon_tips_warning_small);
        mUsernameTipsTv.setText(tips);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.confirm_tv) {
            // The raw edit text goes to the presenter untrimmed; any validation is left to it.
            getPresenter().add(mUsernameEdit.getText().toString());
        } else if(viewId == R.id.cancel_tv) {
            finish();
        }
    }

    @Override
    public void onRegisterSuccess(final String tips, final String pswd, final String userId) {
        DialogUtils.showMessageDialog(this, tips, pswd, true, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On dismissal the member screen for the new user id is started before this screen
                // finishes, and then the app-wide user list is reloaded.
                MemberActivity.startActivity(MemberAddActivity.this, userId);
                MemberAddActivity.this.finish();
                StbApp.sApp.getUserList();
            }
        });
    }

    @Override
    public void onRegisterFailed(ToastHelper.ToastLevel level, String tips) {
        ToastHelper.showToast(getApplicationContext(), level, tips);
    }
}
