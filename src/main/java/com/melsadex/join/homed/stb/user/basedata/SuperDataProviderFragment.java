package com.melsadex.join.homed.stb.user.basedata;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.utils.DataUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Headless data side of a CommonActivity page. A menu provider fills currentMenuItemList (the left menu) and creates,
 * for the chosen menu item, a content provider (contentData) that fills currentContentList for the card fragment
 * on the right. Both tell their listener of changes through uiHandler: message 1 for the menu, 2 for the content.
 */
public class SuperDataProviderFragment extends Fragment {
    protected String TAG = getClass().getSimpleName();

    public static final int MSG_MENU_LIST_UPDATE = 1;
    public static final int MSG_CONTENT_LIST_UPDATE = 2;

    /**
     * The listener of this provider: the CommonActivity for a menu provider, the card fragment for a content provider.
     */
    public interface IDataProviderCallback {
        void onMenuListUpdate();

        void onContentListUpdate();

        void onDataMessage(int id, Object... data);
    }

    /**
     * One entry of the left menu: its name, the provider class (dataClassName, or the one DataUtils gives for dataId)
     * and the card class (uiClassName, or the one the style id names).
     */
    public static class BaseMenuItem {
        public String topTitleName;
        public String menuName;
        public int dataId;
        public int styleId;
        public String dataClassName;
        public String uiClassName;
    }

    /**
     * A menu entry made from a menu label: its type gives the data id and the style id.
     */
    public static class BaseUserMenuItem extends BaseMenuItem {
        public MenuLabel menuLabel;

        public BaseUserMenuItem(MenuLabel label) {
            menuLabel = label;
            menuName = label.name;
            dataId = DataUtils.getDataIdByType(label.type);
            styleId = DataUtils.getStyleIdByType(label.type);
        }
    }

    /**
     * One row of a card.
     */
    public static class BaseContentItem {
        public String contentTitleName;
        public String contentName;
        public String contentValueOne;
        public String contentValueTwo;
        public String contentPicUrl;
        public List<String> optionValueList;
        public boolean hasModify;
        public int strategyId;
        /** An id the row stands for (a phone number, a device id), where the page needs one. */
        public String ID;
    }

    public List<BaseMenuItem> currentMenuItemList = new ArrayList<>();
    public List<BaseContentItem> currentContentList = new ArrayList<>();
    public List<Program> currentAppsList = new ArrayList<>();
    public int currentMenuItemIndex;
    /** The content provider of the current menu item (menu providers). */
    public SuperDataProviderFragment contentData;
    /** The menu provider that created this content provider. */
    public SuperDataProviderFragment parentData;
    /** The content providers created so far, by data id (menu providers), so that pages can read each other. */
    public Map<Integer, SuperDataProviderFragment> dataMap = new HashMap<>();
    public int dataId;
    /** The user the page is about, when it is not the one signed in. */
    public String changed_user_id;
    /** The parameter the page was opened with, if any. */
    public String dataParam;
    public Activity mActivity;
    public IDataProviderCallback dataProviderCallback;
    public ServiceHelper serviceHelper;
    /** A request is in flight. */
    public boolean onPost;
    public boolean hasPic;
    public String picUrl;
    public String mediaName;

    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    };

    /**
     * Handles a message of uiHandler; subclasses handle their own and pass the others on. Returns whether it was handled.
     */
    protected boolean processMessage(Message msg) {
        if (dataProviderCallback == null) {
            return true;
        }
        if (msg.what == MSG_MENU_LIST_UPDATE) {
            dataProviderCallback.onMenuListUpdate();
        } else if (msg.what == MSG_CONTENT_LIST_UPDATE) {
            dataProviderCallback.onContentListUpdate();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void getCurrentMenuList() {
    }

    public void getCurrentContentList() {
    }

    /**
     * Makes contentData for the menu item: the provider kept for its data id, else a new one of its class (by the
     * type of its menu label, for an entry made from one).
     */
    protected void createData(BaseMenuItem menuItem) {
        SuperDataProviderFragment data = dataMap.get(menuItem.dataId);
        if (data == null || (menuItem.dataClassName != null && !menuItem.dataClassName.equals(data.getClass().getName()))) {
            String className = menuItem.dataClassName != null ? menuItem.dataClassName : DataUtils.getDataClassByType(
                    menuItem instanceof BaseUserMenuItem ? ((BaseUserMenuItem) menuItem).menuLabel.type : menuItem.dataId);
            try {
                data = (SuperDataProviderFragment) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("no data provider " + className + " for " + menuItem.menuName, e);
            }
            data.dataId = menuItem.dataId;
            dataMap.put(menuItem.dataId, data);
        }
        contentData = data;
    }

    /**
     * Selects the menu item at index and returns its content provider, linked to this menu provider.
     */
    public SuperDataProviderFragment selectMenu(int index) {
        currentMenuItemIndex = index;
        createData(currentMenuItemList.get(index));
        if (contentData != null) {
            contentData.parentData = this;
            contentData.changed_user_id = changed_user_id;
            if (contentData.mActivity == null) {
                contentData.mActivity = mActivity;
            }
        }
        return contentData;
    }

    /**
     * The user changed a value of the page (label is the item's name or id).
     */
    public void modify(String value, String label) {
    }

    /**
     * 0: a change is sent as soon as it is confirmed; otherwise the card keeps it until the page asks for it.
     */
    public int modifyType() {
        return 0;
    }

    /**
     * The user clicked a row of the card.
     */
    public void clickRightMenu(BaseContentItem baseContentItem) {
    }

    /**
     * The signed-in user's data changed on the server: reload it.
     */
    public void reFreshUserData() {
        getCurrentContentList();
    }
}
