/*
 * Fills the user centre's main page: the menu from StbApp's mOpApp, the user's info from the
 * cached signed-in user or from the account service, and the balance. The last user shown is kept
 * in mUser, which onItemClick hands to openMenu and which isBindBank checks. openMenu is static
 * and needs only a context, a menu type, a name and an optional user. Most types map to a fixed
 * activity, and the rest go to CommonActivity.
 */
package com.melsadex.join.homed.stb.user.jx.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.RespAccountBalance;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.UserContract;
import com.melsadex.join.homed.stb.user.jx.view.activity.UserAttributesActivity;
import com.melsadex.join.homed.stb.user.jx.view.activity.UserProfileActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.info.MyInfoActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.member.MembershipActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.multidevice.MultiDeviceActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.order.OrderActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.portal.PortalActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.pswd.PswdActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.setmeal.SetMealActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.style.StyleActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.summary.SummaryActivity;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stbportal.ColumnManagementActivity;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's page of the user centre: the user's info, balance and menu; a menu entry opens its screen.
 */
public class UserPresenter extends BasePresenter<UserContract.View> implements UserContract.Presenter {
    /**
     * Null until a user has been shown, and set only by showUser.
     */
    protected User mUser;

    @Override
    public void updateUserInfo(boolean dependNet) {
        // The menu is shown first on every call, whether or not a user is found.
        showMenu();
        // When dependNet is false and a cached current user exists, the page is filled without a
        // request; otherwise the account service is asked.
        if (!dependNet && StbApp.currentUser != null) {
            showUser(StbApp.currentUser);
            return;
        }
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_GET_INFO);
        helper.callServiceAsync(getContext(), HomedDataManager.getRequestParams(), User.class, new ServiceHelper.ResponseHandlerT<User>() {
            @Override
            public void onResponse(boolean success, User result) {
                // On failure nothing is shown, so any earlier user info stays on the page.
                if (success && result != null && result.isSuccess()) {
                    showUser(result);
                }
            }
        });
    }

    /**
     * The menu of this page.
     */
    protected void showMenu() {
        List<MenuLabel> menu = new ArrayList<>();
        // userCreateUserMenuList fills the empty list in place, and the list is then shown as it
        // is.
        StbApp.sApp.mOpApp.userCreateUserMenuList(menu);
        getView().showMenuList(menu);
    }

    private void showUser(User user) {
        mUser = user;
        getView().showUserInfo(user.getDisplayName(), user.user_name, user.address, user.getIconUrl());
        getView().showRankIcon(user.rank_id);
        // An empty cacard falls back to the device number from HomedDataManager.
        getView().showCaCard(!TextUtils.isEmpty(user.cacard) ? user.cacard : HomedDataManager.getDeviceNo());
    }

    @Override
    public void getBalanceInfo() {
        RequestParams params = HomedDataManager.getRequestParams();
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_GET_ACCOUNT_BALANCE);
        helper.callServiceAsync(getContext(), params, RespAccountBalance.class, new ServiceHelper.ResponseHandlerT<RespAccountBalance>() {
            @Override
            public void onResponse(boolean success, RespAccountBalance result) {
                // On success the amount is divided by 100 for display, e.g. 1234 becomes 12.34; on
                // failure no balance is shown.
                if (success && result != null && result.isSuccess()) {
                    // The balance comes in fen.
                    getView().showUserBalance(0, 0, result.balance / 100f);
                }
            }
        });
    }

    @Override
    public void onItemClick(MenuLabel menu) {
        // mUser is null until the user info arrives, and in that case openMenu falls back to the
        // signed-in user.
        openMenu(getContext(), menu.type, menu.name, mUser);
    }

    @Override
    public boolean isBindBank() {
        // Returns false until a user has been shown, and also when that user's bank_id is empty.
        return mUser != null && !TextUtils.isEmpty(mUser.bank_id);
    }

    /**
     * Opens the screen of a user-centre menu entry (a menu label type) for user (null: the signed-in one); the
     * entries with no screen of their own open as a settings page.
     */
    public static void openMenu(Context context, int type, String name, User user) {
        // With no user given, the signed-in user id from HomedDataManager is used. This id goes to
        // the order, portal, style and multi-device screens.
        String userId = user != null ? String.valueOf(user.user_id) : String.valueOf(HomedDataManager.getUserId());
        switch (type) {
            // Each case maps a menu label type to its screen, and any type without a case falls
            // through to default.
            case 0:
                // 用户管理: the user management page (its menu is the provider of type 1)
                CommonActivity.startActivity(context, 1, name);
                break;
            case 10:
                // A null user is replaced by StbApp.currentUser before the info screen opens.
                MyInfoActivity.startActivity(context, user != null ? user : StbApp.currentUser);
                break;
            case 11:
                SetMealActivity.startActivity(context);
                break;
            case 12:
                OrderActivity.startActivity(context, userId);
                break;
            case 13:
                MembershipActivity.startActivity(context);
                break;
            case 14:
                PortalActivity.startActivity(context, userId);
                break;
            case 15:
                // Without a user, the portal id passed is -1 and only the user id string
                // identifies the user.
                StyleActivity.startActivity(context, user != null ? user.portal_id : -1, userId);
                break;
            case 16:
                SummaryActivity.startActivity(context);
                break;
            case 17:
                // This screen needs the home id as well as the user id.
                MultiDeviceActivity.startActivity(context, String.valueOf(HomedDataManager.getHomeId()), userId);
                break;
            case 18:
                PswdActivity.startActivity(context);
                break;
            case 20:
                context.startActivity(new Intent(context, UserAttributesActivity.class));
                break;
            case 26:
                context.startActivity(EntryRouter.getHostedEntry(UserProfileActivity.class));
                break;
            case 23:
                // Column management opens only after the child-lock password, as everywhere else.
                AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                    @Override
                    public void onVerifyResult(boolean result) {
                        // context is captured by this callback, so it must not be reassigned in
                        // openMenu. The column page opens only when verification succeeds;
                        // otherwise nothing opens.
                        if (result) {
                            context.startActivity(EntryRouter.getHostedEntry(ColumnManagementActivity.class));
                        }
                    }
                });
                break;
            case 24:
                context.startActivity(EntryRouter.getHostedEntry(HostActivity.ID_BONOUS_POINT));
                break;
            default:
                // Any other type opens CommonActivity with that type and name, whereas case 0
                // passes the fixed type 1.
                CommonActivity.startActivity(context, type, name);
                break;
        }
    }
}
