/*
 * Builds a portal card with a round avatar, one identity line and a flipper listing the user's
 * purchased product packages with their expiry dates. The constructor lays out the children and
 * loads the avatar. bindData picks the identity text from the program's user-info type. It then
 * either hands the flipper's current view to commonOp(121) or splits bindpackages and asks
 * ProductPackageMaganger for the package list. The async callback reaches showPackageInfo, which
 * fills list. The flipper's overridden showNext then pages through that list two entries at a time
 * via showNextPackageInfo. Clicking the card opens the bound program.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.product.ProductPackageMaganger;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.topway.homed.widget.RoundedImageView;

import ipanel.join.ad.widget.SwitchAnimations;
import ipanel.join.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserInfoView extends LinearLayout implements SpecialMediaHolder.ICellView, View.OnClickListener {
    static final String TAG = UserInfoView.class.getSimpleName();
    /**
     * Formats package expiry dates in showNextPackageInfo and is also passed to commonOp in
     * bindData.
     */
    public SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
    protected Program data;
    protected ThemeManager.Theme theme;
    protected ImageFetcher imgFetcher;
    protected ThemeManager.AbsPosition position;
    RoundedImageView icon;
    TextView name;
    ViewFlipper flipper;

    public UserInfoView(Context context, ThemeManager.Theme theme, ImageFetcher imgFetcher, ThemeManager.AbsPosition position) {
        super(context);

        this.theme = theme;
        this.imgFetcher = imgFetcher;
        this.position = position;

        setClipChildren(false);
        setOrientation(android.widget.LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        android.widget.LinearLayout.LayoutParams lp;
        icon = new RoundedImageView(context);
        // The 65dp radius is half of the 130dp side, so the avatar is drawn as a circle.
        icon.setRadius(SysUtils.dp2px(65));
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        lp = new android.widget.LinearLayout.LayoutParams(SysUtils.dp2px(130), SysUtils.dp2px(130));
        // The negative top margin pulls the avatar 10dp above the top padding edge;
        // clipChildren(false) above lets it draw there.
        lp.topMargin = SysUtils.dp2px(-10);
        addView(icon, lp);

        // This zero-size spacer has weight 1, so it takes all leftover height and pushes the name
        // and the flipper to the bottom while the avatar stays at the top.
        View av = new View(context);
        lp = new android.widget.LinearLayout.LayoutParams(0, 0);
        lp.weight = 1;
        addView(av, lp);

        name = new TextView(context);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, name, theme.textDp24);
        lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(name, lp);

        // Each flip, automatic or manual, first switches children and then fills the newly current
        // child with the next page of packages.
        flipper = new ViewFlipper(context) {
            @Override
            public void showNext() {
                super.showNext();
                showNextPackageInfo();
            }
        };
        lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = SysUtils.dp2px(30);
        lp.topMargin = SysUtils.dp2px(16);
        lp.bottomMargin = SysUtils.dp2px(20);
        // Two TextView children let the in and out animations run between an outgoing and an
        // incoming page.
        for (int i = 0; i < 2; i++) {
            TextView c = new TextView(context);
            ThemeWidgetBuilder.setDefaultTextStyle(theme, c, theme.textDp18);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = Gravity.CENTER;
            flipper.addView(c, flp);
        }
        flipper.setInAnimation(SwitchAnimations.getInAnimation(context, SwitchAnimations.AnimationType.down_in_up_out));
        flipper.setOutAnimation(SwitchAnimations.getOutAnimation(context, SwitchAnimations.AnimationType.down_in_up_out));
        // The 5-second interval only applies once showPackageInfo calls startFlipping.
        flipper.setFlipInterval(5000);
        addView(flipper, lp);

        setBackgroundDrawable(StaticResources.buildRoundRect(theme.commonItemBgColor, SysUtils.dp2px(theme.posterCornerRaiusDp)));

        setFocusable(true);
        setOnClickListener(this);
        FocusConfig fConfig = new FocusConfig("main");
        fConfig.onTop(false);
        setTag(R.id.tag_focus_type, fConfig);

        // A theme image takes priority, then the logged-in user's "140x140" icon URL; otherwise
        // the avatar is cleared.
        ThemeManager.ImageItem ii = theme.getImgFile("portal_user_r130");
        if (ii != null) {
            theme.loadImage(icon, ii, imgFetcher);
        } else {
            if (StbApp.isLogin() && StbApp.currentLogin.icon_url != null) {
                imgFetcher.loadImage(StbApp.currentLogin.icon_url.get("140x140"), icon);
            } else {
                icon.setImageDrawable(null);
            }
        }
    }

    //用户包信息
    List<ResponsePackageidList.ProductPackage> list;
    /**
     * Index of the first package on the next page; it advances by 2 and wraps to 0.
     */
    int pkgIndex;

    /**
     * Writes up to two packages, starting at pkgIndex, into the current flipper child, separated
     * by four spaces. With 3 packages the pages show 0-1, then 2 alone; pkgIndex then becomes 4,
     * which is at least 3, so it resets to 0.
     */
    private void showNextPackageInfo() {
        TextView tv = (TextView) flipper.getCurrentView();
        StringBuilder sb = new StringBuilder();
        for (int i = pkgIndex; i < pkgIndex + 2; i++) {
            if (i < list.size()) {
                ResponsePackageidList.ProductPackage pack = list.get(i);
                if (sb.length() > 0) {
                    sb.append("    ");
                }
                // expired_time is multiplied as seconds into milliseconds for Date; the 1000L
                // literal keeps the product in long arithmetic.
                sb.append(pack.name).append("有效期：").append(format.format(new Date(pack.expired_time * 1000L)));
            }
        }
        tv.setText(sb.toString());
        pkgIndex += 2;
        if (pkgIndex >= list.size()) {
            pkgIndex = 0;
        }
    }

    /**
     * Sets the identity line and starts the package lookup; a null program leaves every view
     * unchanged.
     */
    @Override
    public void bindData(Program program) {
        this.data = program;
        if (data != null) {
            Log.d(TAG, "getUserInfoType = " + data.getUserInfoType());
            // Types 2 and 3 only write when logged in, and any other type value leaves the
            // previous name text in place.
            switch (data.getUserInfoType()) {
                case 1:
                    name.setText(HomedDataManager.getDeviceNo());
                    break;
                case 2:
                    if (StbApp.isLogin()) {
                        name.setText(StbApp.currentLogin.user_name);
                    }
                    break;
                case 3:
                    if (StbApp.isLogin()) {
                        name.setText(StbApp.currentLogin.nick_name);
                    }
                    break;
                case 4:
                    name.setText(System.getProperty("homed.external.id"));
                    break;
                case 5:
                    name.setText(HomedDataManager.getDeviceNo2());
                    break;
            }
            //bindpackages
            final String[] ids;
            Log.d(TAG, "data.bindpackages = " + data.bindpackages);
            // For type 4, or when no package ids are bound, ids stays null and the package lookup
            // is skipped.
            if (data.getUserInfoType() == 4 || data.bindpackages == null) {
                ids = null;
                StbApp.sApp.mOpApp.commonOp(121, flipper.getCurrentView(), format);
            } else {
                // The pipe is escaped because split takes a regex. An input made only of
                // separators, such as "|", gives an empty array, which clears the text.
                ids = data.bindpackages.split("\\|");
                if (ids.length > 0) {
                    // The result arrives through a callback; an empty or null result leaves the
                    // flipper text as it was.
                    ProductPackageMaganger.getInstance().getProductPackageList(new ProductPackageMaganger.ProductPackageListCallBack() {
                        @Override
                        public void packageInfoCallBack(ResponsePackageidList result) {
                            if (result != null && result.list != null && result.list.size() > 0) {
                                showPackageInfo(result, ids);
                            }
                        }
                    });
                } else {
                    TextView tv = (TextView) flipper.getCurrentView();
                    tv.setText("");
                }
            }
        }
    }

    /**
     * Rebuilds list in the order of ids, keeping only packages found in the result with
     * is_purchased == 1. If package_id repeats in the result, the last entry wins; a repeated id
     * in ids adds the package twice.
     */
    private void showPackageInfo(ResponsePackageidList result, String[] ids) {
        list = new ArrayList<>();
        pkgIndex = 0;

        Map<String, ResponsePackageidList.ProductPackage> map = new HashMap<>();
        for (ResponsePackageidList.ProductPackage pack : result.list) {
            // Keys are package_id turned into strings so they match the split id strings.
            map.put("" + pack.package_id, pack);
        }
        for (String id : ids) {
            ResponsePackageidList.ProductPackage pack = map.get(id);
            if (pack != null && pack.is_purchased == 1) {
                list.add(pack);
            } else {
                Log.d(TAG, "invalid package id " + id);
            }
        }
        Log.d(TAG, "showPackageInfo ids=" + ids + ", list size=" + list.size());
        // More than two packages need several pages, so the timer runs; one or two fit on one
        // page, which is filled once without animation.
        if (list.size() > 2) {
            flipper.startFlipping();
        } else if (list.size() > 0) {
            //第一个包
            showNextPackageInfo();
        }
    }

    @Override
    public void releaseBitmap() {
        flipper.stopFlipping();
        ImageWorker.releaseImageView(icon);
        ImageWorker.releaseViewBackground(this);
    }

    @Override
    public void onClick(View v) {
        if (data != null) {
            HomedDataManager.openApk(getContext(), data);
        }
    }

}
