/*
 * Runs the user centre: a vertical menu grid on the left, filled by the operator app, and a
 * fragment area on the right. Focusing an entry calls showPage. showPage maps the entry type to a
 * page class, taking an operator override first and the built-in table second. It creates and
 * registers the page once under its simple class name, shows it, and tells the old and new pages
 * through onHiddenChanged. Clicking an entry that has no page opens it through UserPresenter. Keys
 * go to the current page first while the menu lacks focus. Window focus changes reach pages that
 * implement FragmentExtendListener.
 */
package com.melsadex.join.homed.stb.user.jx;

import android.graphics.Color;
import android.os.Bundle;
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

import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.jx.presenter.UserPresenter;
import com.melsadex.join.homed.stb.user.jx.utils.WeakRefrenceHandler;
import com.melsadex.join.homed.stb.user.jx.view.BookFragment;
import com.melsadex.join.homed.stb.user.jx.view.CollectionFragment;
import com.melsadex.join.homed.stb.user.jx.view.CollectionSeriesFragment;
import com.melsadex.join.homed.stb.user.jx.view.FavoriteFragment;
import com.melsadex.join.homed.stb.user.jx.view.FollowFragment;
import com.melsadex.join.homed.stb.user.jx.view.HistoryFragment;
import com.melsadex.join.homed.stb.user.jx.view.OrderFragment;
import com.melsadex.join.homed.stb.user.jx.view.WeightScaleFragment;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user centre ("user_center"): the home menu on the left (as the operator app builds it); focusing an entry shows
 * its page on the right, OK on an entry without a page opens its screen.
 */
public class UserActivity extends ClientActivity {
    /**
     * The list pages use the layout with the key tips on top.
     */
    public static boolean useNewListLayout = true;
    static final String TITLE = "个人中心";

    /**
     * Handed to the pages through getHandler.
     */
    private final WeakRefrenceHandler mHandler = new WeakRefrenceHandler(this) {
    };
    private final List<MenuLabel> mMenus = new ArrayList<>();
    private FragmentHelper mFragmentHelper;
    private WeightGridLayout mMenuGrid;
    private TextView mPageTv;
    /**
     * Index of the entry whose page is shown. The value -1 means none yet, so the first showPage
     * call always runs.
     */
    private int mSelected = -1;

