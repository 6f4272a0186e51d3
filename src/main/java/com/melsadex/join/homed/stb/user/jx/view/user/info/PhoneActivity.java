/*
 * Screen for changing the phone number, driven by its presenter. onCreate passes the user and the
 * user's current number from the intent to the presenter. The code picture and the two buttons
 * send clicks back to the presenter. The presenter in turn calls the show methods to swap between
 * the picture-code and SMS layouts and to show codes and tips. It ends the screen with or without
 * a new number.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.info;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.info.UserPhoneContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.info.PhonePresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

/**
 * Changing the phone number of the account: the picture code, then the SMS code, then the new number; the presenter
 * leads the steps and hands the new number back.
 */
@Presenter(PhonePresenter.class)
public class PhoneActivity extends MVPBaseActivity<UserPhoneContract.View, UserPhoneContract.Presenter>
        implements UserPhoneContract.View, View.OnClickListener {
    /**
     * Key of the User passed in, which is read back as a Serializable.
     */
    public static final String EXTRA_USER = "extra_user";
    /**
     * Key under which the new number goes back to the caller.
     */
    public static final String EXTRA_PHONE = "extra_phone";

    private EditText mPhoneEdit;
    private EditText mCodeEdit;
    private ImageView mCodeIv;
    private TextView mLeftTipsTv;
    private TextView mTipsTv;
    private View mPicLayout;
    private View mMsgLayout;

    /**
     * The caller gets the outcome in onActivityResult under requestCode; EXTRA_PHONE is set only
     * together with RESULT_OK.
     */
    public static void startActivityForResult(Activity context, User user, int requestCode) {
        Intent intent = new Intent(context, PhoneActivity.class);
        intent.putExtra(EXTRA_USER, user);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_phone);
        mPhoneEdit = (EditText) findViewById(R.id.user_phone_edit);
        mCodeEdit = (EditText) findViewById(R.id.user_pic_code_edit);
        mCodeIv = (ImageView) findViewById(R.id.img_code);
        mLeftTipsTv = (TextView) findViewById(R.id.user_phone_left_tips_tv);
        mTipsTv = (TextView) findViewById(R.id.user_phone_tips_tv);
        mPicLayout = findViewById(R.id.user_phone_pic_code_layout);
        mMsgLayout = findViewById(R.id.user_phone_msg_layout);
        mCodeIv.setOnClickListener(this);
        findViewById(R.id.confirm_tv).setOnClickListener(this);
        findViewById(R.id.cancel_tv).setOnClickListener(this);
        // the code picture and the buttons show the focus as the nickname page's buttons do
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        // Without a main theme, the views keep the backgrounds from the layout.
        if (null != theme) {
            for (int id : new int[]{R.id.img_code, R.id.confirm_tv, R.id.cancel_tv}) {
                findViewById(id).setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#26ffffff")));
            }
        }
        // Null when the screen was started without EXTRA_USER; the presenter then gets a null user
        // and a null number.
        User user = (User) getIntent().getSerializableExtra(EXTRA_USER);
        getPresenter().setUser(user);
        getPresenter().setUserPhone(user != null ? user.telephone : null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_code) {
            getPresenter().switchPictureCode();
        } else if (id == R.id.confirm_tv) {
            // The code field is passed first, then the phone field; both are sent as typed,
            // possibly empty.
            getPresenter().confirm(mCodeEdit.getText().toString(), mPhoneEdit.getText().toString());
        } else if (id == R.id.cancel_tv) {
            // Cancel ends the screen without setting a result, so the caller sees RESULT_CANCELED.
            onFinish();
        }
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String message) {
        ToastHelper.showToast(getApplicationContext(), level, message);
    }

    @Override
    public void showMsgLayout() {
        mPicLayout.setVisibility(View.GONE);
        mMsgLayout.setVisibility(View.VISIBLE);
        // The code field is cleared on each switch so that a code typed at one step is not carried
        // into the next.
        mCodeEdit.setText("");
    }

    @Override
    public void showPicLayout() {
        mPicLayout.setVisibility(View.VISIBLE);
        mMsgLayout.setVisibility(View.GONE);
        mCodeEdit.setText("");
    }

    @Override
    public void showLeftTips(String tips) {
        mLeftTipsTv.setText(tips);
    }

    @Override
    public void showPictrueCode(Bitmap code) {
        mCodeIv.setImageBitmap(code);
    }

    @Override
    public void showActionTips(String action) {
        mTipsTv.setText(action);
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void onFinishResult(String phone) {
        // RESULT_OK with the new number; this is the only place in the screen that sets a result.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PHONE, phone));
        finish();
    }
}
