/*
 * A password-change form with three masked fields: old, new and confirm. Every text change in a
 * field is forwarded to the presenter, which answers through showTipsOldPswd, showTipsNewPswd and
 * showTipsConfirm with an ok flag and a message. The confirm button asks the presenter to modify
 * the password, and cancel simply closes the screen. The optional "from" intent extra is kept in a
 * field and offered back to the presenter through getFromEntry.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.pswd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.pswd.ModifyConstract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.pswd.ModifyPresenter;
import com.melsadex.join.homed.stb.user.jx.utils.AsteriskPasswordTransformationMethod;
import com.melsadex.join.homed.stb.user.jx.utils.TextWatcherAdapter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

@Presenter(ModifyPresenter.class)
public class ModifyActivity extends MVPBaseActivity<ModifyConstract.View, ModifyConstract.Presenter>
        implements ModifyConstract.View, View.OnClickListener {
    /**
     * Entry tag read from the "from" extra; stays null when the activity is started through the
     * one-argument startActivity.
     */
    public String from;
    private EditText mOldPswdEdit, mNewPswdEdit, mConfirmEdit;
    private ImageView mOldPswdIv, mNewPswdIv, mConfirmIv;
    private TextView mOldTipsTv, mNewTipsTv, mConfirmTipsTv, mPswdInputTipsTv;

    private TextView mConfirmTv, mCancelTv;

    private SelectorRelativeLayout mSelector;

    public static final void startActivity(Context context) {
        Intent intent = EntryRouter.getHostedEntry(ModifyActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same launch as above, plus a "from" extra that getFromEntry later returns when it is
     * non-empty.
     */
    public static final void startActivity(Context context, String from) {
        Intent intent = EntryRouter.getHostedEntry(ModifyActivity.class);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_modify_pswd);
        initView();
        handleIntent();
    }

    private void handleIntent() {
        // getStringExtra yields null when the extra is absent, so from is null for the plain
        // launch.
        from = getIntent().getStringExtra("from");
        LogHelper.i("ModifyActivity from :" + from);
    }

    private void initView() {
        mSelector = (SelectorRelativeLayout) findViewById(R.id.selector_layout);
        // The focus frame drawn by the selector layout is the theme's "main" focus drawable.
        mSelector.getViewGroupSelector().setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        // The selector follows whichever view currently has focus. Only the confirm and cancel
        // buttons get a drawable; for any other focused view getSelector returns null.
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public View getSelectorView(ViewGroup parent) {
                return getCurrentFocus();
            }

            @Override
            public Drawable getSelector(View view) {
                int id = view.getId();
                if (id == R.id.confirm_tv || id == R.id.cancel_tv)
                    return ThemeManager.mainTheme.getFocusDrawable("main");
                else
                    return null;
            }
        });

        mOldPswdEdit = (EditText) findViewById(R.id.old_pswd_edit);
        mNewPswdEdit = (EditText) findViewById(R.id.new_pswd_edit);
        mConfirmEdit = (EditText) findViewById(R.id.confirm_pswd_edit);

        // Each field gets its own transformation instance, so the typed text is displayed masked
        // rather than in clear.
        mOldPswdEdit.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        mNewPswdEdit.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        mConfirmEdit.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        // onTextChanged fires on every edit and sends the whole current text. Typing "ab" sends
        // "a" and then "ab" to the presenter.
        mOldPswdEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                getPresenter().onOldPswdChange(charSequence.toString());
            }
        });

        // The password format hint is shown only while the new-password field holds focus and is
        // removed again when focus leaves it.
        mNewPswdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    mPswdInputTipsTv.setVisibility(View.VISIBLE);
                }else{
                    mPswdInputTipsTv.setVisibility(View.GONE);
                }
            }
        });

        // Same per-keystroke forwarding as the old-password field, feeding the presenter's
        // new-password check.
        mNewPswdEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                getPresenter().onNewPswdChange(charSequence.toString());
            }
        });

        // The confirm field's text also goes to the presenter on every change, so it can compare
        // it against the new password.
        mConfirmEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                getPresenter().onConfirmPswdChange(charSequence.toString());
            }
        });

        mOldPswdIv = (ImageView) findViewById(R.id.old_pswd_tips_iv);
        mNewPswdIv = (ImageView) findViewById(R.id.new_pswd_tips_iv);
        mConfirmIv = (ImageView) findViewById(R.id.confirm_pswd_tips_iv);

        mOldTipsTv = (TextView) findViewById(R.id.old_pswd_tips_tv);
        mNewTipsTv = (TextView) findViewById(R.id.new_pswd_tips_tv);
        mConfirmTipsTv = (TextView) findViewById(R.id.confirm_pswd_tips_tv);
        mPswdInputTipsTv = (TextView) findViewById(R.id.pswd_input_tips_tv);
        // The hint text comes from StringConfig.sPswFormatHint rather than a layout string.
        mPswdInputTipsTv.setText(StringConfig.sPswFormatHint);
        mConfirmTv = (TextView) findViewById(R.id.confirm_tv);
        mCancelTv = (TextView) findViewById(R.id.cancel_tv);

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        if (theme != null) {
            // Both buttons get drawable lists built from the theme's primary focus color and a
            // fixed second color. Without a theme they keep their XML backgrounds.
            mCancelTv.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
            mConfirmTv.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
        }
        // One listener serves both buttons and is dispatched by view id in onClick.
        mConfirmTv.setOnClickListener(this);
        mCancelTv.setOnClickListener(this);
    }

    @Override
    public void showTipsOldPswd(boolean ok, String tips) {
        // The icon is made visible on the first call and is never hidden again. ok picks the tick
        // icon, otherwise the small warning icon.
        mOldPswdIv.setVisibility(View.VISIBLE);
        mOldPswdIv.setImageResource(ok ? R.drawable.user_icon_tips_ok : R.drawable.user_icon_tips_warning_small);
        mOldTipsTv.setText(tips);
    }

    @Override
    public void showTipsNewPswd(boolean ok, String tips) {
        // Same pattern as the old-password tips, applied to the new-password row.
        mNewPswdIv.setVisibility(View.VISIBLE);
        mNewPswdIv.setImageResource(ok ? R.drawable.user_icon_tips_ok : R.drawable.user_icon_tips_warning_small);
        mNewTipsTv.setText(tips);
    }

    @Override
    public void showTipsConfirm(boolean ok, String tips) {
        // Same pattern again for the confirm row.
        mConfirmIv.setVisibility(View.VISIBLE);
        mConfirmIv.setImageResource(ok ? R.drawable.user_icon_tips_ok : R.drawable.user_icon_tips_warning_small);
        mConfirmTipsTv.setText(tips);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.confirm_tv) {
            getPresenter().modifyPswd();
        } else if (id == R.id.cancel_tv) {
            // Cancel only closes the screen; nothing is sent to the presenter.
            finish();
        }
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String msg) {
        ToastHelper.showToast(getApplicationContext(), level, msg);
    }

    /**
     * Both null and "" come out as null, so callers see either a non-empty tag or null.
     */
    @Override
    public String getFromEntry() {
        if (!TextUtils.isEmpty(from)) {
            return from;
        } else
            return null;
    }
}
