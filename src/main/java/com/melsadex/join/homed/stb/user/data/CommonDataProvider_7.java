/*
 * Supplies data for a page that lists devices: each ContentItem_7 wraps a Device list under the
 * key deviceList in its data_map. On resume the helper's callback handler is cleared, then the
 * menu and content lists are requested. On destroy the handler is cleared again before
 * super.onDestroy.
 */
package com.melsadex.join.homed.stb.user.data;

import android.os.Bundle;

import com.melsadex.join.homed.lib.data.account.Device;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonDataProvider_7 extends SuperDataProviderFragment {
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    public String TAG = "CommonDataProvider_7";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }


    public static class ContentItem_7 extends BaseContentItem {
        public Map<String, Object> data_map = new HashMap<>();

        public ContentItem_7(List<Device> value) {
            // Stored as Object, so a reader must cast the value back to List<Device>.
            data_map.put("deviceList", value);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sHelper.clearCallbackHandler();
        getCurrentMenuList();
        getCurrentContentList();
    }

    public void forceLogout(Device item) {

    }
}
