package com.melsadex.join.homed.stb.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.cloud.model.payment.Order;
import com.melsadex.cloud.model.payment.ProductInfo;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.input.NumberInputFragment;
import com.melsadex.join.homed.stb.product.ProductPackageMaganger;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the shop's payments: the packages offered on the package pay page ("package_pay"), the
 * cloud orders made there (by price id, until paid or failed) and the phone number the orders are
 * made for. An order counts as paid only when the cloud reports it so; nothing here marks it paid.
 */
public class PaymentManager {
    static final String TAG = PaymentManager.class.getSimpleName();
    static final String PROP_PHONE = "ipanel.user.phone";

    public static final PaymentManager sMe = new PaymentManager();

    public final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    public final Map<String, Order> orderMap = new HashMap<>();
    public ResponsePackageidList respPackages;
    /**
     * package_id of the package shown first.
     */
    public String defaultId;
    /**
     * 1 lists every package as one price row; otherwise packages are paged and their prices
     * listed.
     */
    public int userState;
    /**
     * Set while the package pay page runs; 0 when it is left.
     */
    public int payState;
    String phoneNumber;

    /**
     * A goods programme opens its product page: the goods are a series whose first video is shown
     * first.
     */
    public static void show(String id) {
        Intent intent = EntryRouter.getHostedEntry(HostActivity.ID_PRODUCT);
        intent.putExtra("id", id);
        intent.putExtra("series_id", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StbApp.sApp.startActivity(intent);
    }

    /**
     * Opens the package pay page for the package of an order's product (product_id is the package
     * code).
     */
    public void show(final ProductInfo product) {
        ProductPackageMaganger.getInstance().getProductPackageList(new ProductPackageMaganger.ProductPackageListCallBack() {
            @Override
            public void packageInfoCallBack(ResponsePackageidList result) {
                if (result == null || result.list == null || result.list.isEmpty()) {
                    Log.w(TAG, "show: no packages for " + product.product_id);
                    return;
                }
                showPackages(result, findPackageId(result, product.product_id));
            }
        });
    }

    static String findPackageId(ResponsePackageidList packages, String packageCode) {
        for (ResponsePackageidList.ProductPackage pp : packages.list) {
            if (TextUtils.equals(String.valueOf(pp.package_code), packageCode)) {
                return String.valueOf(pp.package_id);
            }
        }
        return null;
    }

    public void showPackages(ResponsePackageidList packages, String packageId) {
        respPackages = packages;
        defaultId = packageId;
        payState = 1;
        Intent intent = EntryRouter.getHostedEntry(HostActivity.ID_PACKAGE_PAY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StbApp.sApp.startActivity(intent);
    }

    String getKnownPhone() {
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = SysUtils.getSysSpProp(PROP_PHONE);
        }
        return phoneNumber;
    }

    /**
     * Picks up the phone number already stored for the box.
     */
    public void maybeGetPhoneNumber() {
        getKnownPhone();
    }

    /**
     * Without a known phone number the user has to give one before ordering.
     */
    public boolean requireSelectPhoneOrAddress() {
        return !isPhoneNumber(getKnownPhone());
    }

    /**
     * The known phone number, or the one the user types in; an empty or invalid input gives null.
     */
    public void getPhoneNumber(CallbackT<String> callback) {
        String phone = getKnownPhone();
        if (isPhoneNumber(phone)) {
            callback.onCallback(0, phone);
        } else {
            selectPhoneAndAddress(callback);
        }
    }

    /**
     * Asks for the phone number the order is made for; the callback gets it (and it is kept for
     * later orders), or null when the input is empty or not a phone number.
     */
    public void selectPhoneAndAddress(final CallbackT<String> callback) {
        Context ctx = StbApp.sApp.getCurrentActivity();
        NumberInputFragment.create(null)
                .title("请输入手机号码")
                .hint("用于接收订单信息")
                .input(getKnownPhone())
                .formatter(NumberInputFragment.PHONE)
                .callback(new CallbackT<String>() {
                    @Override
                    public int onCallback(int type, String raw) {
                        if (!isPhoneNumber(raw)) {
                            return callback.onCallback(-1, null);
                        }
                        phoneNumber = raw;
                        SysUtils.setSysSpProp(PROP_PHONE, raw);
                        return callback.onCallback(0, raw);
                    }
                }).start(ctx instanceof Activity ? ctx : StbApp.sApp);
    }

    static boolean isPhoneNumber(String phone) {
        return phone != null && phone.length() == 11 && TextUtils.isDigitsOnly(phone);
    }
}
