/*
 * Static helpers for the pay screens. Money is handled as integer fen: formatPrice shows it in
 * yuan, and isValidPrice and calcDisCount work on strings of digits. toPriceInfo copies a package
 * price into a cloud PriceInfo, and getExtInfo turns a product's untyped extend into a
 * ProductExtInfo through HomedDataManager.gson. payStatusName maps order statuses to display
 * labels.
 */
package com.melsadex.join.homed.stb.pay;

import android.text.TextUtils;

import com.melsadex.cloud.model.payment.CartProductsResp;
import com.melsadex.cloud.model.payment.Order;
import com.melsadex.cloud.model.payment.PriceInfo;
import com.melsadex.cloud.model.payment.ProductExtInfo;
import com.melsadex.cloud.model.payment.ProductInfo;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.stb.HomedDataManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Prices (in fen) as shown in yuan, order states and the product data kept in an order's extend.
 */
public class PayUtils {

    /**
     * 1250 gives "12.50", 1200 gives "12".
     */
    public static String formatPrice(int fen) {
        // Whole yuan drop the decimals, and negative amounts follow the same rule: -300 gives
        // "-3".
        if (fen % 100 == 0) {
            return String.valueOf(fen / 100);
        }
        // Locale.ROOT keeps '.' as the decimal separator whatever the device locale. 1205 gives
        // "12.05".
        return String.format(Locale.ROOT, "%.2f", fen / 100.0);
    }

    /**
     * A price given as a string of fen; anything else shows as "".
     */
    public static String formatPrice(String fen) {
        if (TextUtils.isEmpty(fen)) {
            return "";
        }
        try {
            // parseInt rejects signs other than a leading '-', non-digits and values beyond int
            // range; each of these gives "".
            return formatPrice(Integer.parseInt(fen));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * A positive number of fen.
     */
    public static boolean isValidPrice(String price) {
        // isDigitsOnly already excludes signs and decimals, and "0" passes it but then fails the >
        // 0 test.
        if (TextUtils.isEmpty(price) || !TextUtils.isDigitsOnly(price)) {
            return false;
        }
        try {
            // The parse can still fail on digit strings too long for a long, which then count as
            // invalid.
            return Long.parseLong(price) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The discount as tenths ("折"): 850 of 1000 gives "8.5", 800 of 1000 gives "8".
     */
    public static String calcDisCount(String discount, String origin) {
        if (!isValidPrice(discount) || !isValidPrice(origin)) {
            return "";
        }
        // This is the ratio as a rounded percentage, shown divided by ten. 850 of 1000 gives 85,
        // shown as "8.5"; 333 of 1000 gives 33.3, rounded to 33, shown as "3.3". A discount above
        // the original is not rejected: 1200 of 1000 gives 120, shown as "12".
        long tenths = Math.round(Long.parseLong(discount) * 100.0 / Long.parseLong(origin));
        return tenths % 10 == 0 ? String.valueOf(tenths / 10) : String.format(Locale.ROOT, "%.1f", tenths / 10.0);
    }

    public static PriceInfo toPriceInfo(ResponsePackageidList.Price price, int balance) {
        PriceInfo info = new PriceInfo();
        // This is a field-for-field copy; the balance comes from the caller, not from the price.
        info.price_id = price.price_id;
        info.fees = price.amount;
        info.org_fees = price.reference_amount;
        info.balance = balance;
        return info;
    }

    public static ProductExtInfo getExtInfo(ProductInfo product) {
        return toExtInfo(product.extend);
    }

    public static ProductExtInfo getExtInfo(CartProductsResp.CartProduct product) {
        return toExtInfo(product.extend);
    }

    static ProductExtInfo toExtInfo(Object extend) {
        // extend may arrive already typed, as null, as a JSON string, or as any other object that
        // gson can serialise.
        if (extend instanceof ProductExtInfo) {
            return (ProductExtInfo) extend;
        }
        if (extend == null) {
            // A null extend gives a fresh empty ProductExtInfo.
            return new ProductExtInfo();
        }
        if (extend instanceof String) {
            return HomedDataManager.gson.fromJson((String) extend, ProductExtInfo.class);
        }
        // Other objects, such as the maps gson makes for untyped fields, are converted by going
        // through a JSON tree.
        return HomedDataManager.gson.fromJson(HomedDataManager.gson.toJsonTree(extend), ProductExtInfo.class);
    }

    public static String payStatusName(int status) {
        switch (status) {
            // Several statuses share one label, and an unknown status gives "".
            case Order.Status.ORDER_STATUS_CREATE:
                return "待支付";
            case Order.Status.ORDER_STATUS_PAY_SUCC:
                return "已支付";
            case Order.Status.ORDER_STATUS_PAY_FAIL:
                return "支付失败";
            case Order.Status.ORDER_STATUS_PAYING:
                return "支付中";
            case Order.Status.ORDER_STATUS_CLOSED:
                return "已关闭";
            case Order.Status.ORDER_STATUS_CHECKOUT_PRINT:
            case Order.Status.ORDER_STATUS_CHECKOUT_PACK:
            case Order.Status.ORDER_STATUS_CHECKOUT_DELIVERY:
                return "待发货";
            case Order.Status.ORDER_STATUS_DELIVERY_SORT:
            case Order.Status.ORDER_STATUS_DELIVERYING:
                return "配送中";
            case Order.Status.ORDER_STATUS_DELIVERY_SUCC:
                return "已送达";
            case Order.Status.ORDER_STATUS_INSTALL_START:
            case Order.Status.ORDER_STATUS_INSTALL_DISPATCH:
            case Order.Status.ORDER_STATUS_INSTALL_BOOKING:
                return "待安装";
            case Order.Status.ORDER_STATUS_INSTALL_VISIT:
            case Order.Status.ORDER_STATUS_INSTALL_SUCC:
                return "已完成";
            case Order.Status.ORDER_STATUS_BALANCE_PAYING:
                return "待付尾款";
            case Order.Status.ORDER_STATUS_BALANCE_PAY_SUCC:
                return "已付尾款";
            case Order.Status.ORDER_STATUS_SERVICE:
                return "售后服务";
            default:
                return "";
        }
    }

    public static List<String> getCancelReasons() {
        // Arrays.asList returns a fixed-size list, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList("不想买了", "信息填写错误", "商品价格较贵", "其他原因");
    }
}
