/*
 * Product line within an OrderInfo, carrying quantity, price breakdown and, for packages, a nested
 * PackageInfo with program id, unit, effect time and count.
 */
package com.melsadex.cloud.model.payment;

import com.melsadex.google.gson.annotations.SerializedName;

public class ProductInfo {
    public String product_id;
    public String product_type;
    public String operator_id;
    public String product_code;
    public String product_name;
    public int counts;
    public PriceInfo price;
    public String price_id;
    public Object extend;
    public String program_id;

    /**
     * Constants for comparison with product_type, which is a plain String.
     */
    public static final String TYPE_PACKAGE = "package";
    public static final String TYPE_GOODS = "goods";
    // JSON 字段名 "package" 是 Java 关键字
    @SerializedName("package")
    public PackageInfo _package;

    public static class PackageInfo {
        public String program_id;
        public int unit;
        public int effecttime;
        public int counts;
    }
}
