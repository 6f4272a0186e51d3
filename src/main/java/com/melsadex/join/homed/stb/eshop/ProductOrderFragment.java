/*
 * Sells goods through the cloud order service and polls until the payment settles. A static pay()
 * overload stores either a new OrderRequest or an existing OrderInfo in static fields and opens
 * this fragment in StubActivityA. onActivityCreated reads whichever one is set and sends it
 * through call(). The first good response goes to onOrder, which keeps the order, fixes payId and
 * shows the QR code. Each response then either finishes the screen on success or failure, or
 * schedules MSG_CHECK_ORDER_STATUS, whose handler queries the same order_id and payId again.
 */
package com.melsadex.join.homed.stb.eshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;

import com.google.zxing.WriterException;
import com.melsadex.cloud.model.payment.AddressInfo;
import com.melsadex.cloud.model.payment.CartProductsResp;
import com.melsadex.cloud.model.payment.Order;
import com.melsadex.cloud.model.payment.OrderInfo;
import com.melsadex.cloud.model.payment.OrderOperation;
import com.melsadex.cloud.model.payment.OrderRequest;
import com.melsadex.cloud.model.payment.PriceInfo;
import com.melsadex.cloud.model.payment.ProductExtInfo;
import com.melsadex.cloud.model.payment.ProductInfo;
import com.melsadex.cloud.model.payment.RespOrder;
import com.melsadex.cloud.model.payment.UserInfo;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.pay.PayUtils;
import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pays goods through the cloud order service: a new order is created (or an unpaid one taken up),
 * its pay QR code shown, and the order queried every 5 s until the service reports it paid or
 * failed. Until then it stays unpaid.
 */
public class ProductOrderFragment extends BaseFragment {
    static final String TAG = ProductOrderFragment.class.getSimpleName();
    static final int MSG_CHECK_ORDER_STATUS = 1;
    /**
     * Delay in milliseconds before the next order query, both after a pending status and after a
     * failed query once an order exists.
     */
    static final long CHECK_INTERVAL = 5000;

    /**
     * These pass data from the static pay() calls to the fragment instance: each pay() sets one of
     * them and clears the other, so onActivityCreated knows whether to create a new order or take
     * up an unpaid one.
     */
    static OrderRequest sRequest;
    static OrderInfo sOrderInfo;

    /**
     * One helper per fragment instance; its callback handler is cleared in onDestroy so no
     * response arrives after the fragment is gone.
     */
    final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    TextView title;
    TextView price;
    ImageView qrImg;
    TextView hint;
    /**
     * Set from the first good response; while it is null a failed call closes the screen instead
     * of retrying, and handleUiMsg sends no query.
     */
    Order order;
    /**
     * Pay id sent with every status query: it comes from the taken-up OrderInfo when there is one,
     * otherwise from the first response's init_pay_id.
     */
    String payId;

    /**
     * One product of the goods page and its count; order() takes over the choices of the
     * confirmation dialog.
     */
    public static class ProductOrder {
        public final ProductExtInfo extInfo;
        public final int count;
        public OrderRequest request;

        public ProductOrder(ProductExtInfo extInfo, int count) {
            this.extInfo = extInfo;
            this.count = count;
        }

        public ProductOrder order(OrderRequest request) {
            // Only this request's remark is read later, by the single-product pay(); its other
            // fields are not used.
            this.request = request;
            return this;
        }
    }

    /**
     * Takes up an unpaid order (its balance when only that is left to pay).
     */
    public static void pay(Context ctx, OrderInfo orderInfo) {
        // Clearing sRequest matters because onActivityCreated checks it first, so a request left
        // from an earlier pay() would create a new order instead of taking up this one.
        sRequest = null;
        sOrderInfo = orderInfo;
        start(ctx);
    }

