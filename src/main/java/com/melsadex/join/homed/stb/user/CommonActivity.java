package com.melsadex.join.homed.stb.user;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.fragment.FragmentHelper;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment.BaseMenuItem;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_0;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_11;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_12;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_16;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_21;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_24;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_3;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_6;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_7;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_8;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_9;
import com.melsadex.join.homed.stb.user.utils.DataUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

/**
 * Host of the settings pages ("common"): a menu provider (a headless SuperDataProviderFragment, named by class or by
 * type through DataUtils) fills the left menu; the chosen entry's content provider feeds the card fragment on the
 * right, chosen by the entry's style id.
 */
public class CommonActivity extends ClientActivity implements SuperDataProviderFragment.IDataProviderCallback {
    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_STRATEGY = "strategy";
    public static final String EXTRA_PROGRAM_ID = "program_id";
    public static final String EXTRA_PROGRAM_TYPE = "program_type";
    public static final String EXTRA_IMG = "img";
    public static final String EXTRA_PACKAGE = "package";
    private static final String TAG_MENU = "menu_provider";
    private static final int MSG_SELECT_MENU = 1001;

    /**
     * Set when a page is opened on one of its entries: the card then takes the focus once.
     */
    public static boolean fragmentRequestFocus = false;

    /** The menu provider. */
    public SuperDataProviderFragment dataProvider;
    private FragmentHelper fragmentHelper;
    private WeightGridLayout menuGrid;
    private MenuAdapter menuAdapter;
    private TextView titleTv;
    private TextView pageTv;
    private String startName;

    public static void startActivity(Context context, int type, String name) {
        context.startActivity(getIntent(null, type, name));
    }

    public static void startActivity(Context context, int type, String name, int strategyId) {
        Intent intent = getIntent(null, type, name);
        intent.putExtra(EXTRA_STRATEGY, strategyId);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, int type, String name, String packageId, int strategyId) {
        Intent intent = getIntent(null, type, name);
        intent.putExtra(EXTRA_PACKAGE, packageId);
        intent.putExtra(EXTRA_STRATEGY, strategyId);
        context.startActivity(intent);
    }

    /**
     * A purchase page (type 139) for a programme: its id, type, poster and title, and the package it belongs to.
     */
    public static void startActivity(Context context, int type, String name, String programId, String programType,
                                     String imgUrl, String title, ResponsePackageidList.ProductPackage productPackage) {
        Intent intent = getIntent(null, type, name);
        intent.putExtra(EXTRA_PROGRAM_ID, programId);
        intent.putExtra(EXTRA_PROGRAM_TYPE, programType);
        intent.putExtra(EXTRA_IMG, imgUrl);
        intent.putExtra(EXTRA_TITLE, title);
        if (productPackage != null) {
            intent.putExtra(EXTRA_PACKAGE, String.valueOf(productPackage.package_id));
        }
        context.startActivity(intent);
    }

    public static Intent getIntent(String providerClassName) {
        return getIntent(providerClassName, 0, null);
    }

