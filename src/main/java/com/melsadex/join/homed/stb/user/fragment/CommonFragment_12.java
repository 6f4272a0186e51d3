/*
 * Shows either a row of portals or a list of purchased single films in one grid, chosen by what
 * the provider's first content item holds. updateDisplay reads that item's data_map: a "portal"
 * entry wins over a non-empty "singleFilms" entry, and an empty content list hides the grid area
 * and shows the no-data text. In portal mode, focusing a portal loads its thumbnail into the top
 * picture. The picture's visibility also decides what a click does: switch portal through the
 * provider, or else open column management after a child-lock check or start the portal's own
 * intent. Purchased films are listed with poster, description and time left before expiry.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.graphics.drawable.DrawableCompat;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;
import com.melsadex.join.homed.lib.data.feemanager.RespBoughtRecord;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_12;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.homed.stb.user.jx.utils.PosterUtils;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stbportal.ColumnManagementActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;
import java.util.Map;

/**
 * Expects dataProvider to be a CommonDataProvider_12 whose first content item is a ContentItem_12;
 * the casts in updateDisplay and on portal click throw otherwise.
 */
public class CommonFragment_12 extends SuperCommonBaseFragment {
    public static final String TAG = CommonFragment_12.class.getSimpleName();
    public static final String EXTRA_USER_ID = "extra_user_id";
    public static final String EXTRA_PORTAL_ID = "portal_id";

