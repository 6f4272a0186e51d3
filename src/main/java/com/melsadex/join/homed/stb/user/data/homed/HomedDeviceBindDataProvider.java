/*
 * Lists the home's user accounts and lets each one be bound to or unbound from a Bluetooth remote.
 * Rows come from StbApp.sHome.user_list. Bind state is looked up through BTRemoteUtils by user
 * name. bindOrUnbind toggles that state, and after binding a known remote it can switch the active
 * user and return to the home screen.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.devices.BTRemoteUtils;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_15;
import com.melsadex.join.topway.homed.live.Messager;

public class HomedDeviceBindDataProvider extends CommonDataProvider_15 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        currentContentList.clear();

        // A null or empty user list leaves the page with no rows, but the refresh below still
        // runs.
        if (StbApp.sHome.user_list != null && StbApp.sHome.user_list.size() > 0)
            for (User item : StbApp.sHome.user_list) {
                currentContentList.add(new ContentItem_15(item));
            }

        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }


    @Override
    public void getCurrentMenuList() {
        super.getCurrentMenuList();
    }

    private void gotoHome() {
        CommonActivity.StartHome(mActivity);
    }

    @Override
    public boolean isBinded(ContentItem_15 item) {
        // A user counts as bound when BTRemoteUtils finds a binding under that user name. A row
        // without a name is always shown as unbound.
        if (item.user_name != null) {
            return BTRemoteUtils.getByUserName(item.user_name) != null ? true : false;
        }
        return false;
    }

    @Override
    public void bindOrUnbind(ContentItem_15 item, Activity activity) {
        Log.d(TAG,"111111");
        // Rows without a user name are ignored, so nothing is bound or removed for them.
        if (!TextUtils.isEmpty(item.user_name)) {
            // The call works as a toggle: a bound user is unbound, and an unbound user is bound to
            // the most recently seen remote.
            if (isBinded(item)) {
                BTRemoteUtils.removeBindingByUserName(item.user_name);
            } else {
                Log.d(TAG,"222222");
                BTRemoteUtils.addBinding(item.user_name, BTRemoteUtils.getLastRemoteId());
                Log.d(TAG,"33333");
                // The user switch and the jump home happen only when a last remote id exists.
                if (BTRemoteUtils.getLastRemoteId() != null) {
                    Log.d(TAG,"44444444");
                    // The active account is switched only when the bound user's id differs from
                    // the current home id. Otherwise the code goes straight home.
                    if (HomedDataManager.getHomeId() != item.user_id) {
                        Log.d(TAG,"5555555");
                        StbApp.sApp.switchUser(item.user_name, null);
                        Messager.show(StringConfig.sSwitchingUserData, 5000);
                    }
                    gotoHome();
                }
            }
        }
    }
}
