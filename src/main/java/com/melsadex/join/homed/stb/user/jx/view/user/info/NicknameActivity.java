/*
 * Edits a nickname in a text field and hands it back to the caller. onCreate sets up the focus
 * highlight and the confirm and cancel buttons, then passes whatever nickname or User the
 * launching Intent carries to the presenter. Confirm sends the trimmed text to the presenter. The
 * view offers showTips, doFinish and doResultFinish for the reply; doResultFinish puts the name
 * under EXTRA_NICKNAME with RESULT_OK, the key MyInfoActivity reads for REQUEST_CODE_NICKNAME. The
 * soft keyboard is requested shortly after each resume and hidden on pause.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.info.NicknameContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.info.NicknamePresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

@Presenter(NicknamePresenter.class)
public class NicknameActivity extends MVPBaseActivity<NicknameContract.View, NicknameContract.Presenter> implements NicknameContract.View {

    public static final String TAG = NicknameActivity.class.getSimpleName();

    /**
     * Serves both as an input key and as the result key; MyInfoActivity reads the edited name
     * under it.
     */
    public static final String EXTRA_NICKNAME = "extra_nickname";
    public static final String EXTRA_USER = "extra_user";

    private EditText mNicknameEdit;
    private TextView mConfirmTv;
    private TextView mCancelTv;
    private SelectorRelativeLayout mSelector;

    /**
     * The two plain launchers go through the hosted entry and expect no result, carrying either a
     * bare nickname or a User.
     */
    public static void startActivity(Activity context, String nickname) {
        Intent intent = EntryRouter.getHostedEntry(NicknameActivity.class);
        intent.putExtra(EXTRA_NICKNAME, nickname);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, User user) {
        Intent intent = EntryRouter.getHostedEntry(NicknameActivity.class);
        intent.putExtra(EXTRA_USER, user);
        context.startActivity(intent);
    }

    /**
     * Unlike the plain launchers, this one builds an explicit Intent to this class and sends only
     * the User, so the nickname extra arrives absent.
     */
    public static void startActivityForResult(Activity context, User user, int requestCode) {
        Intent intent = new Intent(context, NicknameActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_USER, user);
        intent.putExtras(bundle);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_nickname);
        initView();
        handleIntent();
    }

    private void initView() {
        mSelector = findViewById(R.id.selector_layout);
        mSelector.getViewGroupSelector().setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        // The highlight follows the currently focused view, but it is drawn around the buttons and
        // not around the edit box.
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public View getSelectorView(ViewGroup viewGroup) {
                return getCurrentFocus();
            }

            @Override
            public Drawable getSelector(View focusChild) {
                return focusChild.getId() == R.id.nickname_edit ? null : ThemeManager.mainTheme.getFocusDrawable("main");
            }
        });

        mNicknameEdit = findViewById(R.id.nickname_edit);

        mConfirmTv = findViewById(R.id.confirm_tv);
        mConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are trimmed before the presenter sees the name, so a
                // field holding only spaces arrives as an empty string.
                getPresenter().adjustNickname(mNicknameEdit.getText().toString().trim());
            }
        });
        mCancelTv =  findViewById(R.id.cancel_tv);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        if(null != theme){
            mCancelTv.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor,Color.parseColor("#26ffffff")));
            mConfirmTv.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor,Color.parseColor("#26ffffff")));
        }
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().onBack();
            }
        });
    }

    private void handleIntent() {
        Bundle bundle = getIntent().getExtras();
        // Both extras are read whenever any extras exist; the one the launcher did not supply
        // comes back null and is passed to the presenter as null.
        if(null != bundle){
            String nickname = getIntent().getStringExtra(EXTRA_NICKNAME);
            Log.d(TAG, "handleIntent " + (null == nickname ? "null " : nickname));
            getPresenter().setNickname(nickname);

            User user = (User) getIntent().getSerializableExtra(EXTRA_USER);
            getPresenter().setUser(user);
        }

    }

    @Override
    public void showNickname(String nickName) {
        mNicknameEdit.setText(nickName);
        // The length is read to put the cursor after the last character, so nickName must be
        // non-null here.
        mNicknameEdit.setSelection(nickName.length());
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String msg) {
        ToastHelper.showToast(getApplicationContext(), level, msg);
    }

    @Override
    public void doResultFinish(String nickName) {
        // The result Intent has no target; the caller reads the name from EXTRA_NICKNAME in its
        // onActivityResult.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_NICKNAME,nickName);
        setResult(RESULT_OK,intent);
        doFinish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard request is posted 100 ms later rather than made at once, giving the edit
        // box time to be laid out and focused after resume.
        mNicknameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(mNicknameEdit);
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which onPause does
        // through hideSoftKeyboard.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edit box's window token, so it hides the keyboard only while that view is
        // attached to a window.
        imm.hideSoftInputFromWindow(mNicknameEdit.getWindowToken(), 0);
    }

    @Override
    public void doFinish() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the cancel button.
        getPresenter().onBack();
    }
}