    private WeightGridLayout gridLayout;
    private PortalAdapter portalAdapter;
    private ImageView imgStyle;
    private ImageFetcher mFetcher;
    private SelectorRelativeLayout mSelector;
    /**
     * Read once when the fragment instance is constructed; a later reassignment of
     * ThemeManager.mainTheme does not change this field.
     */
    ThemeManager.Theme theme = ThemeManager.mainTheme;
    private RelativeLayout bottomBg;
    private TextView no_data;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_fragment_common_12, null);
        // The fetcher is set before initView and before any adapter is installed, since
        // showStyleImg loads through it.
        mFetcher = SharedImageFetcher.getSharedFetcher(getActivity().getBaseContext());
        initView(view);
        return view;
    }





    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
        setPageInfo(0,0,false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the no-data text on pause means it reappears only if the next updateDisplay again
        // finds no content.
        no_data.setVisibility(View.GONE);
    }

    @Override
    public void updateDisplay() {
        super.updateDisplay();
        Log.d(TAG, "updateDisplay: dataProvider = "+dataProvider);
        if (dataProvider.currentContentList != null && dataProvider.currentContentList.size() > 0)
        {
            Log.d(TAG, "updateDisplay: step1");
            SuperDataProviderFragment.BaseContentItem item = dataProvider.currentContentList.get(0);
            CommonDataProvider_12.ContentItem_12 item_12 = (CommonDataProvider_12.ContentItem_12) item;
            Map<String, Object> data_map = item_12.data_map;
            // A missing map returns early and leaves the visibility of every view as it was.
            if (data_map == null)
            {
                Log.d(TAG, "data_map=null");
                return;
            }
            // The portal entry takes precedence: when it is present, singleFilms is not examined
            // at all.
            if (data_map.get("portal") != null)
            {
                // showTopPic sets the top picture's visibility, and through that visibility it
                // also decides how portal clicks behave.
                if(item_12.showTopPic){
                    imgStyle.setVisibility(View.VISIBLE);
                }else{
                    imgStyle.setVisibility(View.GONE);
                }
                bottomBg.setVisibility(View.VISIBLE);
                showPortalPager((List<RespPortalList.Portal>) data_map.get("portal"),item_12.showTopPic);
            }else if(data_map.get("singleFilms") != null && ((List<RespBoughtRecord.Record>) data_map.get("singleFilms")).size() > 0){
                // A non-empty singleFilms list switches the grid to purchased films without a top
                // picture; an empty or absent list leaves the grid unchanged.
                imgStyle.setVisibility(View.GONE);
                bottomBg.setVisibility(View.VISIBLE);
                Log.d(TAG, "singlefilms:"+((List<RespBoughtRecord.Record>) data_map.get("singleFilms")).size());
                setSingleFilmPage((List<RespBoughtRecord.Record>) data_map.get("singleFilms"));

            }
            // The no-data text is hidden whenever a content item exists, even when neither map
            // entry matched.
            no_data.setVisibility(View.GONE);
        }else{
            Log.d(TAG, "updateDisplay: step2");
            // With no content item, the bottom area and top picture are hidden and only the
            // no-data text remains.
            bottomBg.setVisibility(View.GONE);
            imgStyle.setVisibility(View.GONE);
            no_data.setVisibility(View.VISIBLE);
        }
    }

    private void setSingleFilmPage(List<RespBoughtRecord.Record> singleFilms) {
        PurchaseAdapter adapter = new PurchaseAdapter(singleFilms);
        gridLayout.setAdapter(adapter);
    }

    private void initView(View v) {
        imgStyle = (ImageView) v.findViewById(R.id.img_style);

        gridLayout = (WeightGridLayout) v.findViewById(R.id.grid_style);


        Drawable drawable = theme.getFocusDrawable("main");
        // The focus drawable from the theme is tinted with a fixed colour before being used as the
        // selector; a theme that focuses by colour has none.
        if (drawable != null) {
            DrawableCompat.setTint(drawable, Color.parseColor("#F25B00"));
        }
        mSelector = (SelectorRelativeLayout) v.findViewById(R.id.sr_layout);
        mSelector.setSelector(drawable);
        bottomBg = (RelativeLayout) v.findViewById(R.id.rl_bottom_bg);
        // The bottom area behind the grid takes the theme's common item background colour.
        bottomBg.setBackgroundColor(theme.commonItemBgColor);
        no_data = (TextView) v.findViewById(R.id.no_data);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            // Up is consumed while focus is inside the grid, so focus cannot move upward out of
            // it; every other key goes to the base class.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (gridLayout.hasFocus()) {
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void showPortalPager(List<RespPortalList.Portal> portals,boolean showTopPic) {

        // Each call builds a new adapter, replacing the previous one on the grid.
        portalAdapter = new PortalAdapter(portals);
        gridLayout.setAdapter(portalAdapter);
        // When showTopPic is true and portals is not empty, get(0) is read for the initial
        // picture.
        if(showTopPic && !portals.isEmpty()) {
            showStyleImg(portals.get(0).thumb_url);
        }
    }

    private void showStyleImg(String styleUrl) {
        // Loading only while the picture is visible means no thumbnail is fetched when showTopPic
        // is false.
        if(imgStyle.getVisibility()==View.VISIBLE) {
            mFetcher.loadImage(styleUrl, imgStyle);
        }
    }

    /**
     * Portal cells store their Portal in the cell view's tag during bindData; the focus and click
     * handlers read it back from there.
     */
    class PortalAdapter extends ArrayLoopWeightGridAdapter<RespPortalList.Portal> implements View.OnFocusChangeListener, View.OnClickListener {
        public PortalAdapter(List<RespPortalList.Portal> items) {
            super(5);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public void bindData(View v, int position) {
            RespPortalList.Portal portal = getItem(position);

            TextView portal_name = (TextView) v.findViewById(R.id.tv_portal_name);
            ImageView portal_describe = (ImageView) v.findViewById(R.id.tv_portal_describe);
            LinearLayout ll_layout = (LinearLayout) v.findViewById(R.id.ll_user_manager);
            portal_name.setText(portal.portal_name);
            // Without an icon font, the cell's layout gets a fixed background; otherwise a 97 by
            // 97 white glyph built from the icon font goes into the image view.
            if (TextUtils.isEmpty(portal.icon_font)) {
                ll_layout.setBackground(getResources().getDrawable(R.drawable.pay_way_right_bg));
            } else {
                portal_describe.setImageDrawable(StaticResources.buildIcon(97, 97, Color.parseColor("#FFFFFFFF"), 97, portal.icon_font));
            }
            v.setTag(portal);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_portal_item, parent,false);
            TextView portal_name = (TextView) v.findViewById(R.id.tv_portal_name);
            // Name text switches between the theme's focus and normal text colours, and its
            // background pairs the focus colour with two transparent entries.
            portal_name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            portal_name.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor,Color.parseColor("#00000000"),Color.parseColor("#00000000")));

            v.setFocusable(true);
            v.setOnFocusChangeListener(this);
            v.setOnClickListener(this);

            return v;
        }

        @Override
        public int getXSpace() {
            return StbApp.dp2px(20);
        }

        @Override
        public int getYSpace() {
            return StbApp.dp2px(20);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus updates the top picture, and a cell whose tag is still null is
            // skipped.
            if (hasFocus) {
                RespPortalList.Portal current_focused_portal = (RespPortalList.Portal) v.getTag();
                if (current_focused_portal != null) {
                    showStyleImg(current_focused_portal.thumb_url);
                }
            }
        }

        @Override
        public void onClick(View v) {
            RespPortalList.Portal portal = (RespPortalList.Portal)v.getTag();
            // A visible top picture marks portal-switch mode: the click switches the provider to
            // this portal and shows a success toast with the portal's name.
            if(imgStyle.getVisibility() == View.VISIBLE) {
                ((CommonDataProvider_12)dataProvider).switch_portal(portal);
                ToastHelper.showToast(getActivity().getApplicationContext(), ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, portal.portal_name);
            }
            else {
                // Otherwise, a portal with this fixed name opens ColumnManagementActivity only
                // after the child-lock check passes; any other portal starts its own intent, if it
                // has one, from the application.
                if ("栏目管理".equals(portal.portal_name)) {
                    AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                        @Override
                        public void onVerifyResult(boolean result) {
                            // A failed check returns here without opening anything.
                            if (!result)
                                return;
                        startActivity(EntryRouter.getHostedEntry(ColumnManagementActivity.class));
                        }
                    });
                }else if(portal.intent != null){
                    StbApp.sApp.startActivity(portal.intent);
                }
            }
        }
    }

    /**
     * createView stores a PurchasedHolder in each cell's tag and bindData reads it back, so
     * bindData only works on views made by this adapter's createView.
     */
    class PurchaseAdapter extends ArrayLoopWeightGridAdapter<RespBoughtRecord.Record> implements View.OnFocusChangeListener, View.OnClickListener {
        public PurchaseAdapter(List<RespBoughtRecord.Record> items) {
            super(5);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        @Override
        public void bindData(View convertView, int position) {
            final PurchasedHolder holder = (PurchasedHolder) convertView.getTag();
            RespBoughtRecord.Record record = getItem(position);
            holder.nameTv.setText(record.program_name);


            String url = PosterUtils.getPoster(null, record.poster_list);

            // The default poster is set as the background first, so a record without a poster URL
            // still shows it.
            holder.posterIv.setBackgroundDrawable(StaticResources.getPosterDefault());

            if (!TextUtils.isEmpty(url)) {
                SharedImageFetcher.getSharedFetcher(getActivity().getApplicationContext()).loadImage(url, holder.posterIv);
            }

            holder.descTv.setText(record.desc);
            // expired_time is in seconds and is scaled to milliseconds before the current time is
            // subtracted. Example: 30 hours left gives 108,000,000 ms, at least one day but under
            // three, so the day branch formats toDay(108000). An already expired record gives a
            // negative interval and falls into the hour branch.
            long interval = record.expired_time * 1000L - System.currentTimeMillis();
            String deadLineStr;

            // under one day: hours left; under three days: days left; otherwise the expiry date
            if (interval < 86400000L) {
                deadLineStr = String.format("%d小时后到期", DateUtils.toHour(interval / 1000));
            } else if (interval < 259200000L) {
                deadLineStr = String.format("%d天后到期", DateUtils.toDay(interval / 1000));
            } else {
                deadLineStr = String.format("%s到期", DateUtils.toY_M_D(record.expired_time * 1000L));
            }


            holder.deadlineTv.setText(deadLineStr);


            // Each bind replaces the cell's focus listener with one that does nothing.
            convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });
            // The delete icon is hidden for every record in this list.
            holder.delete.setVisibility(View.GONE);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            // Inflated with no parent, so the inflater does not apply the root element's layout
            // parameters from XML.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_purchased_weight_grid_item, null);
            PurchasedHolder holder = new PurchasedHolder(view);
            view.setTag(holder);
            view.setFocusable(true);
            return view;
        }

        /**
         * Looks up the item's child views once and styles the name with the theme's focus and text
         * colours, so bindData only has to set content.
         */
        class PurchasedHolder {
            TextView nameTv;
            TextView descTv;
            TextView deadlineTv;
            ImageView posterIv;
            View delete;
            View shadow;

            public PurchasedHolder(View view) {
                nameTv = (TextView) view.findViewById(R.id.purchased_name_tv);
                descTv = (TextView) view.findViewById(R.id.desc_tv);
                deadlineTv = (TextView) view.findViewById(R.id.deadline_tv);
                posterIv = (ImageView) view.findViewById(R.id.poster_iv);
                delete = view.findViewById(R.id.delete_iv);
                shadow = view.findViewById(R.id.shadow);

                ThemeManager.Theme theme = ThemeManager.mainTheme;

                nameTv.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));

                nameTv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            }
        }
    }


}
