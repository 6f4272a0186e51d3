/*
 * Shows one order's details as a full-screen page: a column of category tabs on the left, a
 * content pager on the right, and action buttons in the title bar. The static show() call stores
 * the order and the starting tab, then starts a host activity. When the activity is created, the
 * fragment reads those statics, builds the tabs and picks the first content. When a tab gains
 * focus, showContent swaps the content pager's adapter to the product grid, the order summary, the
 * logistics or dispatch tracks (fetched once, then cached) or the invoice QR page. The top buttons
 * depend on the order status, and clicks on them lead to payment or to a cancel dialog and
 * request.
 */
package com.melsadex.join.homed.stb.eshop;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.VerticalViewPager2;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayAdapter;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.cloud.model.BaseResponse;
import com.melsadex.cloud.model.payment.OrderInfo;
import com.melsadex.cloud.model.payment.OrderOperation;
import com.melsadex.cloud.model.payment.ProductExtInfo;
import com.melsadex.cloud.model.payment.ProductInfo;
import com.melsadex.cloud.model.payment.RespLogistic;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.pay.PayDialogUtil;
import com.melsadex.join.homed.stb.pay.PayUtils;
import com.melsadex.join.homed.stb.pay.PaymentManager;
import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag; the invoice page logs through its own class-name lookup instead.
     */
    static final String TAG = OrderDetailsFragment.class.getSimpleName();
    ThemeManager.Theme theme;

    SelectorRelativeLayout root;
    TopTitleWidget titleLine;
    ThemeManager.TitleLine lineConfig;
    LinearLayout topBtnsLine;
    VerticalViewPager2 contentPager;
    VerticalViewPager2 categoryPager;
    TextView title;
    View line;

    ImageFetcher imgFetcher;
    ServiceHelper sHelper;

    /**
     * The tab whose content is shown now. It is compared by identity in showContent, in the tab
     * focus listener and in CategoryAdapter.bindData, so tabs must be the same BaseItem objects
     * built in showCategories.
     */
    BaseItem current;

    /**
     * Set by show() before the host activity starts and read in showCategories. Because it is
     * static, the values come from the latest show() call, not from the intent.
     */
    private static int sInitIndex = 0;
    private static OrderInfo sOrderInfo;
    /**
     * Cached logistics response. Once set, later visits to the logistics tab reuse it without a
     * new request.
     */
    private RespLogistic respLogistic;

    // action
    String tagPay = "立即付款";
    /**
     * Each label is both the button text and the button tag; onClick matches the clicked view's
     * tag against these same strings with equals.
     */
    String tagCancel = "取消订单";
    String tagAppointment = "预约安装";
    String tagSelfInstall = "自助安装";
    String tagCustomService = "联系售后";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LayoutBuilder builder = new LayoutBuilder(ctx, SelectorRelativeLayout.class);
        titleLine = builder.add(TopTitleWidget.class).layout(MATCH_PARENT, 72).getView();
        topBtnsLine = builder.add(LinearLayout.class).layout(WRAP_CONTENT, 72)
                .addRule(RelativeLayout.ALIGN_PARENT_RIGHT).orientation(LinearLayout.HORIZONTAL)
                .gravity(Gravity.CENTER_VERTICAL).margin(0, 56, 0, 0).getView();
        LayoutBuilder lb = builder.add(LinearLayout.class).layout(216, MATCH_PARENT)
                .bg(new ColorDrawable(ResUtils.tintAlpha(0.08f, Color.WHITE))).orientation(LinearLayout.VERTICAL)
                .addRule(RelativeLayout.BELOW, titleLine.getId());
        line = builder.add(View.class).layout(MATCH_PARENT, 1)
                .addRule(RelativeLayout.BELOW, titleLine.getId()).getView();

        title = lb.addText(TextView.class).text("订单详情").size(32).color(ResUtils.tintAlpha(0.85f, Color.WHITE))
                .layoutGravity(Gravity.CENTER_HORIZONTAL).margin(0, 0, 28, 0).layout(WRAP_CONTENT, WRAP_CONTENT)
                .getView();
        categoryPager = lb.add(VerticalViewPager2.class).layout(MATCH_PARENT, MATCH_PARENT)
                .padding(20, 22, 20, 22).clip(false, false).getView();

        contentPager = builder.add(VerticalViewPager2.class).layout(MATCH_PARENT, MATCH_PARENT)
                .margin(216, 0, 0, 0).addRule(RelativeLayout.BELOW, titleLine.getId())
                .padding(40, 22, 40, 22).clip(false, false).getView();
        root = builder.getView();
        return root;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        imgFetcher = SharedImageFetcher.getNewFetcher(getActivity(), 3);
        Intent i = getActivity().getIntent();
        theme = ThemeManager.getTheme(i.getStringExtra("theme"));
        String titleFlag = i.getStringExtra("_target_");
        lineConfig = ThemeManager.getTitleLine(theme.id + "_" + titleFlag, titleFlag);

        titleLine.bindData(theme, imgFetcher, lineConfig);

        applyTheme();
        showCategories();
        showTopBtns();
        categoryPager.requestFocus();
    }

    @Override
    public void onDestroy() {
        contentPager.setAdapter(null);
        sHelper.clearCallbackHandler();
        imgFetcher.stopFetcher();
        super.onDestroy();
    }

    private void applyTheme() {
        // Paints the root with a vertical gradient between two fixed colours and no corner radius;
        // the separator line takes the theme's primary focus drawable.
        root.setBackground(StaticResources.buildRoundRect(
                new int[]{0xFF24242C, 0xFF303246}, GradientDrawable.Orientation.TOP_BOTTOM, 0));
        line.setBackground(theme.getPrimaryFocusDrawable(0));
    }

    /**
     * Entry point. A null context returns without storing anything. Otherwise the order and index
     * go into statics, and the activity intent carries only this class's name in the "fragment"
     * extra. NO_HISTORY keeps the host activity out of the back stack once the user leaves it.
     */
    public static void show(Context ctx, OrderInfo order, int initIndex) {
        if (ctx == null) {
            return;
        }
        sOrderInfo = order;
        sInitIndex = initIndex;
        Intent intent = new Intent(ctx, StubActivityA.class);
        intent.putExtra("fragment", OrderDetailsFragment.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ctx.startActivity(intent);
    }

    void showCategories() {
        // Tab ids 0, 1 and 2 are parsed back to ints in showContent to choose the content. The
        // third tab's label depends on install_type being 1.
        int[] status = {0, 1, 2};
        String[] names = new String[3];
        names[0] = "商品列表";
        names[1] = "订单信息";
        names[2] = sOrderInfo.install_type == 1 ? "派单信息" : "物流信息";
        List<BaseItem> items = new ArrayList<>();
        for (int i = 0; i < status.length; i++) {
            BaseItem item = new BaseItem();
            item.id = String.valueOf(status[i]);
            item.name = names[i];
            items.add(item);
        }
        // invoice tab only when the order has a snapshot
        if (sOrderInfo.snapshot != null) {
            BaseItem item = new BaseItem();
            item.id = "10";
            item.name = "申请开票";
            items.add(item);
        }
        // Out-of-range start indexes fall back to the first tab. For example, index 3 on an order
        // without a snapshot gives only 3 items, so the index resets to 0.
        if (sInitIndex >= items.size()) {
            Log.d(TAG, "invalid initIndex " + sInitIndex + ", size = " + items.size());
            sInitIndex = 0;
        }
        // Content is chosen before the adapter is set, so current already points at the start tab
        // when CategoryAdapter.bindData marks the selected tab.
        showContent(items.get(sInitIndex));
        categoryPager.setPageMargin(SysUtils.dp2px(16));
        categoryPager.setAdapter(new CategoryAdapter(items));
        if (sInitIndex > 0) {
            // Posted so the jump runs after the pager has been attached and laid out; false skips
            // the page-scroll animation.
            categoryPager.post(new Runnable() {
                @Override
                public void run() {
                    categoryPager.setCurrentItem(sInitIndex, false);
                }
            });
        }
    }

    /**
     * Only the pay and cancel tags act. For pay, a first product whose type is "package" goes to
     * PaymentManager and returns early; every other order goes to ProductOrderFragment.pay. Only
     * the first product's type is checked.
     */
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tagCancel.equals(tag)) {
            cancelOrder(sOrderInfo);
        } else if (tagPay.equals(tag)) {
            if (sOrderInfo.product != null && sOrderInfo.product.size() > 0) {
                ProductInfo pi = sOrderInfo.product.get(0);
                if ("package".equals(pi.product_type)) {
                    PaymentManager.sMe.show(pi);
                    return;
                }
            }
            ProductOrderFragment.pay(v.getContext(), sOrderInfo);
        }
    }

    private void cancelOrder(final OrderInfo orderInfo) {
        // The dialog lists the cancel reasons, and the picked reason string is passed on with the
        // order to callCancelOder.
        PayDialogUtil.getOptionListDialog(getActivity(), theme, PayUtils.getCancelReasons(), (result) -> callCancelOder(result, orderInfo)).show();
    }

    /**
     * Sends a cancel_order operation with the chosen reason. It builds a separate helper rather
     * than the shared sHelper, so its root URL and headers do not change the logistics requests.
     * Code 0 counts as success. Any other result shows the server's msg, or a generic fallback
     * when the response or msg is null, for 3000 ms.
     */
    public void callCancelOder(String result, OrderInfo orderInfo) {
        OrderOperation req = new OrderOperation();
        req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
        req.action = "cancel_order";
        req.reason = result;
        req.order_id = orderInfo.order_id;
        ServiceHelper asyncHelper = ServiceHelper.createOneHelper();
        asyncHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        asyncHelper.setRootUrl(CloudApi.apiOrder());
        asyncHelper.setContentType("application/json; charset=UTF-8");
        asyncHelper.setHeaders(CloudApi.getHeaders(true));
        asyncHelper.callServiceAsync(getActivity(), req, BaseResponse.class, (success, result1) -> {
            if (result1 != null && result1.code == 0) {
                Messager.show("订单已取消", 3000);
            } else {
                Messager.show("取消订单失败，" + (result1 != null && result1.msg != null ? result1.msg : "服务异常"), 3000);
            }
        });
    }


    private void showContent(BaseItem item) {
        // The identity check skips rebuilding when the same tab regains focus. An id outside 0, 1,
        // 2 and 10 still becomes current but leaves the content unchanged, and a non-numeric id
        // would throw from parseInt.
        if (current != item) {
            current = item;
            switch (Integer.parseInt(item.id)) {
                case 0:
                    showProductList();
                    break;
                case 1:
                    showOrderInfo();
                    break;
                case 2:
                    showServiceInfo();
                    break;
                case 10:
                    showInvoiceInfo();
                    break;
            }
        }
    }

    private void showInvoiceInfo() {
        contentPager.setFocusable(false);
        contentPager.setAdapter(new InvoiceInfoAdapter(sOrderInfo));
    }

    private void showServiceInfo() {
        // Clearing the adapter first stops the previous tab's page from showing while the
        // logistics request is pending.
        contentPager.setFocusable(false);
        contentPager.setAdapter(null);
        getLogisticInfo();
    }

    private void getLogisticInfo() {
        // A cached response is shown at once. A missing order sends no request and leaves the
        // pager empty.
        if (respLogistic != null) {
            showTracks();
            return;
        }
        if (sOrderInfo == null) {
            return;
        }
        OrderOperation op = new OrderOperation();
        op.action = "query_logistics";
        op.order_id = sOrderInfo.order_id;
        op.app_id = SysUtils.getSysSpProp("ipanel.app.id");
        sHelper.setRootUrl(CloudApi.apiOrder());
        sHelper.setHeaders(CloudApi.getHeaders(true));
        // The response may arrive after the user has moved to another tab; showTracks checks that
        // itself. A null result is ignored, so a failed request leaves the tab empty and the next
        // visit retries.
        sHelper.callServiceAsync(getActivity(), op, RespLogistic.class, new ServiceHelper.ResponseHandlerT<RespLogistic>() {
            public void onResponse(boolean success, final RespLogistic result) {
                if (result != null) {
                    respLogistic = result;
                    showTracks();
                }
            }
        });
    }

    private void showTracks() {
        // Only builds the track page while the logistics tab (id "2") is still current, so a late
        // response cannot replace another tab's content.
        if (current != null && "2".equals(current.id)) {
            contentPager.setAdapter(new ServiceInfoAdapter());
        }
    }

    private void showOrderInfo() {
        contentPager.setFocusable(false);
        contentPager.setAdapter(new OrderInfoAdapter());
    }

    private void showProductList() {
        // Only the product tab sets up the pager's selector and its 32dp page margin, because
        // product cells are focusable; the other tabs turn the pager's focusability off.
        ThemeSelectorHelper.setupSelector(contentPager.getViewGroupSelector(), theme);
        contentPager.setPageMargin(SysUtils.dp2px(32));
        contentPager.setAdapter(new ProductAdapter(sOrderInfo.product));
    }


    class ProductAdapter extends ArrayPagerAdapter<ProductInfo> {

        public ProductAdapter(List<ProductInfo> list) {
            setItems(list);
        }

        public int getCount() {
            // Rounds up to whole pages of four. For example, 5 products give (5+3)/4 = 2 pages and
            // 8 give 2, while 0 products give 0 pages.
            return (super.getCount() + 3) / 4;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            return new WeightGridLayout(container.getContext());
        }

        @Override
        public void bindData(View page, int position) {
            WeightGridLayout grid = (WeightGridLayout) page;
            // Each page gets a grid over the same list, starting at four times the page index, so
            // page 1 shows items 4 to 7.
            grid.setAdapter(new ProductLineAdapter(items, position * 4));
        }

        @Override
        public float getPageWidth(int position) {
            return 0.44444445f;
        }
    }

    class ProductLineAdapter extends ArrayLoopWeightGridAdapter<ProductInfo> {
        int idImg = 100, idName = 101, idPrice = 102;

        public ProductLineAdapter(List<ProductInfo> list, int offset) {
            // Built with 4, matching the four products per page that ProductAdapter assigns, and
            // with looping off so a short last page does not wrap to earlier items.
            super(4);
            setEnableLoop(false);
            // Stores the shared list and the page's start offset in the inherited fields rather
            // than copying a sub-list.
            this.items = list;
            this.offset = offset;
        }

        @Override
        public int getXSpace() {
            return SysUtils.dp2px(32);
        }

        /**
         * Fills one product cell from the extension info that PayUtils derives from the product.
         */
        @Override
        public void bindData(View convertView, int position) {
            BaseMediaLayout bml = ((BaseMediaLayout) convertView);
            bml.setRadius(SysUtils.dp2px(theme.posterCornerRaiusDp));
            ProductInfo data = getItem(position);
            ProductExtInfo extInfo = PayUtils.getExtInfo(data);

            TextView name = ((TextView) bml.findViewById(idName));
            name.setText(extInfo.series_second_name);

            PosterList posterList;
            // Prefers the video poster list and falls back to the series poster list.
            if (extInfo.video_poster_list != null) {
                posterList = extInfo.video_poster_list;
            } else {
                posterList = extInfo.series_poster_list;
            }
            ImageView img = ((ImageView) bml.findViewById(idImg));
            // Clears the image first so a reused cell does not keep the previous product's poster
            // when this product has no URL or while the new one loads.
            img.setImageDrawable(null);
            if (posterList != null) {
                String url = posterList.getUrl(true, new String[]{"1080x1080"});
                if (!TextUtils.isEmpty(url)) {
                    imgFetcher.loadImage(url, img);
                }
            }

            TextView price = ((TextView) bml.findViewById(idPrice));
            StringBuilder sb = new StringBuilder();
            // Preorder products show the deposit and then the remaining balance in grey. Other
            // products show the discount price and then the struck-through original price in grey.
            // Two &#160; entities keep a visible gap, since plain spaces would collapse in the
            // HTML text.
            if (PayUtils.isValidPrice(extInfo.preorder_price)) {
                sb.append("定金￥").append(PayUtils.formatPrice(extInfo.preorder_price)).append("&#160;").append("&#160;");
                sb.append("<font color='#999999'>").append("尾款￥").append(PayUtils.formatPrice(extInfo.down_payment)).append("</font>");
            } else {
                sb.append("￥").append(PayUtils.formatPrice(extInfo.discount_price)).append("&#160;").append("&#160;");
                sb.append("<del><font color='#999999'>").append("￥").append(PayUtils.formatPrice(extInfo.origin_price)).append("</font></del>");
            }
            StringConfig.setHtmlText(price, sb.toString());
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            // The ids 100 to 102 let bindData find the image, name and price views. The name sits
            // below the image and the price below the name.
            LayoutBuilder builder = new LayoutBuilder(parent.getContext(), BaseMediaLayout.class)
                    .bg(0xFFE9EDF6).focusable(true);
            builder.addImage(ImageView.class).scaleType(ImageView.ScaleType.FIT_XY)
                    .layout(MATCH_PARENT, 218).id(idImg);
            builder.addText(TextView.class).size(theme.textDp24).color(0xFF111111)
                    .singleLine(true).margin(16, 16, 6, 0).layout(WRAP_CONTENT, WRAP_CONTENT).id(idName)
                    .addRule(RelativeLayout.BELOW, idImg);

            builder.addText(TextView.class).size(theme.textDp18).color(0xFFC13243)
                    .singleLine(true).margin(16, 16, 4, 0).layout(WRAP_CONTENT, WRAP_CONTENT).id(idPrice)
                    .addRule(RelativeLayout.BELOW, idName);
            return builder.getView();
        }
    }

    class TrackAdapter extends ArrayAdapter<RespLogistic.TrackInfo> implements View.OnFocusChangeListener {

        ListView listView;

        public TrackAdapter(Context context, List<RespLogistic.TrackInfo> objects, ListView listView) {
            super(context, 0, objects);
            this.listView = listView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are built only when there is no view to reuse. Ids 2 and 3 hold the track text
            // and its time, and both text views mirror the row's state so their state-dependent
            // colours follow the row's focus.
            if (convertView == null) {
                LayoutBuilder lb = new LayoutBuilder(parent.getContext(), LinearLayout.class).layout(MATCH_PARENT, WRAP_CONTENT).focusable(true).orientation(LinearLayout.VERTICAL);
                lb.addText(TextView.class, false).color(ResUtils.getColorList("#3AC709", "#FFFFFF")).size(theme.textDp28).layout(MATCH_PARENT, WRAP_CONTENT).dupParentState(true).id(2).attach();
                lb.addText(TextView.class, false).color(ResUtils.getColorList("#3AC709", "#FFFFFF")).size(theme.textDp24).layout(MATCH_PARENT, WRAP_CONTENT).dupParentState(true).id(3).attach().margin(0, 0, 6, 0);
                convertView = lb.root().getView();
                // The focus config is stored under a keyed tag, so the plain tag set to the
                // position below does not overwrite it.
                convertView.setTag(StbApp.tag_focus_type, new FocusConfig(null).noFocusFrame(true));
                convertView.setOnFocusChangeListener(this);
            }

            RespLogistic.TrackInfo info = getItem(position);

            TextView tv = (TextView) convertView.findViewById(2);
            tv.setText(info.context);

            tv = (TextView) convertView.findViewById(3);
            tv.setText(info.time);

            convertView.setTag(position);
            return convertView;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    }

    class ServiceInfoAdapter extends ArrayPagerAdapter<RespLogistic> {

        public ServiceInfoAdapter() {
            // A single page wrapping the cached response. This adapter is only created by
            // showTracks after respLogistic is set.
            setItems(Collections.singletonList(respLogistic));
        }

        @Override
        public void bindData(View page, int position) {
        }

        @Override
        public View createView(ViewGroup container, int position) {
            ListView listView = new ListView(container.getContext()) {
                @Override
                public void setSelectionFromTop(int position, int y) {
                    super.setSelectionFromTop(position, y);
                }
            };
            listView.setItemsCanFocus(true);
            listView.setDivider(new ColorDrawable(0));
            listView.setDividerHeight(SysUtils.dp2px(40));
            listView.setPadding(0,0,0,SysUtils.dp2px(80));
            listView.setClipChildren(false);
            listView.setClipToPadding(false);
            listView.setFocusable(false);
            List<RespLogistic.TrackInfo> list = respLogistic.getAllTracks();
            listView.setAdapter(new TrackAdapter(container.getContext(), list, listView));
            listView.setSelection(0);
            return listView;
        }
    }

    class OrderInfoAdapter extends ArrayPagerAdapter<OrderInfo> {
        int total = 0;
        int pay = 0;
        int s = 0, c = 0;
        int balance = 0;
        int discount;

        /**
         * Totals over all products with a price; products without one are skipped. total and pay
         * scale by count, while services and carriage are summed once per product. A product with
         * a deposit adds deposit times count to pay and balance times count to balance; otherwise
         * it adds fees times count to pay.
         */
        public OrderInfoAdapter() {
            for (ProductInfo pi : sOrderInfo.product) {
                if (pi.price != null) {
                    total += pi.price.org_fees * pi.counts;
                    s += pi.price.services;
                    c += pi.price.carriage;
                    if(pi.price.deposit > 0){ // 分期首期
                        pay += pi.price.deposit * pi.counts;
                        balance += pi.price.balance * pi.counts; // 分期需付尾款
                    }else{
                        pay += pi.price.fees * pi.counts;
                    }
                }
            }

            // Whatever the list price exceeds the amount paid now plus later. For example, one
            // product at org_fees 1000, count 2, fees 800 gives total 2000, pay 1600 and discount
            // 400. With deposit 100, balance 700 and count 1 at org_fees 1000, it gives pay 100,
            // balance 700 and discount 200.
            discount = total - pay - balance;
            setItems(Collections.singletonList(sOrderInfo));
        }

        @Override
        public void bindData(View page, int position) {
            // do nothing
        }

        @Override
        public View createView(ViewGroup container, int position) {
            LayoutBuilder lb = new LayoutBuilder(container.getContext(), LinearLayout.class).orientation(LinearLayout.VERTICAL);
            lb = lb.add(LinearLayout.class).orientation(LinearLayout.HORIZONTAL).layout(WRAP_CONTENT, WRAP_CONTENT);
            lb.addText(TextView.class).size(theme.textDp32).color(ResUtils.tintAlpha(0.7f, Color.WHITE)).text(buildLabels()).lineSpace(20, 1).layout(160, WRAP_CONTENT).gravity(Gravity.RIGHT);
            lb.addText(TextView.class).size(theme.textDp32).color(0xFFFFFFFF).text(buildValues()).lineSpace(20, 1).layout(WRAP_CONTENT, WRAP_CONTENT);

            lb = lb.parent().add(LinearLayout.class).orientation(LinearLayout.HORIZONTAL).margin(0, 0, 70, 0).layout(WRAP_CONTENT, WRAP_CONTENT).gravity(Gravity.BOTTOM);
            lb.addText(TextView.class).size(theme.textDp32).text(balance > 0 ? "需付订金：" : "需支付：").color(ResUtils.tintAlpha(0.7f, Color.WHITE)).gravity(Gravity.RIGHT).layout(160, WRAP_CONTENT);
            lb.addText(TextView.class).size(53).color(0xFFFFDCC0).text(Html.fromHtml("<small>￥</small>" + PayUtils.formatPrice(pay))).layout(WRAP_CONTENT, WRAP_CONTENT).margin(48, 0, 0, 0);
            return lb.root().getView();
        }

        private CharSequence buildValues() {
            // Line order must match buildLabels. The discount is negated for display, so 400 shows
            // as -400 after formatting.
            return sOrderInfo.order_id +
                "\n￥" + PayUtils.formatPrice(total) +
                "\n￥" + PayUtils.formatPrice(-discount) +
                "\n￥" + PayUtils.formatPrice(c) +
                "\n￥" + PayUtils.formatPrice(s) +
                "\n" + sOrderInfo.address.user_phone +
                "\n" + sOrderInfo.create_time;

        }

        private CharSequence buildLabels() {
            return "订单编号：\n商品总价：\n商品优惠：\n运费：\n服务费：\n收货电话：\n创建时间：";
        }
    }

    class InvoiceInfoAdapter extends ArrayPagerAdapter<OrderInfo> {

        public InvoiceInfoAdapter(OrderInfo orderInfo) {
            setItems(Collections.singletonList(orderInfo));
        }

        @Override
        public void bindData(View page, int position) {
            // do nothing
        }

        @Override
        public View createView(ViewGroup container, int position) {
            OrderInfo orderInfo = getItem(position);
            LayoutBuilder lb = new LayoutBuilder(container.getContext(), LinearLayout.class).orientation(LinearLayout.VERTICAL).gravity(Gravity.CENTER_HORIZONTAL);
            lb.addText(TextView.class).size(theme.textDp30).color(theme.primaryTextColor)
                    .text(StringConfig.getExtString("order_invoice_hint_" + orderInfo.snapshot.invoice_status, getInvoiceStatus(orderInfo.snapshot.invoice_status)))
                    .margin(0, 0, 10, 20)
                    .layout(WRAP_CONTENT, WRAP_CONTENT);

            try {
                // The QR content joins the portal address with the app id and order id. It is
                // encoded as a 500dp bitmap with margin 2.
                String content = "http://portal.shop.example/phone/jyzn/invoice/?app_id="
                        + SysUtils.getSysSpProp("ipanel.app.id") + "&order_id=" + orderInfo.order_id;
                Bitmap bitmap = new QRCodeEncoder(content, SysUtils.dp2px(500)).margin(2).encodeAsBitmap();
                lb.addImage(ImageView.class).drawable(new BitmapDrawable(StbApp.sApp.getResources(), bitmap)).layout(WRAP_CONTENT, WRAP_CONTENT);
            } catch (Exception e) {
                // If encoding fails, the page keeps only the status text.
                Log.w(OrderDetailsFragment.class.getSimpleName(), e);
            }
            return lb.root().getView();
        }
    }

    String getInvoiceStatus(String invoice_status) {
        // Null or empty status gives an empty fallback. Codes 1 to 3 and 10 to 12 map to fixed
        // texts, and any other code, such as "7", gives the pending text.
        if(TextUtils.isEmpty(invoice_status)){
            return "";
        }
        final String unknow = "待开票";
        switch (invoice_status) {
            case "1":
                return "已开票，待审批";
            case "2":
                return "开票成功";
            case "3":
                return "开票失败";
            case "10":
                return "已申请取消，待审批";
            case "11":
                return "取消成功";
            case "12":
                return "取消失败";
            default:
                return unknow;
        }
    }

    class CategoryAdapter extends ArrayPagerAdapter<BaseItem> implements View.OnFocusChangeListener {

        public CategoryAdapter(List<BaseItem> list) {
            setItems(list);
        }

        @Override
        public View createView(ViewGroup container, int position) {
            return new LayoutBuilder.TextBuilder(container.getContext(), Button.class)
                    .fontPadding(true)
                    .color(theme.getTextColorList(true))
                    .size(theme.textDp24)
                    .bg(theme.getStateListBgDrawable(SysUtils.dp2px(24), true)).getView();
        }

        @Override
        public float getPageWidth(int position) {
            return 1 / 11.75f;
        }

        @Override
        public void bindData(View page, int position) {
            TextView tv = (TextView) page;
            BaseItem data = getItem(position);
            tv.setText(data.name);
            tv.setSelected(data == current);
            tv.setTag(data);

            tv.setFocusableInTouchMode(true);
            tv.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // When focus moves onto a different tab, its content is shown and the tabs are rebound
            // so the selected state moves to the new current tab.
            if (hasFocus) {
                BaseItem tag = (BaseItem) v.getTag();
                if (tag != current) {
                    showContent(tag);
                    categoryPager.rebindDataSet();
                }
            }
        }
    }

    void showTopBtns() {
        String[] tags;
        // Clearing first keeps repeated calls from stacking buttons. Statuses 0 and 3 get pay and
        // cancel; 301 to 303 get appointment, self-install and cancel; 304 gets after-sales; any
        // other status gets no buttons.
        topBtnsLine.removeAllViews();
        switch (sOrderInfo.status) {
            case 0:
            case 3:
                tags = new String[]{tagPay, tagCancel};
                break;
            case 301:
            case 302:
            case 303:
                tags = new String[]{tagAppointment, tagSelfInstall, tagCancel};
                break;
            case 304:
                tags = new String[]{tagCustomService};
                break;
            default:
                tags = new String[0];
                break;
        }

        for (String tag : tags) {
            // The built button is not kept in a field; the tag set on it is what onClick compares
            // against the action strings.
            new LayoutBuilder.TextBuilder(getActivity(), topBtnsLine, Button.class, true)
                    .text(tag)
                    .color(theme.getTextColorList(false))
                    .size(theme.textDp24)
                    .fontPadding(true)
                    .bg(theme.getStateListBgDrawable(SysUtils.dp2px(24), false))
                    .click(this)
                    .padding(20, 0, 20, 0).tag(tag)
                    .layout(WRAP_CONTENT, 48)
                    .margin(0, 32, 0, 0);
        }
    }

}
