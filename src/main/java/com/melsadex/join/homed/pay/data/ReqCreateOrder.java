/*
 * Request body for creating an order. It carries an access token, a purchase description in
 * BuyItem, and a recharge item whose type comes from the lib feemanager package.
 */
package com.melsadex.join.homed.pay.data;

public class ReqCreateOrder {
    public String accesstoken;
    public BuyItem buy;
    
    public com.melsadex.join.homed.lib.data.feemanager.ReqCreateOrder.RechargeItem recharge;
    
    public static class BuyItem {
        /**
         * 购买时长
         */
        public com.melsadex.join.homed.lib.data.feemanager.PriceItem.UsabelDuration orderduration;
        
        /**
         * 生效时间<br>
         *  0：下一个整点生效（不传或者不限定的默认是这种）；<br>
         *  1：实时生效；
         */
        public int effectivetime;
        
        /**
         * 计费目标id
         */
        public long targetid;

        /**
         * 计费类型:<br>
         * 1，频道<br>
         * 2，点播<br>
         */
        public int targettype;
        
        /**
         * 公式化订购flag,对于某些乐点资费，可以支持公式化，如购买乐点电影等。默认可以不起，如起，则1表示开公式订购功能，0表示关闭公式化订购,不选表示默认<br>
         */
        public int isreorder;
        
        /**
         * 资费项ID，不限定则不传,传入该值，拿界面选中的item进行计费<br>
         */
        public String priceid;
        /**
         * 订购扩展信息
         */
        public String extend;
        
        /**
         * This field defaults to 0 when it is not set.
         */
        public long programid; //内容ID:扩展字段。支持标记自动化订购内容:  如乐点购买电影需要同时注明购买内容的情况下必填
    }
}
