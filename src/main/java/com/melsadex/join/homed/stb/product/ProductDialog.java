/*
 * Shows a full-screen translucent product pop-up. The constructor inflates the layout, wires the
 * views and the buy button, then fetches product info by id without blocking. When the response
 * arrives, it fills in the price, title and poster; a failed or empty response shows a short
 * message and closes the dialog. Buy launches the product and dismisses, and while started the
 * dialog closes itself on an Otto dongle event with rcType 1.
 */
package com.melsadex.join.homed.stb.product;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.shopping.HomedProduct;
import com.melsadex.join.homed.lib.data.shopping.ReqProductInfo;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.widget.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * @Description: 商品弹窗
 */
public class ProductDialog extends Dialog {
    /**
     * Per-dialog request helper, created and set to JSON in init before getProductInfo points it
     * at the product info endpoint.
     */
    private ServiceHelper sHelper;
    /**
     * Optional caption; when non-empty it replaces the product name as the title, and the title is
     * drawn at 24 instead of 32.
     */
    private String msg;

    public RoundedImageView poster;
    public TextView tip;
    public TextView buy;
    public TextView title;
    public TextView price;

    public ProductDialog(Context context, String productId, String msg ) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The layout must be set before init, because init looks up every view with findViewById.
        setContentView(R.layout.product_dialog);
        this.msg = msg;
        init(productId);
    }

    private void init(final String productId) {
        sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

        final BaseMediaLayout linearLayout = (BaseMediaLayout) findViewById(R.id.product_LL);
        linearLayout.setRadius(SysUtils.dp2px(10));
        tip = (TextView) findViewById(R.id.product_tip);
        title = (TextView) findViewById(R.id.product_name);
        price = (TextView) findViewById(R.id.product_price);
        buy = (TextView) findViewById(R.id.product_buy);
        /** 商品图片 */
        poster = (RoundedImageView) findViewById(R.id.product_img);
        poster.setRadius(SysUtils.dp2px(5));

        // Focus starts on the buy button, so it is the focused view as soon as the dialog shows.
        buy.requestFocus();
        buy.setBackgroundDrawable(StaticResources.buildRoundRect(Color.parseColor("#FF7300"), SysUtils.dp2px(30)));
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Program py = new Program();
                // productId must be a decimal number; otherwise Long.parseLong throws
                // NumberFormatException, both here and earlier in getProductInfo during
                // construction.
                py.id = Long.parseLong(productId);
                py.type = 17;
                HomedDataManager.launch(v.getContext(), py);
                dismiss();
            }
        });

        buy.setText("马上抢");
        tip.setText("按【返回】键关闭弹窗");
        tip.setIncludeFontPadding(false);

        // The tip takes its style from the theme's global_toast_default button entry when it
        // exists and otherwise keeps the layout's look; margins are applied only when the entry
        // has bounds.
        ThemeManager.ButtonItem bi = ThemeManager.getButton("global_toast_default");
        if (bi != null) {
            bi.focusable = false;

            ThemeManager.Theme mTheme = ThemeManager.mainTheme;
            ThemeWidgetBuilder.setTextStyle(mTheme, bi, tip);
            ThemeWidgetBuilder.setBgStyle(tip, mTheme, bi, SysUtils.dp2px(10));
            if (bi.bounds != null) {
                ThemeWidgetBuilder.setMargin((ViewGroup.MarginLayoutParams)tip.getLayoutParams(), bi.bounds);
            }
        }

        // 获取商品信息
        getProductInfo(productId);
    }

    public void getProductInfo(String productid){
        // Builds a request from the current token and the parsed id; the callback runs after the
        // constructor has returned, so the views start out unfilled.
        sHelper.setRootUrl(HomedAPI.HOST_SLAVE + "/shopping/get_productInfo");
        ReqProductInfo requestshopping = new ReqProductInfo();
        requestshopping.accesstoken = HomedDataManager.getToken();
        requestshopping.productid = Long.parseLong(productid);

        sHelper.callServiceAsync(StbApp.sApp, requestshopping, HomedProduct.class, new ServiceHelper.ResponseHandlerT<HomedProduct>() {
            @Override
            public void onResponse(boolean bFromCache, HomedProduct result) {
                // Null, unsuccessful and option-less responses all close the dialog after a 3000
                // ms message, so the first option read below always exists.
                if (result == null || !result.isSuccess() || result.option == null || result.option.size()<=0) {
                    Messager.show("商品信息获取失败", 3000);
                    dismiss();
                    return;
                }
                HomedProduct.Option pOption = result.option.get(0);
                // Only the first option's price is shown, divided by 100 and prefixed with the yen
                // sign.
                price.setText("￥"+ (pOption.current_price/100));
                title.setText(TextUtils.isEmpty(msg) ? result.product_name : msg);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextUtils.isEmpty(msg) ? 32 : 24);
                // Picture lookup falls back in three steps: the option's pictures for 1080, then
                // the product's for 1080, then the product's with an empty label; if none is
                // found, the poster is left as laid out.
                List<String> picloaction = pOption.getPictureList(1, "1080");
                if (picloaction.isEmpty()) picloaction = result.getPictureList(1, "1080");
                if (picloaction.isEmpty()) picloaction = result.getPictureList(1, "");
                if (picloaction.size() > 0){
                    Log.d("IOTProductDialog", "getProductInfo pictures.get(0)=" + picloaction.get(0));
                    BaseImageFetchTask task= SharedImageFetcher.getSharedFetcher(getContext()).getBaseTask(picloaction.get(0));
                    task.setSize(SysUtils.dp2px(160));
                    SharedImageFetcher.getSharedFetcher(getContext()).loadImage(task, poster);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on start and unregistered on stop, so dongle events close the dialog only
        // while it is shown.
        OttoUtils.registerOnUiThread(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        OttoUtils.getBus().unregister(this);
    }

    @Subscribe
    public void onOttoDongleState(OttoDongleState e){
        // Null events and any other rcType are ignored.
        if (e != null && e.rcType == 1) dismiss();
    }
}