    public static void pay(Context ctx, int installType, int payType, String phone, AddressInfo address,
                           List<CartProductsResp.CartProduct> products) {
        List<Object> list = new ArrayList<>();
        int total = 0;
        // Each cart line becomes a ProductInfo whose id and extend come from the cart entry, and
        // the total adds unit fees times count; for example fees 800 × 2 plus 500 × 1 gives 2100.
        for (CartProductsResp.CartProduct p : products) {
            ProductInfo info = toProductInfo(PayUtils.getExtInfo(p), p.count);
            info.product_id = p.product_id;
            info.extend = p.extend;
            total += info.price.fees * p.count;
            list.add(info);
        }
        sOrderInfo = null;
        sRequest = createRequest(installType, payType, phone, address, list, total);
        start(ctx);
    }

    public static void pay(Context ctx, int installType, int payType, String phone, AddressInfo address,
                           ProductOrder order) {
        ProductInfo info = toProductInfo(order.extInfo, order.count);
        List<Object> list = new ArrayList<>();
        list.add(info);
        sOrderInfo = null;
        // The total is the unit fee times the count, which for a deposit product is the deposit:
        // deposit 200 × 3 gives 600, not the full price.
        sRequest = createRequest(installType, payType, phone, address, list, info.price.fees * order.count);
        // Only the remark comes from the dialog's request; install type, pay type, phone and
        // address come from the arguments.
        if (order.request != null) {
            sRequest.remark = order.request.remark;
        }
        start(ctx);
    }

    /**
     * The product at its deposit when it has one, else at its discount or original price.
     */
    static ProductInfo toProductInfo(ProductExtInfo ext, int count) {
        ProductInfo info = new ProductInfo();
        info.product_type = ProductInfo.TYPE_GOODS;
        // product_id falls back to video_id, and the name falls back to series_name, when the
        // first field is null.
        info.product_id = ext.product_id != null ? ext.product_id : ext.video_id;
        info.product_name = ext.series_second_name != null ? ext.series_second_name : ext.series_name;
        info.counts = count;
        info.extend = ext;
        info.price = new PriceInfo();
        info.price.price_id = ext.price_id;
        // org_fees is always set, and a price that PayUtils.isValidPrice rejects becomes 0 through
        // parse().
        info.price.org_fees = parse(ext.origin_price);
        // A valid preorder price makes this a deposit sale: preorder "200" with down_payment "800"
        // gives deposit 200, balance 800 and fees 200. Without one, fees is the discount price if
        // valid, else the original price, so origin "1000" with discount "800" gives 800.
        if (PayUtils.isValidPrice(ext.preorder_price)) {
            info.price.deposit = parse(ext.preorder_price);
            info.price.balance = parse(ext.down_payment);
            info.price.fees = info.price.deposit;
        } else {
            info.price.fees = PayUtils.isValidPrice(ext.discount_price) ? parse(ext.discount_price) : info.price.org_fees;
        }
        return info;
    }

    static int parse(String price) {
        // A price the validity check rejects becomes 0 and never reaches Integer.parseInt.
        return PayUtils.isValidPrice(price) ? Integer.parseInt(price) : 0;
    }

    static OrderRequest createRequest(int installType, int payType, String phone, AddressInfo address,
                                      List<Object> products, int total) {
        OrderRequest req = new OrderRequest();
        // The app and device identity fields are read from system properties.
        req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
        req.install_type = installType;
        req.paytype = payType;
        req.user = new UserInfo();
        req.user.tv_id = SysUtils.getDeviceId();
        req.user.phone = phone;
        req.user.device_sn = SysUtils.getSysSpProp("ipanel.auth.oid");
        req.user.smart_card = SysUtils.getSysSpProp("ipanel.auth.caid");
        req.user.user_id = "" + HomedDataManager.getUserId();
        req.user.operator_id = CloudApi.getOperatorUUID(1);
        // customer_id is set only when a user is logged in; otherwise it stays unset.
        if (StbApp.isLogin()) {
            req.user.customer_id = StbApp.currentLogin.user_name;
        }
        // A null address is replaced by an empty AddressInfo. A given address is changed in place:
        // user_phone is overwritten by phone, and a missing region_id is filled from the
        // "user.area" property.
        req.address = address != null ? address : new AddressInfo();
        req.address.user_phone = phone;
        if (req.address.region_id == null) {
            req.address.region_id = SysUtils.getSysSpProp("user.area");
        }
        req.products = products;
        req.total_fee = total;
        return req;
    }