    public WeakRefrenceHandler getHandler() {
        return mHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_main);
        ((TextView) findViewById(R.id.user_activity_tv_title)).setText(TITLE);
        mPageTv = (TextView) findViewById(R.id.user_activity_fl_content_page);
        mMenuGrid = (WeightGridLayout) findViewById(R.id.user_activity_grid_label_list);
        mFragmentHelper = new FragmentHelper(this, R.id.user_activity_fl_content_layout);
        // mMenus must be filled before the adapter is made, because MenuAdapter passes this same
        // list to setItems.
        StbApp.sApp.mOpApp.userCreateHomeMenuList(mMenus);
        mMenuGrid.setAdapter(new MenuAdapter());
        // the focus coming back from a page goes to the entry of that page
        mMenuGrid.setFocusOnSelectedChildFirst(true);
        if (!mMenus.isEmpty()) {
            // extra_fragment: the type of the entry to open on (1 观看历史, 2 我的收藏 …), else the first
            int index = 0;
            // Without the extra, -1 is searched for. If no entry has the searched type, index
            // stays 0 and the first entry opens.
            int type = getIntent().getIntExtra("extra_fragment", -1);
            for (int i = 0; i < mMenus.size(); i++) {
                if (mMenus.get(i).type == type) {
                    index = i;
                    break;
                }
            }
            // showPage runs before requestFocus. The focus listener then calls showPage with the
            // same index, and that call returns at once because mSelected already matches.
            showPage(index);
            // The child view can be null, for instance before the grid has created it, so focus is
            // requested only when the view exists.
            View first = mMenuGrid.getChildByOriginPosition(index);
            if (first != null) {
                first.requestFocus();
            }
        }
    }

    /**
     * The page of a home menu entry, or null when it has none.
     */
    static Class<?> getPageClass(int type) {
        // The operator app's answer wins. Otherwise, for example, type 2 gives CollectionFragment
        // and 10001 gives WeightScaleFragment. Types missing from the switch, such as 6 or 9, give
        // null: those entries show no page and are opened on click instead.
        Class<?> page = StbApp.sApp.mOpApp.userGetHomeFragment(type);
        if (page != null) {
            return page;
        }
        switch (type) {
            case 1:
                return HistoryFragment.class;
            case 2:
                return CollectionFragment.class;
            case 3:
                return BookFragment.class;
            case 4:
                return FavoriteFragment.class;
            case 5:
                return FollowFragment.class;
            case 7:
                return OrderFragment.class;
            case 8:
                return CollectionSeriesFragment.class;
            case 10001:
                return WeightScaleFragment.class;
            default:
                return null;
        }
    }

    void showPage(int index) {
        // Focusing the entry that is already shown does nothing, so its page is not reshown or
        // reloaded.
        if (index == mSelected) {
            return;
        }
        MenuLabel menu = mMenus.get(index);
        Class<?> pageClass = getPageClass(menu.type);
        mSelected = index;
        // Only the chosen entry is marked selected. The selected state draws the lighter
        // background set up in createView.
        for (int i = 0; i < mMenus.size(); i++) {
            View entry = mMenuGrid.getChildByOriginPosition(i);
            if (entry != null) {
                entry.setSelected(i == index);
            }
        }
        BaseFragment<?> last = mFragmentHelper.getCurrentFragment();
        if (pageClass == null) {
            // an entry without a page shows none
            setPageInfo("");
            if (last != null) {
                mFragmentHelper.hideFragmentBy(last.getUID());
                // The previous page is hidden and told so. mSelected already holds the new index,
                // so focusing that entry again later runs showPage in full.
                last.onHiddenChanged(true);
            }
            return;
        }
        // Pages are keyed by simple class name, so types that map to the same class share one
        // instance. A page is created only on first use and is titled with the name of the entry
        // that first opened it.
        String uid = pageClass.getSimpleName();
        if (mFragmentHelper.getFragmentBy(uid) == null) {
            try {
                BaseFragment<?> page = (BaseFragment<?>) pageClass.newInstance();
                if (page instanceof com.melsadex.join.homed.stb.user.jx.view.BaseFragment) {
                    ((com.melsadex.join.homed.stb.user.jx.view.BaseFragment<?, ?>) page).setTitle(menu.name);
                }
                mFragmentHelper.register(page);
            } catch (Exception e) {
                // Pages are made by reflection and need a public no-argument constructor. A
                // failure here ends the activity with an IllegalStateException.
                throw new IllegalStateException("no page " + pageClass.getName(), e);
            }
        }
        setPageInfo("");
        mFragmentHelper.showFragment(uid, null, true);
        // the helper detaches and attaches the pages; they load when shown and pause when hidden (onHiddenChanged)
        if (last != null) {
            // The old page is told it is hidden before the new one is told it is shown. When both
            // are the same shared instance, that page gets hidden and then shown again.
            last.onHiddenChanged(true);
        }
        mFragmentHelper.getFragmentBy(uid).onHiddenChanged(false);
    }

    public void setPageInfo(String pageInfo) {
        mPageTv.setText(pageInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment<?> page = mFragmentHelper.getCurrentFragment();
        // The page sees keys only while focus is outside the menu. If the page consumes a key, the
        // activity stops there.
        if (page != null && !mMenuGrid.hasFocus() && page.onKeyDown(keyCode, event)) {
            return true;
        }
        // With the menu focused, RIGHT is swallowed when the page reports it is not focusable, so
        // focus stays on the menu. Pages that are not the jx.view BaseFragment fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mMenuGrid.hasFocus() && page instanceof com.melsadex.join.homed.stb.user.jx.view.BaseFragment
                && !((com.melsadex.join.homed.stb.user.jx.view.BaseFragment<?, ?>) page).focusable()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BaseFragment<?> page = mFragmentHelper.getCurrentFragment();
        // Only pages that implement FragmentExtendListener are told of window focus changes.
        if (page instanceof FragmentExtendListener) {
            ((FragmentExtendListener) page).onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * The home menu: one row an entry.
     */
    class MenuAdapter extends ArrayLoopWeightGridAdapter<MenuLabel> {

        MenuAdapter() {
            super(10);
            setOrientation(ORIENTATION_VERTICAL);
            // Looping is off, so moving past the last entry does not wrap to the first.
            setEnableLoop(false);
            // The adapter is given the activity's own list, which onCreate has already filled.
            setItems(mMenus);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_left_menu_item, parent, false);
            // Entries must be focusable because focus is what drives showPage.
            v.setFocusable(true);
            // the focused entry takes the focus colour, the entry of the page shown a lighter mark
            v.setBackground(ResUtils.getDrawableList(ThemeManager.mainTheme.primaryFocusColor, 0x33FFFFFF, Color.TRANSPARENT));
            return v;
        }

        @Override
        public void bindData(View v, final int position) {
            final MenuLabel menu = getItem(position);
            ((TextView) v.findViewById(R.id.tv_menu)).setText(menu.name);
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // The adapter position goes through toItemIndex before it is used as an
                        // index into mMenus.
                        showPage(toItemIndex(position));
                    }
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Entries that have a page already show it on focus, so a click does nothing
                    // for them. The other entries are opened through UserPresenter with their type
                    // and name.
                    if (getPageClass(menu.type) == null) {
                        UserPresenter.openMenu(UserActivity.this, menu.type, menu.name, null);
                    }
                }
            });
        }
    }
}
