/*
 * Supplies data for a channel-editing page: each ContentItem_8 wraps an EditChannel list under the
 * key channelList. The provider exposes methods, keyed by list position or by a whole list, for
 * marking, ordering and saving channels. Its ServiceHelper is public. The helper's callback
 * handler is cleared on resume, before the menu and content lists are requested, and again on
 * destroy.
 */
package com.melsadex.join.homed.stb.user.data;

import android.os.Bundle;

import com.melsadex.join.homed.stb.user.jx.adapter.ChannelLvAdapter;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.jx.bean.EditChannel;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonDataProvider_8 extends SuperDataProviderFragment {
    public ServiceHelper sHelper = ServiceHelper.createOneHelper();
    /**
     * Public, so code outside the class can read or set it; it starts false for each new instance.
     */
    public boolean modified = false;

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


    public static class ContentItem_8 extends BaseContentItem{
        public Map<String, Object> data_map = new HashMap<>();

        public ContentItem_8(List<EditChannel> list) {
            data_map.put("channelList", list);
        }
    }

    public void saveData() {

    }

    public void offerAdapter(ChannelLvAdapter mChannelAdapter) {

    }

    public void setFavorite(int position) {

    }

    public void setLock(int position) {

    }

    public void setShow(int position) {

    }

    public void saveMoveData(List<EditChannel> list) {

    }

    public void setTop(int position) {

    }

    public void updatePersonalList(List<EditChannel> list) {

    }
}