    static void start(Context ctx) {
        Intent intent = new Intent(ctx, StubActivityA.class);
        intent.putExtra("fragment", ProductOrderFragment.class.getName());
        // NO_HISTORY drops the pay screen from the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundDrawable(StaticResources.buildRoundRect(new int[]{0xFF24242C, 0xFF303246},
                GradientDrawable.Orientation.TOP_BOTTOM, 0));
        title = addText(root, theme.textDp32, theme.primaryTextColor);
        price = addText(root, theme.textDp40, 0xFFFFDCC0);
        qrImg = new ImageView(ctx);
        qrImg.setBackgroundColor(0xFFFFFFFF);
        // The QR view is a fixed 400dp square on white, the same size showQRCode encodes its
        // bitmap at.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SysUtils.dp2px(400), SysUtils.dp2px(400));
        lp.topMargin = lp.bottomMargin = SysUtils.dp2px(20);
        root.addView(qrImg, lp);
        hint = addText(root, theme.textDp24, theme.primaryTextColor);
        return root;
    }

    static TextView addText(LinearLayout parent, int sizeDp, int color) {
        TextView tv = new TextView(parent.getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        parent.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The serializer type is set once here, before the first call() sends anything.
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        // A new request takes precedence: its product names and total are shown at once and the
        // order is created.
        if (sRequest != null) {
            title.setText(buildName(sRequest.products));
            price.setText("￥" + PayUtils.formatPrice(sRequest.total_fee));
            hint.setText("正在创建订单...");
            call(sRequest);
        } else if (sOrderInfo != null) {
            List<Object> products = new ArrayList<Object>(sOrderInfo.product != null ? sOrderInfo.product : new ArrayList<ProductInfo>());
            title.setText(buildName(products));
            // For an order waiting on its balance with balance_pay present, the balance fee and
            // its pay_id are used. Otherwise total_fees is shown and init_pay's pay_id is used, or
            // null, in which case onOrder takes init_pay_id from the response.
            boolean balance = sOrderInfo.status == Order.Status.ORDER_STATUS_BALANCE_PAYING && sOrderInfo.balance_pay != null;
            price.setText("￥" + PayUtils.formatPrice(balance ? sOrderInfo.balance_pay.fees : sOrderInfo.total_fees));
            hint.setText("正在获取支付信息...");
            payId = balance ? sOrderInfo.balance_pay.pay_id : sOrderInfo.init_pay != null ? sOrderInfo.init_pay.pay_id : null;
            // An existing order is queried rather than created, so the first response already
            // carries its QR data.
            call(query(sOrderInfo.order_id, payId));
        } else {
            // With neither field set there is nothing to pay, so the screen closes.
            getActivity().finish();
        }
    }

    /**
     * Joins product names with "、", skipping entries that are not ProductInfo and empty names; for
     * example "A", "", "B" gives "A、B".
     */
    static String buildName(List<Object> products) {
        StringBuilder sb = new StringBuilder();
        for (Object o : products) {
            if (o instanceof ProductInfo && !TextUtils.isEmpty(((ProductInfo) o).product_name)) {
                sb.append(sb.length() > 0 ? "、" : "").append(((ProductInfo) o).product_name);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the query body for an existing order; it is used both to take up an unpaid order and
     * for each poll.
     */
    static OrderOperation query(String orderId, String payId) {
        OrderOperation op = new OrderOperation();
        op.app_id = SysUtils.getSysSpProp("ipanel.app.id");
        op.order_id = orderId;
        op.pay_id = payId;
        return op;
    }

    /**
     * OrderRequest and OrderOperation both go to the same order API root as JSON with
     * authenticated headers, and the root and headers are set again on every call.
     */
    void call(Object request) {
        sHelper.setRootUrl(CloudApi.apiOrder());
        sHelper.setContentType("application/json; charset=UTF-8");
        sHelper.setHeaders(CloudApi.getHeaders(true));
        sHelper.callServiceAsync(getActivity(), request, RespOrder.class, new ServiceHelper.ResponseHandlerT<RespOrder>() {
            @Override
            public void onResponse(boolean ok, RespOrder resp) {
                // The response can arrive after the fragment has left its activity; it is ignored
                // then.
                if (getActivity() == null) {
                    return;
                }
                // A null response, a null result or a nonzero code counts as failure. Before any
                // order exists there is nothing to poll, so the screen closes; after that, the
                // query is retried in 5 s.
                if (resp == null || resp.result == null || resp.code != 0) {
                    Messager.show("订单服务异常, " + (resp == null ? "服务访问异常" : resp.msg), 3000);
                    if (order == null) {
                        getActivity().finish();
                    } else {
                        mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_ORDER_STATUS, CHECK_INTERVAL);
                    }
                    return;
                }
                onOrder(resp.result);
            }
        });
    }

    void onOrder(Order result) {
        // Only the first good response sets order and shows the QR code; later polls only read the
        // status.
        boolean first = order == null;
        if (first) {
            order = result;
            // A payId taken from the unpaid order wins over the response's init_pay_id.
            if (payId == null) {
                payId = result.init_pay_id;
            }
            showQRCode(result);
        }
        // An empty or non-numeric pay_status counts as PAY_STATUS_NONE, so polling continues.
        int status = TextUtils.isEmpty(result.pay_status) || !TextUtils.isDigitsOnly(result.pay_status)
                ? Order.PayStatus.PAY_STATUS_NONE : Integer.parseInt(result.pay_status);
        Log.d(TAG, "order " + order.order_id + " pay_status = " + status);
        // Success or failure ends the screen; any other status schedules the next query 5 s later.
        if (status == Order.PayStatus.PAY_STATUS_PAY_SUCCESS) {
            Messager.show("支付成功", 3000);
            getActivity().finish();
        } else if (status == Order.PayStatus.PAY_STATUS_PAY_FAIL) {
            Messager.show("支付失败 " + result.order_status + " - " + result.pay_status, 3000);
            getActivity().finish();
        } else {
            mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_ORDER_STATUS, CHECK_INTERVAL);
        }
    }

    void showQRCode(Order o) {
        hint.setText("请使用手机扫码支付");
        // An image URL is preferred. Otherwise the qr_code text is encoded locally at 400dp with
        // margin 2; if encoding fails it is only logged and the image stays empty. With neither,
        // only the hint shows.
        if (!TextUtils.isEmpty(o.qr_url)) {
            ThemeManager.sImageFetcher.loadImage(o.qr_url, qrImg);
        } else if (!TextUtils.isEmpty(o.qr_code)) {
            try {
                Bitmap bmp = new QRCodeEncoder(o.qr_code, SysUtils.dp2px(400)).margin(2).encodeAsBitmap();
                qrImg.setImageBitmap(bmp);
            } catch (WriterException e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    protected void handleUiMsg(Message msg) {
        // The message is ignored until an order exists, and each query uses the same order_id and
        // payId.
        if (msg.what == MSG_CHECK_ORDER_STATUS && order != null) {
            call(query(order.order_id, payId));
        }
    }

    @Override
    public void onDestroy() {
        // Removing the pending poll and clearing callbacks stops both queries and responses after
        // the fragment is destroyed.
        mUiHandler.removeMessages(MSG_CHECK_ORDER_STATUS);
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }
}
