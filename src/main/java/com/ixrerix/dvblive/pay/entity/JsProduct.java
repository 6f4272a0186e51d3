/*
 * Describes one purchasable product: its id, name, description, price and original price as
 * integer cents, a productType code from the ORDER_TYPE_* constants, a list of PayModeInfo payment
 * options and a Properties group of strings. Fields are public and also have accessors, so they
 * can be changed either way without any check. getProductPrice turns the cent price into a yuan
 * string, and getAbsoluteType passes productType through unchanged. The interface's order-related
 * methods return fixed values here: 0, null, null and false.
 */
package com.ixrerix.dvblive.pay.entity;

import java.util.ArrayList;

/**
 * 产品对象
 */
public class JsProduct implements ProductInterface {
    public String productId;//产品指定的微信订单码
    public String productName;//产品名称
    public String productDesc;//产品描述
    public int productType;//产品类型 0:月产品， 1:时长产品， 2:季产品， 3:半年产品， 4:年产品， 10:N个月
    public ArrayList<PayModeInfo> payModeInfos;//支付方式列表
    public String unit;//计费单位
    public int priority;//产品优先级
    public String productTypeName;//产品类型
    public String productPeriod;//产品周期
    public int price;//单位：分
    /**
     * Same cent unit as price by position, but no formatter is applied to it; getProductPrice
     * reads only price.
     */
    public int originalPrice;
    /**
     * An int flag rather than a boolean, so callers compare it to a number, and nothing restricts
     * it to 0 or 1.
     */
    public int isAutoRenew;//是否支持自动续费操作
    public int isFocus;
    /**
     * Null until setProperties runs; toString then prints "null" for it.
     */
    public Properties properties;

    public int getIsAutoRenew() {
        return isAutoRenew;
    }

    public int getIsFocus() {
        return isFocus;
    }

    @Override
    public int getOriginalPrice() {
        return originalPrice;
    }

    public ArrayList<PayModeInfo> getPayModeInfos() {
        return payModeInfos;
    }

    @Override
    public int getPrice() {
        return price;
    }

    /**
     * Returns the raw productType with no translation, so the value follows the ORDER_TYPE_*
     * numbering below rather than the interface's ABS_TYPE_* codes.
     */
    @Override
    public int getAbsoluteType() {
        return productType;
    }

    public String getProductDesc() {
        return productDesc;
    }


    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    public String getProductPeriod() {
        return productPeriod;
    }

    /**
     * Splits price into whole yuan and leftover cents, then prints at most two decimals and drops
     * a trailing zero: 1200 gives "12元", 1250 gives "12.5元", 1205 gives "12.05元", 1234 gives
     * "12.34元", and 0 gives "0元".
     */
    @Override
    public String getProductPrice() {

        int cent = price % 100;

        int integer = price / 100;

        StringBuilder strPrice = new StringBuilder();

        // Returns early for whole amounts, so no decimal point is added and the builder is left
        // unused.
        if (cent == 0) {
            return price/100 + "元";
        } else {

            strPrice.append(integer);
            strPrice.append(".");
            // diWei is the last digit of the cents. When it is zero, only the tens digit is
            // written, so 50 cents becomes ".5" and not ".50".
            int diWei = cent % 10;
            if (diWei == 0) {
                strPrice.append(cent / 10);
            } else {
                // Writes the tens digit even when it is 0, which keeps the leading zero: 5 cents
                // gives tens 0 and units 5, so the result is ".05".
                strPrice.append(cent / 10);
                strPrice.append(diWei);
            }

            strPrice.append("元");
        }

        return strPrice.toString();
    }

    /**
     * Always 0 here; this type carries no duration value.
     */
    @Override
    public int getEffectTimeOfInt() {
        return 0;
    }

    /**
     * Always null, so callers going through ProductInterface must handle a missing end time for
     * this type.
     */
    @Override
    public String getEndtime() {
        return null;
    }

    /**
     * Always null, as with getEndtime.
     */
    @Override
    public String getStarttime() {
        return null;
    }

    /**
     * Always false; a JsProduct is never reported as an already-ordered item.
     */
    @Override
    public boolean isOrder() {
        return false;
    }


