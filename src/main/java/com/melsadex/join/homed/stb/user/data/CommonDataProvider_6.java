/*
 * Supplies data for a page that shows a list of orders: each ContentItem_6 carries the OrderItem
 * list together with left, center and right titles. The fragment owns a ServiceHelper. Its
 * callback handler is cleared on resume, before the menu and content lists are requested, and
 * again on destroy.
 */
package com.melsadex.join.homed.stb.user.data;

import android.os.Bundle;
import android.util.Log;

import com.melsadex.join.homed.lib.data.feemanager.OrderItem;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonDataProvider_6 extends SuperDataProviderFragment {
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    public static final String TAG = "CommonDataProvider_6";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }



    public static class ContentItem_6 extends BaseContentItem {
        /**
         * Created with the item before the constructor body runs, so the constructor can put into
         * it at once. Readers fetch the list under the key orderList and must cast it back from
         * Object.
         */
        public Map<String, Object> data_map = new HashMap<>();
        public String left_title;
        public String right_title;
        public String center_title;

        public ContentItem_6(List<OrderItem> value, String l_title, String c_title, String r_title) {
            data_map.put("orderList", value);
            left_title = l_title;
            center_title = c_title;
            right_title = r_title;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sHelper.clearCallbackHandler();
        Log.d(TAG, "onresume");
        getCurrentMenuList();
        getCurrentContentList();
    }
}
