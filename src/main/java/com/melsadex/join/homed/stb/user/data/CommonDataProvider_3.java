/*
 * Supplies the data for a settings page whose items are ContentItem_3 entries: a title and a
 * value, with an optional id, numeric range and type. It can also build the four-entry menu for
 * changing the login password. Each instance makes its own ServiceHelper. onResume clears that
 * helper's callback handler and then asks the base class for the menu list and then the content
 * list. onDestroy clears the handler again before the fragment is torn down.
 */
package com.melsadex.join.homed.stb.user.data;

import android.os.Bundle;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class CommonDataProvider_3 extends SuperDataProviderFragment{
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    public String TAG = "CommonDataProvider_3";

    public static class ContentItem_3 extends BaseContentItem {
        public String titleIip;
        public String nameId;
        public int minValue;
        public int maxValue;
        public int dataType;
        public String pwdHintTxt;

        /**
         * Leaves nameId null and minValue and maxValue at 0, so code that reads a range from such
         * an item sees 0 to 0.
         */
        public ContentItem_3(String name, String value, int type) {
            this.contentTitleName = name;
            this.contentValueOne = value;
            this.dataType = type;
        }

        public ContentItem_3(String name, String number, String nameId, int num_min, int num_max, int num_type) {
            this.contentTitleName = name;
            this.contentValueOne = number;
            this.nameId = nameId;
            this.minValue = num_min;
            this.maxValue = num_max;
            this.dataType = num_type;
        }

        public ContentItem_3() {
        }

        /**
         * Builder-style setter that returns the same item, so new ContentItem_3().maxValue(6) sets
         * maxValue to 6 and can be chained or passed straight on.
         */
        public ContentItem_3 maxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        sHelper.clearCallbackHandler();
        getCurrentMenuList();
        getCurrentContentList();
    }

    @Override
    public void modify(String label, String value) {
        super.modify(label, value);
    }

    //生成修改登录密码
    public List<MenuLabel> generatePswSetMenu() {
        List<MenuLabel> mMenuList = new ArrayList<>();

        // Entries keep the order they are added in: original password, new password, confirm
        // password, then forgot password, each paired with its numeric id.
        mMenuList.add(new MenuLabel(1036,"原始密码"));
        mMenuList.add(new MenuLabel(1037,"新密码"));
        mMenuList.add(new MenuLabel(1019,"确认密码"));
        mMenuList.add(new MenuLabel(1035,"忘记密码"));

        return mMenuList;
    }
}
