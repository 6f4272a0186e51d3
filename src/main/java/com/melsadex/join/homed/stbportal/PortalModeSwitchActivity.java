/*
 * Shows one themed button per household member in a single centred row, and the current account's
 * button carries a check mark. Each button holds its User as a view tag, so onClick knows which
 * member was chosen. A click asks AccountAdminManager to verify the child-lock password. Only on a
 * positive result does it switch StbApp to that member's user name, show the switching message for
 * 2000 ms and finish.
 */
package com.melsadex.join.homed.stbportal;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.topway.homed.live.Messager;

/**
 * The portal mode switch of a super user: the members (modes) of the household in a row; choosing
 * one switches to it once the child-lock password is verified.
 */
public class PortalModeSwitchActivity extends ClientActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(theme.primaryBgColor);
        // Without a home or a user list the activity shows an empty, coloured row.
        if (StbApp.sHome != null && StbApp.sHome.user_list != null) {
            for (User user : StbApp.sHome.user_list) {
                View button = ThemeWidgetBuilder.buildButton(this, theme, theme.textDp28);
                ThemeManager.ButtonItem item = new ThemeManager.ButtonItem();
                // The current member is the one whose user_id equals HomedDataManager.getUserId().
                item.text = user.user_id == HomedDataManager.getUserId() ? "\u2713 " + user.nick_name : user.nick_name;
                ThemeWidgetBuilder.setButtonText(button, item);
                ThemeWidgetBuilder.setBgStyle(button, theme, null, theme.posterCornerRaiusDp);
                // The tag carries the User to onClick, which casts it back.
                button.setTag(user);
                button.setOnClickListener(this);
                // Each button is 200 by 80 dp, converted to pixels by StbApp.dp2px.
                row.addView(button, new LinearLayout.LayoutParams(StbApp.dp2px(200), StbApp.dp2px(80)));
            }
        }
        setContentView(row);
    }

    @Override
    public void onClick(View v) {
        final User user = (User) v.getTag();
        AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
            @Override
            public void onVerifyResult(boolean ok) {
                // A failed verification does nothing, so the row stays open for another choice.
                if (ok) {
                    StbApp.sApp.switchUser(user.user_name, null);
                    Messager.show(StringConfig.sSwitchingUserData, 2000);
                    finish();
                }
            }
        });
    }
}
