/*
 * Supplies data for a page of program recommendations. Each ContentItem_9 bundles a Program list,
 * fixed hours and watch-count figures, and the current video-type preference in one map. The
 * fragment owns a ServiceHelper. Its callback handler is cleared on resume, before the menu and
 * content lists are requested, and again on destroy.
 */
package com.melsadex.join.homed.stb.user.data;

import android.os.Bundle;
import android.util.Log;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonDataProvider_9 extends SuperDataProviderFragment {
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    private static final String TAG = CommonDataProvider_9.class.getSimpleName();
    public static final int RECOMMEND_NUM = 30;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }



    public static class ContentItem_9 extends BaseContentItem {
        public Map<String, Object> data_map = new HashMap<>();

        public ContentItem_9(List<Program> value) {
            // The hours and watch_times entries are fixed constants, not taken from the argument.
            // preference is read from StringConfig.sVideoType when the item is built, so later
            // changes to that field don't reach an existing item.
            data_map.put("hours", 500);
            data_map.put("watch_times", 3000);
            data_map.put("preference", StringConfig.sVideoType);

            data_map.put("programs", value);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        sHelper.clearCallbackHandler();
        getCurrentMenuList();
        getCurrentContentList();
    }
}