    public int getProductType() {
        return productType;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getUnit() {
        return unit;
    }

    public void setIsAutoRenew(int isAutoRenew) {
        this.isAutoRenew = isAutoRenew;
    }

    public void setIsFocus(int isFocus) {
        this.isFocus = isFocus;
    }

    public void setOriginalPrice(int originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setPayModeInfos(ArrayList<PayModeInfo> payModeInfos) {
        this.payModeInfos = payModeInfos;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductPeriod(String productPeriod) {
        this.productPeriod = productPeriod;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setProductTypeName(String productTypeName) {
        this.productTypeName = productTypeName;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }



    /**
     * Appends payModeInfos through ArrayList.toString, which calls each PayModeInfo.toString, and
     * appends properties through Properties.toString; either prints "null" when unset.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("JsProduct{");
        sb.append(", price=").append(price);
        sb.append(", originalPrice=").append(originalPrice);
        sb.append(", unit='").append(unit).append('\'');
        sb.append(", priority=").append(priority);
        sb.append(", productDesc='").append(productDesc).append('\'');
        sb.append(", productId='").append(productId).append('\'');
        sb.append(", productName='").append(productName).append('\'');
        sb.append(", productType=").append(productType);
        sb.append(", productPeriod='").append(productPeriod).append('\'');
        sb.append(", isAutoRenew=").append(isAutoRenew);
        sb.append(", isFocus=").append(isFocus);
        sb.append(", properties=").append(properties);
        sb.append(", payModeInfos=").append(payModeInfos);
        sb.append(", produtcTypeName='").append(productTypeName).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Describes one payment option for the product. payMode is an int here, while the PayType
     * constants and AccountOrderInfo.OrderInfoBean.payMode are Strings, so comparing them needs a
     * conversion.
     */
    public static class PayModeInfo {
        private int payMode;
        private String payModeEnName;
        private String payModeFocusColor;
        private String payModeFocusIcon;
        private String payModeIcon;
        /**
         * A plain int position value; this class never sorts or checks it, so any ordering is left
         * to callers.
         */
        private int payModeIndex;
        private String payModeName;
        private String payModeTips;
        private int qrCodeExpires;

        public int getPayMode() {
            return payMode;
        }

        public void setPayMode(int payMode) {
            this.payMode = payMode;
        }

        public String getPayModeEnName() {
            return payModeEnName;
        }

        public void setPayModeEnName(String payModeEnName) {
            this.payModeEnName = payModeEnName;
        }

        public String getPayModeFocusColor() {
            return payModeFocusColor;
        }

        public void setPayModeFocusColor(String payModeFocusColor) {
            this.payModeFocusColor = payModeFocusColor;
        }

        public String getPayModeFocusIcon() {
            return payModeFocusIcon;
        }

        public void setPayModeFocusIcon(String payModeFocusIcon) {
            this.payModeFocusIcon = payModeFocusIcon;
        }

        public String getPayModeIcon() {
            return payModeIcon;
        }

        public void setPayModeIcon(String payModeIcon) {
            this.payModeIcon = payModeIcon;
        }

        public int getPayModeIndex() {
            return payModeIndex;
        }

        public void setPayModeIndex(int payModeIndex) {
            this.payModeIndex = payModeIndex;
        }

        public String getPayModeName() {
            return payModeName;
        }

        public void setPayModeName(String payModeName) {
            this.payModeName = payModeName;
        }

        public String getPayModeTips() {
            return payModeTips;
        }

        public void setPayModeTips(String payModeTips) {
            this.payModeTips = payModeTips;
        }

        public int getQrCodeExpires() {
            return qrCodeExpires;
        }

        public void setQrCodeExpires(int qrCodeExpires) {
            this.qrCodeExpires = qrCodeExpires;
        }

        @Override
        public String toString() {
            return "PayModeInfo{" +
                    "payMode=" + payMode +
                    ", payModeEnName='" + payModeEnName + '\'' +
                    ", payModeFocusColor='" + payModeFocusColor + '\'' +
                    ", payModeFocusIcon='" + payModeFocusIcon + '\'' +
                    ", payModeIcon='" + payModeIcon + '\'' +
                    ", payModeIndex=" + payModeIndex +
                    ", payModeName='" + payModeName + '\'' +
                    ", payModeTips='" + payModeTips + '\'' +
                    ", qrCodeExpires=" + qrCodeExpires +
                    '}';
        }
    }

    /**
     * Groups six string values of the product; none is checked, parsed or defaulted here, so each
     * stays null until set.
     */
    public static class Properties {
        private String foothold;
        private String selectedImage;
        private String unselectedImage;
        private String promotionIcon;
        private String halfSelectedImage;
        private String halfUnselectedImage;

        public String getFoothold() {
            return foothold;
        }

        public String getHalfSelectedImage() {
            return halfSelectedImage;
        }

        public String getHalfUnselectedImage() {
            return halfUnselectedImage;
        }

        public String getPromotionIcon() {
            return promotionIcon;
        }

        public String getSelectedImage() {
            return selectedImage;
        }

        public String getUnselectedImage() {
            return unselectedImage;
        }

        public void setFoothold(String foothold) {
            this.foothold = foothold;
        }

        public void setHalfSelectedImage(String halfSelectedImage) {
            this.halfSelectedImage = halfSelectedImage;
        }

        public void setHalfUnselectedImage(String halfUnselectedImage) {
            this.halfUnselectedImage = halfUnselectedImage;
        }

        public void setPromotionIcon(String promotionIcon) {
            this.promotionIcon = promotionIcon;
        }

        public void setSelectedImage(String selectedImage) {
            this.selectedImage = selectedImage;
        }

        public void setUnselectedImage(String unselectedImage) {
            this.unselectedImage = unselectedImage;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("Properties{");
            sb.append("foothold='").append(foothold).append('\'');
            sb.append(", selectedImage='").append(selectedImage).append('\'');
            sb.append(", unselectedImage='").append(unselectedImage).append('\'');
            sb.append(", promotionIcon='").append(promotionIcon).append('\'');
            sb.append(", halfSelectedImage='").append(halfSelectedImage).append('\'');
            sb.append(", halfUnselectedImage='").append(halfUnselectedImage).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Values for productType. The codes jump from 4 to 10, so code that indexes arrays by type or
     * assumes a contiguous range does not fit these values.
     */
    public static final int ORDER_TYPE_MONTH = 0;//按月
    public static final int ORDER_TYPE_TIME = 1;//按时长
    public static final int ORDER_TYPE_QUARTER = 2;//按季
    public static final int ORDER_TYPE_HALF_YEAR = 3;//半年
    public static final int ORDER_TYPE_YEAR = 4;//按年
    public static final int ORDER_TYPE_N_MONTH = 10;//按N个月
}