    /**
     * @param type the menu type the provider builds its menu from (a number), or null
     * @param name the entry to open first, or null
     */
    public static Intent getIntent(String providerClassName, String type, String name) {
        return getIntent(providerClassName, TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type), name);
    }

    /**
     * The page of type (its provider as DataUtils names it), under title, opened on the entry named name.
     */
    public static Intent getIntent(String title, String name, int type) {
        Intent intent = getIntent(null, type, name);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    private static Intent getIntent(String providerClassName, int type, String name) {
        Intent intent = EntryRouter.getHostedEntry(HostActivity.ID_COMMOM);
        // each page is a client of its own, so that BACK returns to the page that opened it
        intent.putExtra(HostActivity.EXTRA_FLAGS, HostActivity.FLAG_MULTI_INSTANCE);
        intent.putExtra(EXTRA_PROVIDER, providerClassName);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_NAME, name);
        return intent;
    }

    public static void StartHome(Context context) {
        context.startActivity(EntryRouter.getRealHome());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_main2);
        titleTv = (TextView) findViewById(R.id.user_activity_tv_title);
        pageTv = (TextView) findViewById(R.id.user_activity_fl_content_page);
        menuGrid = (WeightGridLayout) findViewById(R.id.user_activity_grid_label_list);
        fragmentHelper = new FragmentHelper(this, R.id.user_activity_fl_content_layout);
        // the focus coming back from a page goes to the entry of that page
        menuGrid.setFocusOnSelectedChildFirst(true);

        Intent intent = getIntent();
        // a page asked for by neither type nor provider is the user management page (用户管理, type 1)
        int type = intent.getIntExtra(EXTRA_TYPE, intent.hasExtra(EXTRA_PROVIDER) ? 0 : 1);
        startName = intent.getStringExtra(EXTRA_NAME);
        String title = intent.getStringExtra(EXTRA_TITLE);
        titleTv.setText(!TextUtils.isEmpty(title) && type != 139 ? title : startName);

        Fragment kept = getFragmentManager().findFragmentByTag(TAG_MENU);
        if (kept instanceof SuperDataProviderFragment) {
            dataProvider = (SuperDataProviderFragment) kept;
        } else {
            String className = intent.getStringExtra(EXTRA_PROVIDER);
            if (TextUtils.isEmpty(className)) {
                className = DataUtils.getDataClassByType(type);
            }
            try {
                dataProvider = (SuperDataProviderFragment) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("no menu provider " + className, e);
            }
            dataProvider.dataId = type;
            dataProvider.mActivity = this;
            dataProvider.dataProviderCallback = this;
            getFragmentManager().beginTransaction().add(dataProvider, TAG_MENU).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
        dataProvider.dataProviderCallback = this;
        if (dataProvider.currentMenuItemList.isEmpty()) {
            dataProvider.getCurrentMenuList();
        }
        if (dataProvider.currentMenuItemList.isEmpty()) {
            // A page without a menu of its own is its one entry.
            BaseMenuItem self = new BaseMenuItem();
            self.menuName = !TextUtils.isEmpty(startName) ? startName : title;
            self.dataId = type;
            self.styleId = DataUtils.getStyleIdByType(type);
            self.dataClassName = dataProvider.getClass().getName();
            dataProvider.dataMap.put(type, dataProvider);
            dataProvider.currentMenuItemList.add(self);
            onMenuListUpdate();
        }
    }

    @Override
    public void onMenuListUpdate() {
        List<BaseMenuItem> items = dataProvider.currentMenuItemList;
        if (items.isEmpty()) {
            return;
        }
        if (!TextUtils.isEmpty(items.get(0).topTitleName) && TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TITLE))) {
            titleTv.setText(items.get(0).topTitleName);
        }
        int index = Math.min(Math.max(dataProvider.currentMenuItemIndex, 0), items.size() - 1);
        if (startName != null) {
            for (int i = 0; i < items.size(); i++) {
                if (startName.equals(items.get(i).menuName)) {
                    index = i;
                    fragmentRequestFocus = true;
                    break;
                }
            }
            startName = null;
        }
        menuAdapter = new MenuAdapter(items);
        menuGrid.setAdapter(menuAdapter);
        selectMenu(index);
        // an entry below the rows shown scrolls up to the last row
        int row = menuAdapter.setOffsetForItem(index, menuAdapter.getDisplaySize() - 1);
        final View first = menuGrid.getChildByOriginPosition(row >= 0 ? row : index);
        if (first != null && !fragmentRequestFocus) {
            first.requestFocus();
        } else if (first != null) {
            // opened on an entry: its card takes the focus if it can, else the entry does; the flag is used once
            menuGrid.post(new Runnable() {
                @Override
                public void run() {
                    if (!findViewById(R.id.user_activity_fl_content_layout).hasFocus()) {
                        first.requestFocus();
                    }
                    fragmentRequestFocus = false;
                }
            });
        }
    }

    @Override
    public void onContentListUpdate() {
    }

    @Override
    public void onDataMessage(int id, Object... data) {
        if (id == MSG_SELECT_MENU && data.length > 0 && data[0] instanceof Integer) {
            selectMenu((Integer) data[0]);
        }
    }

    /**
     * Shows the menu entry at index: its content provider, kept as a headless fragment, in its card.
     */
    void selectMenu(int index) {
        if (index < 0 || index >= dataProvider.currentMenuItemList.size()) {
            return;
        }
        if (menuAdapter != null) {
            menuAdapter.selected = index;
            for (int i = 0; i < menuGrid.getChildCount(); i++) {
                menuGrid.getChildAt(i).setSelected(Integer.valueOf(index).equals(menuGrid.getChildAt(i).getTag()));
            }
        }
        BaseMenuItem menuItem = dataProvider.currentMenuItemList.get(index);
        SuperDataProviderFragment content = dataProvider.selectMenu(index);
        if (content == null) {
            return;
        }
        if (!content.isAdded()) {
            getFragmentManager().beginTransaction().add(content, "data_" + menuItem.dataId + "_" + index).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        } else {
            content.getCurrentContentList();
        }
        Class<?> cardClass = getCardClass(menuItem);
        String uid = cardClass.getSimpleName();
        if (fragmentHelper.getFragmentBy(uid) == null) {
            try {
                fragmentHelper.register((BaseFragment<?>) cardClass.newInstance());
            } catch (Exception e) {
                throw new IllegalStateException("no card " + cardClass.getName(), e);
            }
        }
        fragmentHelper.showFragment(uid, content, true);
    }

    /**
     * The card of a menu entry: the one it names, else the one of its style.
     */
    static Class<?> getCardClass(BaseMenuItem menuItem) {
        if (!TextUtils.isEmpty(menuItem.uiClassName)) {
            try {
                return Class.forName(menuItem.uiClassName);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no card " + menuItem.uiClassName, e);
            }
        }
        if (menuItem.dataId == 1030) {
            // the child lock's viewing-time page
            return CommonFragment_16.class;
        }
        switch (menuItem.styleId) {
            case 10003:
                return CommonFragment_3.class;
            case 10006:
                return CommonFragment_6.class;
            case 10007:
                return CommonFragment_7.class;
            case 10008:
                return CommonFragment_8.class;
            case 10009:
                return CommonFragment_9.class;
            case 10011:
                return CommonFragment_11.class;
            case 10012:
                return CommonFragment_12.class;
            case 10024:
            case 10025:
                return CommonFragment_21.class;
            case 10028:
                return CommonFragment_24.class;
            default:
                return CommonFragment_0.class;
        }
    }

    public void setPageInfo(String pageInfo) {
        if (pageTv != null) {
            pageTv.setText(pageInfo);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment<?> card = fragmentHelper.getCurrentFragment();
        if (card != null && card.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (menuAdapter == null) {
            return;
        }
        // Shown again (back from a page that this one opened): while the host swaps the pages it hands the focus to
        // the first row of the menu, which selects that entry; the page stays on its own.
        final int entry = menuAdapter.selected;
        menuGrid.post(new Runnable() {
            @Override
            public void run() {
                if (menuAdapter.selected == entry) {
                    return;
                }
                selectMenu(entry);
                for (int i = 0; i < menuGrid.getChildCount(); i++) {
                    if (Integer.valueOf(entry).equals(menuGrid.getChildAt(i).getTag())) {
                        menuGrid.getChildAt(i).requestFocus();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (dataProvider != null) {
            dataProvider.dataProviderCallback = null;
        }
        super.onDestroy();
    }

    /**
     * The left menu: one row a menu entry; focusing a row shows its page.
     */
    class MenuAdapter extends ArrayLoopWeightGridAdapter<BaseMenuItem> implements View.OnFocusChangeListener {
        int selected;

        MenuAdapter(List<BaseMenuItem> items) {
            super(8);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_left_menu_item, parent, false);
            v.setFocusable(true);
            // the focused entry takes the focus colour, the entry of the page shown a lighter mark
            v.setBackground(ResUtils.getDrawableList(ThemeManager.mainTheme.primaryFocusColor, 0x33FFFFFF, Color.TRANSPARENT));
            v.setOnFocusChangeListener(this);
            return v;
        }

        @Override
        public void bindData(final View v, int position) {
            BaseMenuItem item = getItem(position);
            ((TextView) v.findViewById(R.id.tv_menu)).setText(item == null ? "" : item.menuName);
            v.setTag(toItemIndex(position));
            v.setSelected(toItemIndex(position) == selected);
            if (v.hasFocus()) {
                // the menu scrolled under the focused row, which now stands for another entry
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        onFocusChange(v, v.hasFocus());
                    }
                });
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && v.getTag() instanceof Integer && (Integer) v.getTag() != selected) {
                selectMenu((Integer) v.getTag());
            }
        }
    }
}
