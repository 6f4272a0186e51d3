/*
 * Presents the personalized-recommendation switch as one option row and saves a change to the
 * server. The row's current value comes from StbApp.isUserprofileOn(), and its choices are 开启 and
 * 关闭. modify passes the picked text to saveProfileState, which sends userprofileon to the
 * system-set URL and refreshes the app's type list on success. The menu holds one label with id
 * 1039, the page id HomedRecommendDataProvider opens.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_4;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomedRecommedOptionDataProvider extends CommonDataProvider_4 {
    private List<String> optionsValueList;
    private List<MenuLabel> mMenuList;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        currentContentList.clear();
        // A new options list is built on each refresh. Its first entry must equal the text
        // saveProfileState treats as on.
        optionsValueList = new ArrayList<String>();
        optionsValueList.clear();
        optionsValueList.add("开启");
        optionsValueList.add("关闭");
        ContentItem_4 contentItem_4 = null;
        contentItem_4 = new ContentItem_4(
                "个性化推荐",
                StbApp.isUserprofileOn() ? "开启" : "关闭", optionsValueList);

        currentContentList.add(contentItem_4);
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);

    }

    @Override
    public void getCurrentMenuList() {
        mMenuList = new ArrayList<MenuLabel>();
        currentMenuItemList.clear();
        mMenuList.add(new MenuLabel(1039, "个性化推荐"));
        for (MenuLabel ml : mMenuList) {
            SuperDataProviderFragment.BaseUserMenuItem mis = new SuperDataProviderFragment.BaseUserMenuItem(ml);
            mis.topTitleName = "用户管理";
            currentMenuItemList.add(mis);
        }

        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void modify(String data, String contentid) {
        super.modify(data, contentid);
        saveProfileState(data);
    }

    /**
     * setSerializerType and setRootUrl change the shared ServiceHelper, so both have to precede
     * callServiceAsync.
     */
    private void saveProfileState(final String data) {
        ServiceHelper sHelper = ServiceHelper.getHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.SYSTEM_SET);

        SetRequest request = new SetRequest();
        request.accesstoken = HomedDataManager.getToken();
        // Only the exact text 开启 sends "1"; anything else, 关闭 included, sends "0".
        request.control.put("userprofileon", data.equals("开启") ? "1" : "0");
        sHelper.callServiceAsync(mActivity, request, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (result != null && result.isSuccess())
                    StbApp.sApp.updateTypeList();
                // The toast, e.g. 正在关闭..., is shown whatever the outcome; only the type-list
                // update depends on success.
                ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "正在" + data + "...");
            }
        });
    }

    /**
     * Request for the system-set call: the inherited accesstoken plus a control map of setting
     * keys to string values.
     */
    static class SetRequest extends BaseRequest {

        public Map<String, String> control = new HashMap<>();
    }
}
