/*
 * Shows the user's profile rows on a D-pad screen and routes every edit through a presenter.
 * onCreate builds and themes the views first, then hands the User from the launching Intent to the
 * presenter; the show methods are the view side of the contract that fills each row. Clicks are
 * forwarded to the presenter as bare view ids, and startActivity(int, User) is the callback that
 * maps such ids to the editor screen to open for a result. onActivityResult passes returned values
 * back to the presenter. Left and right keys on the gender and name-type rows toggle those values,
 * and back is handed to the presenter, with doFinishResult as the view's way to close.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.UserActivity;
import com.melsadex.join.homed.stb.user.jx.contract.user.info.MyInfoContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.info.MyInfoPresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stb.util.DialogUtils;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

@Presenter(MyInfoPresenter.class)
public class MyInfoActivity extends MVPBaseActivity<MyInfoContract.View, MyInfoContract.Presenter> implements
        MyInfoContract.View, View.OnClickListener, View.OnKeyListener {
    public static final String TAG = MyInfoActivity.class.getSimpleName();
    /**
     * Intent key for the User: startActivity attaches it, handleIntent reads it, and
     * doFinishResult returns the edited user under the same key.
     */
    public static final String EXTRA_USER = "extra_user";

    /**
     * Request codes for editors opened for a result; onActivityResult switches on them to pick
     * which returned extra to read, so each value must stay unique.
     */
    public static final int REQUEST_CODE_NICKNAME = 1;
    public static final int REQUEST_CODE_USER_ICON = 2;
    public static final int REQUEST_CODE_PHONE = 3;
    public static final int REQUEST_CODE_HEIGHT = 4;

    /**
     * The sex and show-name rows get only key listeners in initView, so they change through the
     * D-pad and never through a click.
     */
    private View nickNameLayout, iconLayout, phoneLayout, heightLayout, showNameLayout,sexLayout;
    private TextView nickNameTv, phoneTv, homeLinkTv, homeLinkDefTv, addressTv, showNameTv, sexTv, userHeightTv;
    private TextView titleTv;
    private ImageView iconIv;
    /**
     * Container that draws the focus highlight; its selector is cleared while the icon dialog is
     * open and restored when the dialog closes.
     */
    private SelectorRelativeLayout mSelectorLayout;
    /**
     * Captured in initView; when null, the rows keep their inflated backgrounds.
     */
    private ThemeManager.Theme theme;
    private AlertDialog dialog;
    /**
     * Opens this screen through the hosted entry route. It is started plainly, not for a result,
     * so the caller gets no onActivityResult from it.
     */
    public static void startActivity(Context context, User user) {
        Intent intent = EntryRouter.getHostedEntry(MyInfoActivity.class);
        intent.putExtra(EXTRA_USER, user);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_my_info);
        // Views must exist before handleIntent, because the presenter may push values into them as
        // soon as it receives the user.
        initView();
        handleIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        mSelectorLayout = findViewById(R.id.selector_layout);
        mSelectorLayout.getViewGroupSelector().setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        theme = ThemeManager.mainTheme;
        phoneTv = findViewById(R.id.user_info_phone_tv);
        nickNameTv = findViewById(R.id.user_info_nick_name_tv);
        sexTv = findViewById(R.id.user_info_sex_tv);
        homeLinkTv = findViewById(R.id.user_info_home_link_tv);
        homeLinkDefTv = findViewById(R.id.user_info_home_link_default_tv);
        addressTv = findViewById(R.id.user_info_address_tv);
        showNameTv = findViewById(R.id.user_info_show_name_tv);
        userHeightTv = findViewById(R.id.user_info_height_tv);
        titleTv = findViewById(R.id.my_info_tv);
        iconIv = findViewById(R.id.user_info_icon_iv);
        nickNameLayout = findViewById(R.id.user_info_nick_name_layout);
        iconLayout = findViewById(R.id.user_info_icon_layout);
        phoneLayout = findViewById(R.id.user_info_phone_layout);
        sexLayout = findViewById(R.id.user_info_sex_layout);
        showNameLayout = findViewById(R.id.user_info_show_name_layout);
        heightLayout = findViewById(R.id.user_info_height_layout);
        // A view set to GONE cannot take focus, so under this flag the show-name row's key
        // listener is never reached.
        if(BusinessConfig.sHomedVersionForLiaoNing){
            showNameLayout.setVisibility(View.GONE);
        }else {
            showNameLayout.setVisibility(View.VISIBLE);
        }
        // Editable rows get a translucent white idle colour, and the read-only address and
        // home-link rows a darker translucent one. Each is paired with theme.primaryFocusColor
        // through ResUtils.getDrawableList.
        if(null != theme){
            nickNameLayout.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
            iconLayout.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
            phoneLayout.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
            sexLayout.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
            showNameLayout.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
            heightLayout.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#1AFFFFFF")));
            RelativeLayout addressLayout = findViewById(R.id.user_info_address_layout);
            addressLayout.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#33000000")));
            RelativeLayout linkLayout = findViewById(R.id.user_info_home_link_layout);
            linkLayout.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#33000000")));
            RelativeLayout nameLayout = findViewById(R.id.user_info_show_name_layout);
            nameLayout.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor,Color.parseColor("#1AFFFFFF")));
        }
        // Only the nickname, icon, phone and height rows react to clicks. The icon row also takes
        // keys so that the right key can open the picker dialog.
        nickNameLayout.setOnClickListener(this);
        iconLayout.setOnClickListener(this);
        iconLayout.setOnKeyListener(this);
        phoneLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        sexLayout.setOnKeyListener(this);
        showNameLayout.setOnKeyListener(this);
        nickNameLayout.requestFocus();
    }

    /**
     * Extras are optional; when present, the User is handed to the presenter as is, even if the
     * cast yields null.
     */
    private void handleIntent() {
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            User user = (User) bundle.getSerializable(EXTRA_USER);
            Log.d(TAG, "handleIntent " + (null == user ? "null " : user.nick_name));
            getPresenter().setUserInfo(user);
        }
    }

    @Override
    public void showNickName(String nickName) {
        nickNameTv.setText(nickName);
    }

    @Override
    public void showUserIcon(String url) {
        SharedImageFetcher.getSharedFetcher(getApplicationContext()).loadImage(url, iconIv);
    }

    @Override
    public void showPhone(String phone) {
        phoneTv.setText(phone);
    }

    /**
     * A value of 1 picks the first label; 0 and every other code show the second.
     */
    @Override
    public void showSex(int i) {
        if(1 == i){
            sexTv.setText("男");
        }else {
            sexTv.setText("女");
        }
    }

    /**
     * isDefault 1 gives green status text and 0 red status text. Any other value, say 2, leaves
     * showText empty and color at 0, which in ARGB is fully transparent, so the tag shows nothing.
     */
    @Override
    public void showHomeLinked(String link, int isDefault) {
        homeLinkTv.setText(link);
        int color = 0;
        String showText="";
        if (1 == isDefault) {
            color = getResources().getColor(R.color.green_text);
            showText = "(正常)";
        }else if(0 == isDefault){
            showText = "(失效)";
            color = getResources().getColor(R.color.red_icon);
        }
        homeLinkDefTv.setText(showText);
        homeLinkDefTv.setTextColor(color);

    }

    @Override
    public void showAddress(String address) {
        addressTv.setText(address);
    }

    @Override
    public void showNameType(int type) {
        // Type 1 shows the first label; anything else shows the second.
        if (1 == type){
            showNameTv.setText("用户名");
        }else{
            showNameTv.setText("昵称");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the view id travels, so what a click means is settled in the presenter.
        int viewId = v.getId();
        getPresenter().onClick(viewId);
    }

    @Override
    public void startActivity(int id, User data) {

        if (id == R.id.user_info_nick_name_layout) {
            NicknameActivity.startActivityForResult(this, data, REQUEST_CODE_NICKNAME);
        } else if (id == R.id.user_info_icon_layout) {
            // With the flag off, the user chooses between two icon lists in a dialog. With it on,
            // the code sends the same 100 request as the dialog's left choice.
            if(!BusinessConfig.sEnableUserOpenPicList){
                showIconSelectDialog();
            }else {
                getPresenter().onClick(100);
            }
        } else if (id == R.id.user_info_phone_layout) {
            // Under the Liaoning flag the phone row opens nothing.
            if(!BusinessConfig.sHomedVersionForLiaoNing){
                PhoneActivity.startActivityForResult(this, data, REQUEST_CODE_PHONE);
            }
        } else if (id == R.id.user_info_height_layout) {

        } else if (id == R.id.user_info_sex_layout) {

        } else if (id == R.id.user_info_home_link_layout) {

        } else if (id == R.id.user_info_address_layout) {

        } else if (id == R.id.user_info_show_name_layout) {

        } else if (id == 100) {
            // system icon list
            UserIconActivity.startActivityForResult(this,String.valueOf(0), data, REQUEST_CODE_USER_ICON);
        }else if(id == 101){
            // home icon list
            UserIconActivity.startActivityForResult(this,String.valueOf(1), data, REQUEST_CODE_USER_ICON);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode);
        // Cancelled results are dropped here, before any extra is read from data.
        if (resultCode != RESULT_OK)
            return;
        Log.d(TAG, "onActivityResult " + "resultCode == ok");
        String str;
        // Nickname and icon changes go to the presenter and then ask StbApp to reload user data
        // and the user list. The height case updates only the presenter, and a phone result is
        // written straight to the row without the presenter.
        switch (requestCode) {
            case REQUEST_CODE_NICKNAME:
                str = data.getStringExtra(NicknameActivity.EXTRA_NICKNAME);
                Log.d(TAG, "onActivityResult " + str);
                getPresenter().updateNickname(str);
                StbApp.sApp.getUserData();
                StbApp.sApp.getUserList();
                break;
            case REQUEST_CODE_USER_ICON:
                // The icon editor's URL is read under this literal key rather than a shared
                // constant.
                String icon =  data.getStringExtra("extra_icon_url");
                Log.d(TAG, "onActivityResult " + "icon "+icon);
                getPresenter().updateIcon(icon);
                StbApp.sApp.getUserData();
                StbApp.sApp.getUserList();
                break;
            case REQUEST_CODE_HEIGHT:
                str = data.getStringExtra("extra_height");
                Log.d(TAG, "onActivityResult " + str);
                getPresenter().updateUserHeigh(str);
                break;
            case REQUEST_CODE_PHONE:
                showPhone(data.getStringExtra(PhoneActivity.EXTRA_PHONE));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish here; closing is left to the presenter's onBack.
        getPresenter().onBack();
    }

    @Override
    public void doFinishResult(boolean ok, User data) {
        if (ok) {
            Intent intent = new Intent(this, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_USER, data);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void showUser(User user) {
    }

    @Override
    public void showUserHeight(String height) {
        userHeightTv.setText(height);
    }


    /**
     * Shows the two-choice dialog: left sends 100 and right sends 101 to the presenter, matching
     * the two icon-list branches of startActivity. Focus is moved off the icon row only after the
     * dialog is shown, and onDismiss moves it back, so the row highlight is hidden while the
     * dialog is up.
     */
    private void showIconSelectDialog(){
        DialogUtils.showLeftAndRightDialog(this,
                getResources().getDrawable(R.drawable.user_selector_sys_icon), getResources().getDrawable(R.drawable.user_selector_home_icon),
                getString(R.string.user_icon_sys), getString(R.string.user_icon_home),
                BusinessConfig.sShowMyInfoLeftIconSelect,BusinessConfig.sShowMyInfoRightIconSelect,
                new DialogUtils.OnLeftOrRightClickLienter() {
                    @Override
                    public void onRightClick() {
                        getPresenter().onClick(101);
                    }

                    @Override
                    public void onLeftClick() {
                        getPresenter().onClick(100);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        iconLayoutFocus(true);
                    }
                });
        iconLayoutFocus(false);
    }

    /**
     * true restores the selector, makes the title unfocusable again and refocuses the icon row.
     * false clears the selector and parks focus on the title, which is made focusable only for
     * that.
     */
    private void iconLayoutFocus(boolean hasFocus){
        if(hasFocus){
            titleTv.setFocusable(false);
            mSelectorLayout.getViewGroupSelector().setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
            iconLayout.requestFocus();
        }else {
            titleTv.setFocusable(true);
            mSelectorLayout.getViewGroupSelector().setSelector(null);
            titleTv.requestFocus();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down is handled. Right on the icon row opens the dialog; right on any other row
        // falls through into the left case, so on the gender or name-type row either direction
        // toggles the value. Every path returns false, so the system still processes the key,
        // including focus movement.
        switch (event.getAction()){
            case KeyEvent.ACTION_DOWN:
                switch (keyCode){
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if(v.getId() == R.id.user_info_icon_layout){
                            showIconSelectDialog();
                            return false;
                        }
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        int viewId = v.getId();
                        if (viewId == R.id.user_info_sex_layout) {
                            getPresenter().switchGender();
                        } else if (viewId == R.id.user_info_show_name_layout) {
                            getPresenter().switchShowName();
                        }
                    break;
                }
                break;
        }
        return false;
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String msg) {
        ToastHelper.showToast(getApplicationContext(), level, msg);
    }
}
