/*
 * Base for user-menu list pages: it wires a shared layout of title, page counters, a tips line, a
 * focus-highlight container and a vertical pager, and inflates the empty-state and footer views
 * from stubs only when first needed. Subclasses supply loading through updateData, deletion
 * through onDelete and onDeleteAll, and hiding through onHidden; the base calls these from its
 * delete dialogs and from onHiddenChanged. A handler taken from the host activity in onCreate
 * defers poster loading and data reloads, so onCreate must run before them. Page counters are
 * merged into one string and pushed up to the activity.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.jx.UserActivity;
import com.melsadex.join.homed.stb.user.jx.utils.PosterUtils;
import com.melsadex.join.homed.stb.user.jx.utils.WeakRefrenceHandler;
import android.support.v4.view.VerticalViewPager2;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.ui.user.R;

import java.util.Locale;

public abstract class CommonFragment<V extends IBaseView, P extends IBasePresenter<V>> extends BaseFragment<V, P> {
    /**
     * Holds the last shake animator; subclasses pass it back into AnimUtils.startShakeAnimator and
     * store whatever that returns.
     */
    public ValueAnimator anim;

    protected TextView titleTv;
    protected TextView currentPgTv;
    protected TextView totalPgTv;
    protected TextView tipsTv;

    private SelectorRelativeLayout mSelectorLayout;
    private View noDataLayout;
    private TextView noDataTv;
    private ImageView noDataIv;
    /**
     * Holds the empty-state text itself, not a resource id; it is used only when no theme button
     * matches in showNoDataTips.
     */
    private String mNoDataTvResId;
    private int mNoDataIvResId;

    private ViewStub noDataStub;
    private VerticalViewPager2 verticalViewPager;
    private ViewStub footerTipsStub;
    private View footerTipsLayout;
    private WeakRefrenceHandler mLoadHandler;
    private View mHeaderTipsLayout;
    private String deleteAllTips;

    /**
     * Milliseconds to wait before resuming the poster fetcher in loadPoster.
     */
    private final static int MSG_DELAY = 300;
    /**
     * Milliseconds to wait after the page is shown before reloading its data.
     */
    private final static int MSG_REQUEST_DATA_DELAY = 300;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The host must be a UserActivity or this cast throws; the returned handler runs every
        // delayed task in this class.
        mLoadHandler = ((UserActivity) getActivity()).getHandler();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public abstract void updateData();

    /**
     * init fragment layout view
     *
     * @param view  fragment root view
     * @param title fragment title
     */
    public void initView(View view, String title) {
        titleTv = view.findViewById(R.id.title_tv);
        titleTv.setText(title);
        currentPgTv = view.findViewById(R.id.current_page_tv);
        totalPgTv = view.findViewById(R.id.total_page_tv);
        tipsTv = view.findViewById(R.id.tips_tv);
        // Starts with the menu hint; setHeaderTipsInfo swaps it for the exit-delete hint while
        // deleting.
        setTips(StringConfig.sUserMenuHint);

        // Prefers the theme's "main" focus drawable and falls back to the bundled one when the
        // theme has none.
        Drawable focusDrawable = ThemeManager.mainTheme.getFocusDrawable("main");
        if (focusDrawable == null)
            focusDrawable = getActivity().getResources().getDrawable(R.drawable.live_wx_focus5);
        mSelectorLayout = view.findViewById(R.id.fragment_selector_layout);
        mSelectorLayout.setSelector(focusDrawable);
        mSelectorLayout.getViewGroupSelector().setFocusZoom(0.1f);
        mSelectorLayout.getViewGroupSelector().enableSelectorAnimation(true);

        // the view is made anew each time the page is shown again, with new stubs to inflate
        noDataStub = view.findViewById(R.id.no_data_view_stub);
        // Clearing these makes showNoDataTips and showFooterTips inflate the new stubs; stale
        // references would point into the discarded layout.
        noDataLayout = null;
        footerTipsLayout = null;
        mHeaderTipsLayout = view.findViewById(R.id.header_tips_layout);
        verticalViewPager = view.findViewById(R.id.viewpager);
        // 123 dp is converted to pixels before being passed to the pager.
        verticalViewPager.setReservedHeight(StbApp.dp2px(123));
        verticalViewPager.setPageScrollDuration(240);
        verticalViewPager.setOffscreenPageLimit(2);
        footerTipsStub = view.findViewById(R.id.footer_tips_layout);

        // Header visibility is only forced in the new list layout; otherwise the layout file
        // decides.
        if (UserActivity.useNewListLayout) {
            if (BusinessConfig.sIsShowUserListTopKeyTips) {
                view.findViewById(R.id.common_header_layout).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.common_header_layout).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (titleTv != null) {
            titleTv.setText(title);
        }
        // Passing true pushes page info to the activity even while this fragment is not visible.
        setPageInfo(true);
    }

    public final void loadPoster() {
        // Undoes the pause set in onHiddenChanged, 300 ms after this call.
        mLoadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PosterUtils.setFetcherPause(getActivity(), false);
            }
        }, MSG_DELAY);
    }

    public abstract void onDelete();

    public abstract void onDeleteAll();

    /**
     * Must be called before the first showNoDataTips, because these values are read only when the
     * stub is inflated.
     */
    protected void setNoDataRes(String text, int imgRes) {
        mNoDataTvResId = text;
        mNoDataIvResId = imgRes;
    }

    protected void setSelector(int resId) {
        Drawable focusDrawable = getActivity().getResources().getDrawable(resId);
        mSelectorLayout.getViewGroupSelector().setSelector(focusDrawable);
    }

    protected void setSelector(Drawable focusDrawable) {
        mSelectorLayout.getViewGroupSelector().setSelector(focusDrawable);
    }

    public VerticalViewPager2 getVerticalViewPager() {
        return verticalViewPager;
    }

    public ViewGroupSelector getViewGroupSelector() {
        return mSelectorLayout.getViewGroupSelector();
    }

    public ViewGroup getHostView() {
        return mSelectorLayout.getViewGroupSelector().getHost();
    }

    protected void showNoDataTips(boolean visible) {
        // The stub is inflated once per view. The theme id comes from the class name, e.g.
        // CommonUseFragment loses "Fragment" and is lowercased to "user.empty.commonuse".
        if (noDataLayout == null) {
            noDataLayout = noDataStub.inflate();
            noDataTv = noDataLayout.findViewById(R.id.no_data_tv);
            noDataIv = noDataLayout.findViewById(R.id.no_data_iv);
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            String themeId = "user.empty." + getClass().getSimpleName().replace("Fragment", "").toLowerCase(Locale.ROOT);
            ThemeManager.ButtonItem item = ThemeManager.getButton(themeId);
            Log.d(TAG, "showNoDataTips id = " + themeId + ", item = " + item);
            if (item != null) {
                item.focusable = false;
                // With a theme button, the image is cleared so only the themed background and text
                // show.
                noDataIv.setImageDrawable(null);
                ThemeWidgetBuilder.setBgStyle(noDataIv, theme, item, 0.0f);
                ThemeWidgetBuilder.setTextStyle(theme, item, noDataTv);
                ThemeWidgetBuilder.setText(noDataTv, item);
            } else {
                noDataIv.setImageResource(mNoDataIvResId);
                noDataTv.setText(mNoDataTvResId);
            }
        }
        // After inflation, ViewStub.setVisibility applies to the inflated view; the pager and
        // header are shown exactly when the empty state is hidden.
        noDataStub.setVisibility(visible ? View.VISIBLE : View.GONE);
        verticalViewPager.setVisibility(visible ? View.GONE : View.VISIBLE);
        mHeaderTipsLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    protected void setPage(String currentPage, String allPage) {
        currentPgTv.setText(currentPage);
        totalPgTv.setText(allPage);
        setPageInfo(false);
    }

    public void setPageInfo(boolean hasTotalPage) {
        // Only updates when visible, unless forced. The last character of the total text is
        // dropped, so current "2" and total "/5" plus one trailing character give "2/5". Empty
        // total text would make the end index -1 and throw. A result of "0/0" is sent as empty
        // text.
        if (getActivity() instanceof UserActivity && (isVisible() || hasTotalPage)) {
            UserActivity userActivity = (UserActivity) getActivity();
            String pageInfo = "" + currentPgTv.getText() + totalPgTv.getText().subSequence(0, totalPgTv.getText().length() - 1);
            if ("0/0".equals(pageInfo))
                pageInfo = "";
            userActivity.setPageInfo(pageInfo);
        }
    }

    protected void setCurrentPage(String currentPage) {
        currentPgTv.setText(currentPage);
        setPageInfo(false);
    }

    protected void showFooterTips(boolean visible) {
        if (footerTipsLayout == null) {
            footerTipsLayout = footerTipsStub.inflate();
            TextView line = footerTipsLayout.findViewById(R.id.end_line_text);
            if (line != null) {
                line.setText(StringConfig.textWithIconFont(StringConfig.sEndLineHint));
            }
        }
        // INVISIBLE keeps the footer's space reserved, unlike GONE.
        footerTipsStub.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setDeleteAllTips(String tipText) {
        deleteAllTips = tipText;
    }

    public void hideFocus() {
        // Needs noDataTv, so showNoDataTips must already have run on this view.
        noDataTv.requestFocus();
    }

    protected void setTips(String text) {
        StringConfig.setHtmlText(tipsTv, text);
    }

    protected void setHeaderTipsInfo(boolean deleteMode) {
        if (deleteMode) {
            setTips(StringConfig.sUserExitDeleteHint);
        } else {
            setTips(StringConfig.sUserMenuHint);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Swallows DPAD_UP so focus cannot leave upward; every other key is left unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return true;
        }
        return false;
    }

    public void showDialog() {
        // The left choice deletes one item via onDelete; the right choice opens a second
        // confirmation that runs onDeleteAll, showing deleteAllTips, so setDeleteAllTips should be
        // called first.
        DialogUtils.showLeftAndRightDialog(getActivity(), getResources().getDrawable(R.drawable.user_delete_icon_selector),
                getResources().getDrawable(R.drawable.user_delete_all_icon_selector), StringConfig.sDelSingleContent,
                StringConfig.sClearAllContent, new DialogUtils.OnLeftOrRightClickLienter() {

                    @Override
                    public void onRightClick() {
                        showDeleteAllDialog();
                    }

                    @Override
                    public void onLeftClick() {
                        onDelete();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    private void showDeleteAllDialog() {
        DialogUtils.showTwoLinesSelectDialog(getActivity(), getString(R.string.tips_confirm_clear), deleteAllTips, new DialogUtils.OnSelectListener() {
            @Override
            public void onConfirm() {
                onDeleteAll();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged");
        // Hiding pauses the poster fetcher and lets the subclass clean up. Showing reloads after
        // 300 ms, and loadPoster then waits another 300 ms, so posters resume about 600 ms after
        // the page reappears.
        if (hidden) {
            PosterUtils.setFetcherPause(getActivity(), true);
            onHidden();
        } else {
            mLoadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateData();
                    loadPoster();
                }
            }, MSG_REQUEST_DATA_DELAY);
        }
    }

    public abstract void onHidden();

    @Override
    public abstract boolean focusable();
}
