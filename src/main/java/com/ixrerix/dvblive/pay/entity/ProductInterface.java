package com.ixrerix.dvblive.pay.entity;

public interface ProductInterface<T> {

    /**
     * ABS_TYPE_* codes. JsProduct returns its productType here unchanged, so its values follow
     * JsProduct.ORDER_TYPE_*.
     */
    int ABS_TYPE_MONTH = 0;//月包月
    int ABS_TYPE_TIME = 1;//时长
    int ABS_TYPE_YEAR = 2;//年
    int ABS_TYPE_MUTI_TIME = 9;//多个时长产品

    /**
     * @return 产品 id
     */
    String getProductId();

    /**
     * get 产品名称
     */
    String getProductName();

    /**
     * @return 产品价格
     */
    int getPrice();

    /**
     * @return 产品价格,原始价格
     */
    int getOriginalPrice();

    /**
     * @return 产品绝对类型
     */
    int getAbsoluteType();

    /**
     * 获取价格
     */
    String getProductPrice();

    /**
     * @return 时长包值
     */
    int getEffectTimeOfInt();

    /**
     * @return 结束时间
     */
    String getEndtime();

    /**
     * @return 开始日期
     */
    String getStarttime();

    /**
     * @return 是否是已经点击购买的订单
     */
    boolean isOrder();
}
