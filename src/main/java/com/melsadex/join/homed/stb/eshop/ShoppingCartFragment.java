/*
 * Shows the user's shopping cart on a set-top box screen: a poster and a text area for the focused
 * product on top, a row of action buttons, and a horizontal pager of product tiles below. Cart
 * contents come from the cloud cart service, and selection is held locally as a set of excluded
 * product ids, so every product starts out selected. Moving focus between tiles makes that product
 * current; the delete and quantity buttons act on it, then fetch its extra parameters from either
 * the product service or the video service. Checkout pays for the selected products and then asks
 * the server to drop them from the cart, which triggers a reload when the screen resumes.
 */
package com.melsadex.join.homed.stb.eshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.FixedOrderLinearLayout;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.cloud.model.BaseResponse;
import com.melsadex.cloud.model.payment.CartProductsRequest;
import com.melsadex.cloud.model.payment.CartProductsResp;
import com.melsadex.cloud.model.payment.ModifyCartOperation;
import com.melsadex.cloud.model.payment.OrderRequest;
import com.melsadex.cloud.model.payment.ProductExtInfo;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.lib.data.shopping.HomedProduct;
import com.melsadex.join.homed.lib.data.shopping.ReqProductInfo;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.pay.PayDialogUtil;
import com.melsadex.join.homed.stb.pay.PayUtils;
import com.melsadex.join.homed.stb.pay.PaymentManager;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ShoppingCartFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag; the string constants below are set as button view tags and compared in onClick to
     * pick the action.
     */
    static final String TAG = ShoppingCartFragment.class.getSimpleName();

    static final String TAG_ALL = "all";
    static final String TAG_DEL = "del";
    static final String TAG_PLUS = "plus";
    static final String TAG_MINUS = "minus";
    static final String TAG_PAY = "pay";

    FixedOrderLinearLayout btn_line;
    ThemeManager.Theme theme;
    ThemeManager.TitleLine lineConfig;
    SelectorRelativeLayout root;
    ViewPager2 itemPager;

    TextView info1;
    TextView info2;
    TextView title;
    ImageFetcher imgFetcher;

    ServiceHelper sHelper;

    List<CartProductsResp.CartProduct> product_list;
    ImageView poster;
    TextView total;
    ProductAdapter adapter;
    TextView more;
    CartProductsResp.CartProduct current; //当前商品信息
    /**
     * Set while a delete or quantity request is in flight, so a second press is ignored until the
     * response arrives.
     */
    boolean busy = false;
    /**
     * Set once a post-payment cart removal gets a response; onResume then fetches the cart again.
     */
    boolean neeReload = false;

    /**
     * Ids of products the user has deselected. Storing exclusions rather than selections means new
     * or reloaded products count as selected unless their id is here.
     */
    Set<String> excludeIds = new HashSet<>();

    /**
     * Recomputed by updateTotal from the selected products; count is the number of selected
     * products, not the sum of their quantities.
     */
    int totalPay = 0;
    int count = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LayoutBuilder builder = new LayoutBuilder(ctx, SelectorRelativeLayout.class);
        // The root is a relative layout: the poster sits top-left at 770x432, the text column is
        // pushed right by a 770 margin to sit beside it, and the pager starts 432 below the top.
        root = builder.getView();

        poster = builder.add(FrameLayout.class).layout(770, 432)
                .addImage(ImageView.class).scaleType(ImageView.ScaleType.FIT_XY).layout(-1, -1)
                .getView();

        LayoutBuilder lb = builder.add(LinearLayout.class).layout(-1, 432)
                .padding(18, 50, 50, 0).clip(false, false)
                .margin(770, 0, 0, 0)
                .orientation(LinearLayout.VERTICAL);
        {
            lb = lb.add(LinearLayout.class).layout(-1, -2)
                    .gravity(Gravity.BOTTOM).orientation(LinearLayout.HORIZONTAL);
            title = lb.addText(TextView.class).text("购物车").color(0xFFFFFFFF).size(36).layout(-2, -2).getView();
            total = lb.addText(TextView.class).color(0xFFFFFFFF).size(20).layout(0, -2).weight(1).gravity(Gravity.RIGHT).getView();
            lb = lb.parent();
            info1 = lb.addText(TextView.class).color(0xFFFFFFFF).size(24).lineSpace(10, 1).maxLines(4).margin(0, 0, 34, 0).layout(-2, -2).getView();
            // Zero-height spacer with weight 1 takes the leftover height, pushing the next row to
            // the bottom of the column.
            lb.add(View.class).layout(-1, 0).weight(1);
        }
        {
            lb = lb.add(LinearLayout.class).layout(-1, -2)
                    .gravity(Gravity.BOTTOM).orientation(LinearLayout.HORIZONTAL);
            info2 = lb.addText(TextView.class).color(0xFFFFFFFF).size(24).lines(2).lineSpace(4, 1).layout(0, -2).weight(1).getView();
            // The "more" link opens the parameter dialog; showSpecs does nothing until getDesc has
            // something to show.
            more = lb.addText(TextView.class).text("更多").size(20).focusable(true)
                    .layout(-2, -2).padding(10, 6, 10, 6)
                    .click(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSpecs();
                        }
                    })
                    .getView();
        }
        lb = lb.parent();
        // Button row built by addBtns once the theme is known.
        btn_line = lb.add(FixedOrderLinearLayout.class).layout(-1, 80).clip(false, false).getView();
        itemPager = builder.add(ViewPager2.class)
                .layout(-1, -1).margin(0, 432, 0, 0)
                .padding(50, 20, 50, 20).clip(false, false).getView();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper is created here and shared by every request in this fragment, so each request
        // method sets the root URL (and headers where needed) right before calling.
        sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        imgFetcher = SharedImageFetcher.getNewFetcher(getActivity(), 3);

        Intent intent = getActivity().getIntent();
        // Theme and title-line config must be resolved before applyTheme and addBtns, which both
        // read them; lineConfig may still come back null.
        theme = ThemeManager.getTheme(intent.getStringExtra("theme"));
        String target = intent.getStringExtra("_target_");
        lineConfig = ThemeManager.getTitleLine(theme.id+"_"+target, target);
        applyTheme();
        addBtns();
        btn_line.requestFocus();
        // Focus goes to the button row first; the product tiles do not exist until getProducts'
        // response arrives.
        getProducts();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume reload = " + neeReload);
        // Reloading builds a fresh list and adapter, so excluded ids and the current product are
        // checked again against the new objects.
        if(neeReload){
            getProducts();
        }
    }

    /**
     * Closes the dialog held in the shared field, whether it came from checkout or from showSpecs,
     * and forgets it.
     */
    private void dismissDlg() {
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    public void onDestroy() {
        dismissDlg();
        super.onDestroy();
        imgFetcher.stopFetcher();
        sHelper.clearCallbackHandler();
    }

    /**
     * Removes existing buttons first, so calling this again does not duplicate them.
     */
    private void addBtns() {
        btn_line.removeAllViews();

        String names[] = {
                "去结算",
                "全选",
                "加1",
                "减1",
                "删除",
        };

        // Must stay in the same order as names: the button at index i gets names[i] as its label
        // and tags[i] as its action tag.
        String tags[] = {
                TAG_PAY,
                TAG_ALL,
                TAG_PLUS,
                TAG_MINUS,
                TAG_DEL,
        };

        for (int i = 0; i < names.length; i++) {
            String tag = tags[i];
            String name = names[i];
            LinearLayout btn = (LinearLayout) ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp24);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(SysUtils.dp2px(10), 0, SysUtils.dp2px(10), 0);

            TextView text = (TextView) btn.findViewById(ThemeWidgetBuilder.ID_NAME);
            text.setSingleLine(false);
            text.setMaxLines(2);
            text.setText(name);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (i > 0) llp.leftMargin = SysUtils.dp2px(10);
            // The pay button gets zero width and weight 1, so it stretches to fill whatever width
            // the other buttons leave.
            if(TAG_PAY.equals(tag)){
                llp.weight = 1;
                llp.width = 0;
            }
            ThemeManager.ButtonItem item = null;
            // With no title-line config, item stays null and the button keeps the theme's default
            // style and text.
            if (lineConfig != null) {
                item = lineConfig.getOtherView(tag);
            }
            ThemeWidgetBuilder.setButtonStyle(btn, theme, item, SysUtils.dp2px(6));
            ThemeWidgetBuilder.setButtonText(btn, item);
            btn.setOnClickListener(this);
            btn.setTag(tag);
            // Ids run 1000 to 1004 in button order.
            btn.setId(i + 1000);

            btn_line.addView(btn, llp);
        }
    }

    private void applyTheme() {
        root.setBackground(StaticResources.buildRoundRect(new int[]{0xFF24242C, 0xFF303246}, GradientDrawable.Orientation.TOP_BOTTOM, 0));

        ThemeWidgetBuilder.setDefaultTextStyle(theme, more, theme.textDp20);
        ThemeWidgetBuilder.setTextOnlyStyle(more, theme, lineConfig != null ? lineConfig.getOtherView("more") : null, SysUtils.dp2px(4));
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if(TAG_ALL.equals(tag)){
            // Ignored until the cart has loaded. Clearing the exclusions selects every product;
            // the pager is rebound so the check icons redraw, then totals are recomputed.
            if(product_list == null) return;
            excludeIds.clear();
            itemPager.rebindDataSetOrderly();
            updateTotal();
        } else if(TAG_DEL.equals(tag)) {
            del();
        } else if(TAG_PLUS.equals(tag)) {
            changeNum(true);
        } else if(TAG_MINUS.equals(tag)) {
            changeNum(false);
        } else if(TAG_PAY.equals(tag)) {
            pay();
        }
    }

    /**
     * Collects the products not in excludeIds, together with their ids and a merged copy of any
     * extern_data from their extended info, then starts payment through one of two flows.
     */
    private void pay() {
        if(product_list == null || product_list.size() == 0){
            return;
        }

        List<CartProductsResp.CartProduct> list = new ArrayList<>();
        List<String> pids = new ArrayList<>();
        ProductExtInfo mergeExtInfo = null;
        for(CartProductsResp.CartProduct p :product_list){
            if(excludeIds.contains(p.product_id)) continue;
            ProductExtInfo extInfo = PayUtils.getExtInfo(p);
            if(extInfo != null && extInfo.extern_data != null){
                // mergeExtInfo stays null when no selected product has extern_data, and is passed
                // to the confirm dialog as null.
                if (mergeExtInfo == null){
                    mergeExtInfo = new ProductExtInfo();
                }
                mergeExtInfo.mergeExtern(extInfo);
            }
            list.add(p);
            pids.add(p.product_id);
        }

        // Nothing to pay when every product is deselected.
        if(list.isEmpty()) return;
        // Any open dialog is closed before a new one can be stored in the same field.
        dismissDlg();

        if(PaymentManager.sMe.requireSelectPhoneOrAddress()){
            //此处增加手机号和地址询问
            PaymentManager.sMe.selectPhoneAndAddress((type, result) -> {
                // An empty phone or address result cancels the flow with -1 and leaves the cart
                // alone. Otherwise the order is placed with both install and pay type set to 1,
                // the result passed as the phone and no address object.
                if(TextUtils.isEmpty(result)) return -1;
                ProductOrderFragment.pay(getActivity(), 1, 1, result, null, list);
                // After the order starts, the paid products are removed from the server cart; the
                // local list is refreshed later through neeReload and onResume.
                del(pids);
                return 0;
            });
        } else {
            dialog = PayDialogUtil.getPaymentConfirmDialog(getActivity(), mergeExtInfo,
                    theme, new PayDialogUtil.DialogResultListener<OrderRequest>(){
                        @Override
                        public void onResult(OrderRequest result) {
                            ProductOrderFragment.pay(getActivity(), result.install_type, result.paytype, result.address.user_phone, result.address, list);
                            del(pids);
                        }
                    });
        }
        // In the phone-and-address flow dialog is still null from dismissDlg, so only the
        // confirmation dialog is shown here.
        if(dialog != null){
            dialog.show();
        }
    }
    /**
     * Current dialog, either the payment confirmation or the parameter panel; dismissDlg and
     * onDestroy close it.
     */
    Dialog dialog;

    /**
     * Removes several products from the server cart without touching the local list or the busy
     * flag. Any non-null response, success or not, marks the cart for a reload on the next
     * onResume.
     */
    private void del(List<String> pids){
        ModifyCartOperation req = new ModifyCartOperation();
        req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
        req.user_id = "" + HomedDataManager.getUserId();
        req.product_ids = pids;
        sHelper.setRootUrl(CloudApi.apiCart());
        sHelper.setContentType("application/json; charset=UTF-8");
        sHelper.setHeaders(CloudApi.getHeaders(true));

        sHelper.callServiceAsync(getActivity(), req, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if(result != null) neeReload = true;
            }
        });
    }

    /**
     * Deletes the focused product. The product is captured first, so a response that arrives after
     * focus has moved to another tile only clears busy and changes nothing else.
     */
    void del() {
        if(current == null || busy) return;
        final CartProductsResp.CartProduct last = current;
        ModifyCartOperation req = new ModifyCartOperation();
        req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
        req.user_id = "" + HomedDataManager.getUserId();
        req.product_ids = Collections.singletonList(current.product_id);
        sHelper.setRootUrl(CloudApi.apiCart());
        sHelper.setContentType("application/json; charset=UTF-8");
        sHelper.setHeaders(CloudApi.getHeaders(true));
        busy = true;
        sHelper.callServiceAsync(getActivity(), req, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                // Identity comparison: current changes whenever showProductDetails runs for a
                // different product object.
                if(last != current) {
                    busy = false;
                    return;
                }
                if(result != null && result.code == 0){
                    // On success the local list is edited in place and handed back to the adapter
                    // instead of fetching the cart again.
                    product_list.remove(last);
                    adapter.setItems(product_list);
                    updateTotal();
                    if(product_list.size() > 0){
                        // current still points at the deleted object, so showing the first
                        // remaining product passes the identity check in showProductDetails and
                        // refreshes the details. When the last product goes, the activity closes.
                        showProductDetails(product_list.get(0));
                    } else {
                        finish();
                    }
                } else {
                    warn(result != null && result.msg != null ? result.msg : "服务访问异常");
                }
                busy = false;
            }
        });
    }

    void changeNum(final boolean inc) {
        if(current == null || busy) return;
        // A quantity of 1 cannot be decreased; the user gets a message and no request is sent.
        if(current.count == 1 && !inc){
            Messager.show(StringConfig.sCartCantDecrease, 3000);
            return;
        }

        final CartProductsResp.CartProduct last = current;

        ModifyCartOperation req = new ModifyCartOperation();
        // Unlike del, this request names one product through product_id and sets the action to
        // increase or decrease.
        req.action = inc ? "inc_trolley_product_count" : "dec_trolley_product_count";
        req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
        req.user_id = "" + HomedDataManager.getUserId();
        req.product_id = current.product_id;
        sHelper.setRootUrl(CloudApi.apiCart());
        sHelper.setContentType("application/json; charset=UTF-8");
        sHelper.setHeaders(CloudApi.getHeaders(true));
        busy = true;
        sHelper.callServiceAsync(getActivity(), req, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if(last != current) {
                    busy = false;
                    return;
                }
                if(result != null && result.code == 0){
                    // The local count changes by one to match the server instead of reloading. For
                    // example, a count of 3 with inc false becomes 2, then the total and the
                    // tile's quantity label are redrawn.
                    current.count += (inc ? 1 : -1);
                    updateTotal();
                    itemPager.rebindDataSet();
                } else {
                    warn(result != null && result.msg != null ? result.msg : "服务访问异常");
                }
                busy = false;
            }
        });
    }

    void getProducts() {
        CartProductsRequest req = new CartProductsRequest();
        req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
        req.user_id = "" + HomedDataManager.getUserId();
        sHelper.setRootUrl(CloudApi.apiCart());
        sHelper.setContentType("application/json; charset=UTF-8");
        sHelper.setHeaders(CloudApi.getHeaders(true));
        sHelper.callServiceAsync(getActivity(), req, CartProductsResp.class, new ServiceHelper.ResponseHandlerT<CartProductsResp>() {
            @Override
            public void onResponse(boolean success, CartProductsResp result) {
                // An empty but non-null product list still counts as success and shows an empty
                // cart.
                if (result != null && result.result != null && result.result.product_list != null) {
                    showProducts(result.result.product_list);
                } else {
                    // The server message is used only when the code is non-zero and a message
                    // exists; otherwise a generic text is shown. onError also closes the activity.
                    onError(result != null && result.code != 0 && result.msg != null ? result.msg : "获取购物车信息异常");
                }
            }
        });
    }

    void getRecommends(){
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("num", "10");
        params.put("providerid", "zzsm");
        params.put("isdesc", "0");
        params.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
        sHelper.setRootUrl(HomedAPI.RECOMMEND_GET_RECOMMEND_BY_USER);
        sHelper.callServiceAsync(getActivity(), params, RespRecommendList2.class,
                new ServiceHelper.ResponseHandlerT<RespRecommendList2>() {
            @Override
            public void onResponse(boolean success, RespRecommendList2 result) {

            }
        });
    }

    /**
     * A new adapter is made on every load, so pages from an earlier load are replaced rather than
     * merged.
     */
    private void showProducts(List<CartProductsResp.CartProduct> product_list) {
        this.product_list = product_list;
        ThemeSelectorHelper.setupSelector(itemPager.getViewGroupSelector(), theme);
        itemPager.setPageMargin(SysUtils.dp2px(10));
        itemPager.setAdapter(adapter = new ProductAdapter(product_list));
        if (product_list.size() > 0) {
            // With an empty list no product becomes current, and the delete and quantity buttons
            // then do nothing.
            showProductDetails(product_list.get(0));
        }
        updateTotal();
        PaymentManager.sMe.maybeGetPhoneNumber();
    }

    /**
     * Sums the line totals of the selected products. A valid preorder price wins over the discount
     * price, and a product with neither adds nothing but is still counted. Example: A has
     * preorder_price "5000" and count 2, and B is excluded; totalPay becomes 10000 and count
     * becomes 1.
     */
    void updateTotal(){
        totalPay = 0;
        count = 0;
        for(CartProductsResp.CartProduct p :product_list){
            if(excludeIds.contains(p.product_id)) continue;
            count ++;
            ProductExtInfo extInfo = PayUtils.getExtInfo(p);
            if(PayUtils.isValidPrice(extInfo.preorder_price)){
                totalPay += Integer.parseInt(extInfo.preorder_price) * p.count;
            } else if(PayUtils.isValidPrice(extInfo.discount_price)){
                totalPay += Integer.parseInt(extInfo.discount_price) * p.count;
            }
        }
        StringConfig.setHtmlText(total, "合计金额 <i><font color='#D91B13' size='32'>" + "￥" + "</font><font color='#D91B13' size='43'>" + PayUtils.formatPrice(totalPay) + "</font></i>");

        // The pay button is found by its tag; its label then shows the selected count, such as
        // "去结算(1)".
        View pay = btn_line.findViewWithTag(TAG_PAY);
        if (pay != null) {
            TextView tv = (TextView) pay.findViewById(ThemeWidgetBuilder.ID_NAME);
            tv.setText("去结算(" + count + ")");
        }
    }

    /**
     * Called when a tile gains focus and after a load or delete. Returning early for the same
     * object keeps repeated focus events from refetching details.
     */
    public void showProductDetails(CartProductsResp.CartProduct product) {
        if (current == product) return;
        current = product;

        ProductExtInfo extInfo = PayUtils.getExtInfo(product);
        // Builds up to three lines: the name, a price line, and the video name. With a valid
        // preorder price the middle line shows deposit and balance; otherwise it shows the
        // discount price.
        StringBuilder sb = new StringBuilder(extInfo.series_second_name).append("\n");
        if(PayUtils.isValidPrice(extInfo.preorder_price)){
            sb.append("定金￥");
            sb.append(PayUtils.formatPrice(extInfo.preorder_price));
            sb.append("; ");
            sb.append("尾款￥");
            sb.append(PayUtils.formatPrice(extInfo.down_payment));
            sb.append("\n");
        } else {
            sb.append("价格￥");
            sb.append(PayUtils.formatPrice(extInfo.discount_price));
            sb.append("\n");
        }
        sb.append(extInfo.video_name);

        info1.setText(sb.toString());
        // When no picture comes back, the poster falls back to the default image instead of
        // keeping the previous product's.
        List<String> list = extInfo.getPictureList(1, "1080");

        if (list != null && list.size() > 0) {
            imgFetcher.loadImage(list.get(0), poster);
        } else {
            poster.setImageDrawable(StaticResources.getPosterDefault());
        }

        // Clears the previous video, parameters and text before fetching, so the details of the
        // last product are not shown while the request runs.
        id = extInfo.video_id;
        video = null;
        homedProduct = null;
        info2.setText(null);
        // A product id selects the shopping product service, which supplies a parameter list;
        // without one, the video service supplies a description.
        if(!TextUtils.isEmpty(extInfo.product_id)){
            getProductInfo(extInfo.product_id);
        } else {
            getVideoInfo();
        }
    }

    /**
     * Details of the current product: the video id, and whichever of the two responses was fetched
     * for it. getDesc reads video and homedProduct.
     */
    String id;
    Video video;
    HomedProduct homedProduct;

    private void getProductInfo(String productid) {
        // The product is captured so a response that arrives after focus has moved to another
        // product is dropped.
        final CartProductsResp.CartProduct last = current;
        sHelper.setRootUrl(HomedAPI.HOST_SLAVE + "/shopping/get_productInfo");
        ReqProductInfo req = new ReqProductInfo();
        req.accesstoken = HomedDataManager.getToken();
        req.productid = Long.parseLong(productid);

        sHelper.callServiceAsync(getActivity(), req, HomedProduct.class, new ServiceHelper.ResponseHandlerT<HomedProduct>() {
            @Override
            public void onResponse(boolean success, HomedProduct result) {
                if(last != current) return;
                // A response without at least one option counts as a failure, and on this path a
                // failure closes the activity.
                if(result != null && result.isSuccess() && result.option != null && result.option.size() > 0) {
                    homedProduct = result;
                    info2.setText("参数\n" + getDesc());
                } else {
                    onError("获取商品信息异常");
                }
            }
        });
    }

    private void getVideoInfo() {
        // Stale responses are found by comparing video id strings rather than product objects, so
        // a response still applies if the new current product has the same video id.
        final String lastId = id;
        sHelper.setRootUrl(HomedAPI.MEDIA_VIDEO_GET_INFO);
        RequestParams requestParams = new RequestParams();
        HomedDataManager.fillCommonParams(requestParams);
        requestParams.put("videoid", id);

        sHelper.callServiceAsync(getActivity(), requestParams, Video.class,
                new ServiceHelper.ResponseHandlerT<Video>() {
            @Override
            public void onResponse(boolean success, Video result) {
                if(!TextUtils.equals(lastId, id)) {
                    Log.d(TAG, "drop unmatch resp lastId = " + lastId +", id=" + id);
                    return;
                }
                if(result != null && result.isSuccess()) {
                    video = result;
                    video.video_id = id;
                    info2.setText("参数\n" + getDesc());
                } else {
                    // On this path a failure only shows a message and the screen stays open.
                    Messager.show("获取商品信息异常", 3000);
                }
            }
        });
    }

    /**
     * The video description comes first; otherwise each product parameter becomes a "desc： value"
     * line. For example, a single parameter 颜色 with value 黑 gives "颜色： 黑\n". Returns null when
     * neither is available.
     */
    public String getDesc() {
        String desc = null;
        if(video != null){
            desc = video.desc;
        } else if(homedProduct != null && homedProduct.parameter != null && homedProduct.parameter.size() > 0){
            StringBuilder b = new StringBuilder();
            for(HomedProduct.Parameter p :homedProduct.parameter){
                b.append(p.desc);
                b.append("： ");
                b.append(p.value);
                b.append("\n");
            }
            desc = b.toString();
        }
        return desc;
    }

    private void showSpecs() {
        Context ctx = getActivity();
        String desc = getDesc();
        // No dialog is shown until a details response has been stored, or when the fragment is
        // detached.
        if(ctx == null || desc == null) return;

        // Full-screen translucent dialog whose content is an 840-wide panel on the right. It is
        // kept in the dialog field so dismissDlg can close it.
        dialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        LayoutBuilder builder = new LayoutBuilder(ctx, ipanel.join.widget.FrameLayout.class);
        LayoutBuilder lb = builder.add(LinearLayout.class).layout(840, -1)
                .layoutGravity(Gravity.RIGHT)
                .bg(StaticResources.buildRoundRect(new int[]{0, 0xEE000000, 0xEE000000, 0xEE000000}, 0))
                .padding(280, 40, 40, 0)
                .orientation(LinearLayout.VERTICAL).clip(false, false);
        lb.addText(TextView.class).size(theme.textDp40).color(0xFFFFFFFF).text("参数").layout(-2, -2);
        TextView tv = lb.addText(TextView.class).size(theme.textDp30).color(0xFFFFFFFF).text(desc).layout(-2, -2).margin(0, 0, 36, 0).getView();
        // 使其可以滚动
        tv.setMovementMethod(new ArrowKeyMovementMethod());
        tv.setLineSpacing(SysUtils.dp2px(20), 1);

        dialog.setContentView((View) builder.getView());
        dialog.show();
    }

    /**
     * Shows a message for 3000 ms and leaves the screen open, unlike onError.
     */
    private void warn(String msg){
        Messager.show(msg, 3000);
    }

    /**
     * Used for failures that leave the screen with nothing useful to show: the message is
     * displayed and the activity closes.
     */
    private void onError(String msg) {
        Messager.show(msg, 3000);
        finish();
    }

    /**
     * Skipped when the fragment is no longer attached, because getActivity then returns null.
     */
    private void finish(){
        Activity activity = getActivity();
        if(activity != null) activity.finish();
    }

    /**
     * Called by a tile click. It flips the product's id in or out of the exclusion set, then
     * redraws the check icons and the totals.
     */
    public void toggleSelect(CartProductsResp.CartProduct data) {
        if(excludeIds.contains(data.product_id)){
            excludeIds.remove(data.product_id);
        } else {
            excludeIds.add(data.product_id);
        }
        itemPager.rebindDataSetOrderly();
        updateTotal();
    }

    /**
     * Builds and fills one tile per cart product. Each tile is tagged with its product so clicks
     * toggle selection and focus makes it the current product.
     */
    class ProductAdapter extends ArrayPagerAdapter<CartProductsResp.CartProduct> implements View.OnClickListener, View.OnFocusChangeListener{

        /**
         * View ids used only inside one tile, so bindData can find the views that createView made.
         */
        int idBml = 99;
        int idImg = 100;
        int idNum = 101;
        int idCheck = 102;
        int idName = 103;

        public ProductAdapter(List<CartProductsResp.CartProduct> list) {
            setItems(list);
        }

        @Override
        public void bindData(View page, int position) {
            CartProductsResp.CartProduct data = getItem(position);
            ProductExtInfo extInfo = PayUtils.getExtInfo(data);

            ImageView iv = (ImageView) page.findViewById(idImg);
            // The image is cleared first, so a reused tile does not show the previous product's
            // poster while the new one loads or when there is no URL.
            iv.setImageDrawable(null);
            String url = extInfo.getPosterUrl();
            if(!TextUtils.isEmpty(url)){
                imgFetcher.loadImage(url, iv);
            }

            iv = (ImageView) page.findViewById(idCheck);
            // The check icon is drawn only for selected products, meaning those not in excludeIds.
            if(!excludeIds.contains(data.product_id)){
                iv.setImageDrawable(StaticResources.buildIcon(0x14, 0xFFFFFFFF, 0x0E, "\u5936"));
            } else {
                iv.setImageDrawable(null);
            }

            TextView tv;
            tv = (TextView) page.findViewById(idNum);
            tv.setText("数量："+data.count);

            tv = (TextView) page.findViewById(idName);
            tv.setText(extInfo.series_second_name);
            // The tag gives onClick and onFocusChange the product behind this tile.
            page.setTag(data);
            page.setOnFocusChangeListener(this);
            page.setOnClickListener(this);
        }

        @Override
        public View createView(ViewGroup container, int position) {
            LayoutBuilder lb = new LayoutBuilder(container.getContext(), BaseMediaLayout.class)
                    .focusable(true);
            {
                BaseMediaLayout bml = lb.getView();
                bml.setRadius(SysUtils.dp2px(6));
                lb = lb.add(BaseMediaLayout.class).layout(-1, -2).id(idBml);
            }
            {
                BaseMediaLayout bml = lb.getView();
                bml.setRadius(SysUtils.dp2px(6));
                lb.addImage(ImageView.class).scaleType(ImageView.ScaleType.FIT_XY)
                        .bg(0xFFFFFFFF)
                        .layout(-1, 160).id(idImg);
                lb = lb.add(LinearLayout.class).orientation(LinearLayout.HORIZONTAL).layout(-1, 40)
                        .gravity(Gravity.CENTER_VERTICAL)
                        .bg(0xFF000000)
                        .padding(6, 0, 6, 0)
                        .addRule(RelativeLayout.BELOW, idImg);

                lb.addText(TextView.class).size(theme.textDp18).color(0xFFFFFFFF).layout(0, -2).weight(1)
                        .id(idNum);
                lb.addImage(ImageView.class).scaleType(ImageView.ScaleType.CENTER_INSIDE)
                        .bg(StaticResources.buildRoundRect(theme.commonItemBgColor, SysUtils.dp2px(10)))
                        .layout(20, 20).id(idCheck);
            }
            // The name label sits below the media block and duplicates the parent's state, so its
            // text color and background follow the tile's focus.
            lb.root().addText(TextView.class, false).color(ResUtils.getColorList(theme.posterTextFocusColor, theme.primaryTextColor))
                    .size(theme.textDp24).singleLine(true).ellipse(TextUtils.TruncateAt.MARQUEE, -1)
                    .gravity(Gravity.CENTER)
                    .bg(ResUtils.getDrawableList(theme.getPosterFocusDrawable(0), new ColorDrawable(0)))
                    .layout(-1, -1).dupParentState(true).padding(4).addRule(RelativeLayout.BELOW, idBml).id(idName).attach();
            return (View) lb.root().getView();
        }

        @Override
        public float getPageWidth(int position) {
            // Reports each page as one eighth of the pager's width, so several tiles show side by
            // side.
            return 1.0f/8;
        }

        @Override
        public int getPageType(int position) {
            return super.getPageType(position);
        }

        @Override
        public void onClick(View v) {
            CartProductsResp.CartProduct data = (CartProductsResp.CartProduct) v.getTag();
            toggleSelect(data);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            TextView tv = (TextView) v.findViewById(idName);
            // Selecting the TextView starts its marquee, so long names scroll only on the focused
            // tile.
            tv.setSelected(hasFocus);
            CartProductsResp.CartProduct data = (CartProductsResp.CartProduct) v.getTag();
            // Focus, not a click, decides which product is current for the delete and quantity
            // buttons.
            if(hasFocus) showProductDetails(data);
        }
    }
}
