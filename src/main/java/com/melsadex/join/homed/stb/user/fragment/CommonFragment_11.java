/*
 * Shows a grid of user icons and lets the viewer set one as their icon through a confirmation
 * dialog. On each resume, updateDisplay reads the first content item of the data provider. It
 * hands that item's icon list to a UserIconAdapter on the grid and keeps the item's two tip
 * strings for the dialog. Clicking a cell reads the icon stored in its image view's tag and opens
 * the dialog, whose confirm button passes that icon to the provider's setUserIcon. bindData
 * depends on the image fetcher obtained in onCreateView, which runs before onResume installs the
 * adapter.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.account.RespIconList;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_11;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

 /**
  * Expects dataProvider from the base class to be a CommonDataProvider_11 whose items are
  * contentItem_11; the casts in updateDisplay and on confirm throw otherwise.
  */
 public class CommonFragment_11 extends SuperCommonBaseFragment {
    public static final String TAG = CommonFragment_11.class.getSimpleName();
    public static final String EXTRA_ICON_URL = "extra_icon_url";

    private WeightGridLayout gridLayout;
    private TextView currentPageTv, totalPageTv, iconTypeTv;
    private ImageFetcher mFetcher;
    private SelectorRelativeLayout mSelector;
    private List<RespIconList.Icon> mIconUrls;
    private int page, totalPage;
    private List<LinearLayout> layoutList = new ArrayList<>();
    private List<MenuLabel> mMenuLables;
    /**
     * Tip lines for the confirmation dialog, filled by updateDisplay; until a content item has
     * been read they are null, which leaves the dialog's tip views empty.
     */
    String dialogTipsOneStr;
    String dialogTipsTwoStr;



    private OnItemClickListener<RespIconList.Icon> mClickListener = new OnItemClickListener<RespIconList.Icon>() {
        @Override
        public void OnItemClick(RespIconList.Icon item) {
            ToastHelper.showToast(getActivity().getBaseContext(),item.icon_id);
        }
    };
    private OnFocusListener<RespIconList.Icon> mFocusListener = new OnFocusListener<RespIconList.Icon>() {
        @Override
        public void onFocus(int position, RespIconList.Icon item) {
        }
    };

    /**
     * A null or empty list keeps whatever adapter the grid already has, so an earlier icon list
     * stays on screen.
     */
    public void showIconList(List<RespIconList.Icon> iconUrl) {
        if (iconUrl != null && !iconUrl.isEmpty()) {
            gridLayout.setAdapter(new UserIconAdapter(iconUrl));
        }
    }

    /**
     * The current page number is written as is, while the total goes through the page string
     * resource as a format argument.
     */
    public void showPage(int current, int total) {
        currentPageTv.setText(String.valueOf(current));
        totalPageTv.setText(String.format(getString(R.string.page), total));
    }

    @Override
    public void updateDisplay() {
        super.updateDisplay();
        Log.d(TAG, "updateDisplay: dataProvider = "+dataProvider);
        // Only the first content item is used; a null or empty list leaves the grid and both tip
        // strings as they were.
        if (dataProvider.currentContentList != null && dataProvider.currentContentList.size() > 0)
        {
            SuperDataProviderFragment.BaseContentItem item = dataProvider.currentContentList.get(0);
            List<RespIconList.Icon> mIconUrls = ((CommonDataProvider_11.contentItem_11) item).mIconUrls;
            showIconList(mIconUrls);
            dialogTipsOneStr = ((CommonDataProvider_11.contentItem_11) item).tipsOne;
            dialogTipsTwoStr = ((CommonDataProvider_11.contentItem_11) item).tipsTwo;


        }
    }

    private void showSetIconDialog(final RespIconList.Icon icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.dialog);
        final Window dialogWindow ;
        // The dialog is created before the click handlers are wired so that both anonymous
        // listeners can capture it and dismiss it.
        final AlertDialog dialog = builder.create();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.user_dialog_two_line, null);
        TextView confirmTv = (TextView) dialogView.findViewById(R.id.confirm_tv);

        TextView tipsOneTv = (TextView) dialogView.findViewById(R.id.tips_one_tv);
        TextView tipsTwoTv = (TextView) dialogView.findViewById(R.id.tips_two_tv);

        tipsOneTv.setText(dialogTipsOneStr);
        tipsTwoTv.setText(dialogTipsTwoStr);


        ThemeManager.Theme theme = ThemeManager.mainTheme;
        int radius = SysUtils.dp2px(10);
        Drawable defaultBg = getResources().getDrawable(R.drawable.user_delete_dialog_bg_def);

        // Confirm hands the chosen icon to the provider and then closes the dialog; cancel only
        // closes it.
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CommonDataProvider_11) dataProvider).setUserIcon(icon);
                dialog.dismiss();
            }
        });
        TextView cancelTv = (TextView) dialogView.findViewById(R.id.cancel_tv);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Without a theme both buttons keep the backgrounds defined in the dialog layout.
        if (theme!=null) {

            // Each button gets a drawable that pairs a 10 dp rounded rectangle in the theme's
            // focus colour with the default dialog background.
            confirmTv.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, radius), defaultBg));
            cancelTv.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, radius), defaultBg));
        }
        dialog.show();
        // The content view is set after show(), because AlertDialog installs its own layout when
        // it is first shown and would replace a view set before that.
        dialog.setContentView(dialogView);
        // getWindow() is checked for null before the background behind the dialog is dimmed by
        // 0.8.
        dialogWindow = Objects.requireNonNull(dialog.getWindow());
        dialogWindow.setDimAmount(0.8f);

    }

    private void showMsg(String msg) {
        Toast.makeText(getActivity().getBaseContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_fragment_common_11, null);
        initView(view);
        // The shared fetcher is needed by UserIconAdapter.bindData to load each cell's image.
        mFetcher = SharedImageFetcher.getSharedFetcher(getActivity().getBaseContext());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    private void initView(View v) {

        ThemeManager.Theme theme = ThemeManager.mainTheme;

        int radius = SysUtils.dp2px(0);
        StaticResources.buildRoundRect(theme.primaryFocusColor, radius);
        StaticResources.buildRoundRect(theme.commonItemBgColor, radius);

        mSelector = (SelectorRelativeLayout) v.findViewById(R.id.sr_layout);
        // The selector frame takes the theme's main focus drawable to mark the focused cell.
        mSelector.setSelector(theme.getFocusDrawable("main"));

        currentPageTv = (TextView) v.findViewById(R.id.current_page_tv);
        totalPageTv = (TextView) v.findViewById(R.id.total_page_tv);
        iconTypeTv = (TextView) v.findViewById(R.id.user_icon_type_tv);
        gridLayout = (WeightGridLayout) v.findViewById(R.id.grid_user_icon);

    }


    @Override
    public void onResume() {
        super.onResume();

        // Content is reread on every resume, so the icons and tip strings follow the provider's
        // current list.
        updateDisplay();
        setPageInfo(0,0,false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Horizontal, non-looping grid adapter with a line size of 4; each cell's image view carries
     * its icon in its tag so that a click can find which icon was chosen.
     */
    class UserIconAdapter extends ArrayLoopWeightGridAdapter<RespIconList.Icon> implements View.OnFocusChangeListener, View.OnClickListener {
        int mPosition;
        int totalNum;

        public UserIconAdapter(List<RespIconList.Icon> items) {
            super(24);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
            setLineSize(4);
            totalNum = items.size();
        }

        @Override
        protected void onPageChange(int currentPage, int totalPage) {
            super.onPageChange(currentPage, totalPage);
        }


        @Override
        public void bindData(View v, int position) {
            Log.d(TAG, "bindData: ");
            RespIconList.Icon icon = getItem(position);
            String iconUrl = getItem(position).getIconUrl();
            ImageView imageView = (ImageView)v.findViewById(R.id.img_head_icon);

            // The image is fetched by URL into the cell's image view, and the icon tag set next is
            // what onClick reads back.
            mFetcher.loadImage(iconUrl,imageView);
            imageView.setTag(icon);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            Log.d(TAG, "createView: ");
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_icon_item, parent,false);
            ImageView imageView = (ImageView)v.findViewById(R.id.img_head_icon);


            // Listeners are attached once when a cell is created; bindData only changes the image
            // and the tag.
            imageView.setOnClickListener(this);
            imageView.setOnFocusChangeListener(this);
            return v;
        }

        @Override
        public int getXSpace() {
            return StbApp.dp2px(25);
        }

        @Override
        public int getYSpace() {
            return StbApp.dp2px(25);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "onFocusChange: ");
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick: ");
            // The icon comes from the tag that bindData set on this image view.
            RespIconList.Icon icon = (RespIconList.Icon) v.getTag();
            showSetIconDialog(icon);
        }
    }

}
