/*
 * Describes one purchasable target and the Price options offered for it. Nested types describe how
 * long a price can be used, when it can be bought and any virtual asset attached. A Price can
 * point back to its owning PriceItem through item, so its display getters can fall back to the
 * item's name and description. getFirstPrice and getPriceByCurrency pick entries out of the price
 * list without changing it.
 */
package com.melsadex.join.homed.pay.data;

import android.text.TextUtils;

import com.melsadex.google.gson.annotations.Expose;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PriceItem extends BaseResponse {
    private static final long serialVersionUID = -2710373330255380583L;
    
    /**
     * These ids are of the same kind as Price.currency, so they can be passed to
     * getPriceByCurrency.
     */
    public static int CURRENCY_COUPON       = 9990;      // 代金券
    public static int CURRENCY_BONOUSPOINT  = 10000;     // 乐点

    /**
     * 计费类型 <br>
     * 100001(point):乐点
     * 100002(yuan):元
     * 100003(dollar):美元
     */
    public int order_type; 
    /**
     * 公式订购 <br>
     * 1, 可发起公式订购; <br>
     * 0, 不可以发起公式订购<br>
     * 注意：公式订购只适用于乐点类的订单!
     */
    public int is_reorder;
    
    /**
     * 目标id号
     */
    public long target_id;     
    
    /**
     * 目标名称<br>
     */
    public String target_name;
    
    /**
     *  目标类型（1：频道；2：板块；3：点播）<br>
     */
    public int target_type;
    
    /**
     * available_duration is the window in which the price can be bought, while usable_duration is
     * how long it can be used after purchase.
     */
    public PriceDuration available_duration;    // 资费购买时可用时段
    public List<Price> price;
    public PosterList poster_dir;
    
    /**
     *  是否已经购买过，1：已经购买，0：未购买 , 2: 停用<br>
     */
    public String is_purchased;
    
    public int from; //1  本品  2  4K
    
    public String desc;
    public String extend;
    
    /**
     * 扣费类型,即自动续费标志  1不自动续费   2自动续费
     */
    public int auto_renew;
    /**
     * 是否可以退订    1可以退订   2 不可以退订
     */
    public int renew_able;
    /**
     * 产品包类型：  1:普通产品包               2:资费码子资费项、资费项套餐中某一个单产品
     * 3：省定制产品+视频账号模型（单产品、产品包）    4:套餐中的子套餐    5：具备时间叠加属性的产品包
     */
    public int sub_type;
    /**
     * 资费项生效结束时间
     */
    public long expired_times;
    
    public String package_code;
    public String package_path;
    public UsabelDuration usable_duration;

    
    public static class VAssetInfo implements Serializable {
        private static final long serialVersionUID = 4446337396962238094L;
        
        public UsabelDuration usable_duration; //虚拟资产时长
        public double vasset_price;  //虚拟资产价格
        public long vasset_amount;
        public String vasset_desc;  //虚拟资产描述
        public String vasset_name;  //虚拟资产名称
    }
    /**
     * value counts whatever unit names, so unit 3 with value 6 means six months.
     */
    public static class UsabelDuration implements Serializable {
        private static final long serialVersionUID = -8383294414691609306L;

        /**
         * 可以定义资费可用时长描述<br>
         * 1	次<br>
         * 2	天<br>
         * 3	月<br>
         * 4	年<br>
         */
        public int unit; 
        public long value;

        /**
         * Any unit code other than 1 to 4, including 0, gives the unknown label.
         */
        public String getUnitString() {
            switch(unit) {
            case 1:
                return "次";
            case 2:
                return "天";
            case 3:
                return "月";
            case 4: 
                return "年";
            }
            
            return "未知";
        }
        
        /**
         * For days, values under 5 are shown in hours: unit 2 and value 3 gives "72小时", and value
         * 5 gives "5天". Unknown units give the unknown label whatever the value.
         */
        public String getDisplayValue() {
            switch(unit) {
            case 1:
                return value + "次";
            case 2:
                if (value < 5) {
                    return value * 24 + "小时";
                }
                return value + "天";
            case 3:
                return value + "个月";
            case 4: 
                return value + "年";
            }
            
            return "未知";
        }
    }
    
    public static class PriceDuration implements Serializable {//可以定义资费购买时段
        private static final long serialVersionUID = 3896705381943413148L;
        
        /**
         * 资费可购买有效期开始时间
         */
        public long start_time; 
        /**
         * 资费可购买有效期结束时间
         */
        public long end_time; 
    }

    public static class Price implements Serializable {
        private static final long serialVersionUID = 7743189495560839871L;
        public String price_id;
        
        public String price_name;
        public long business_platform; // 0= 标清 1=高清  2=4K
        public long currency;          // 货币id
        public double amount;
        public int reference_amount;
        public UsabelDuration usable_duration; // 资费可用时长
        public PriceDuration valid_duration; // 资费可购买时段
        
        public VAssetInfo vasset_info;
        public PosterList poster_dir;
        
        public String desc;
        public String extend;
        public int reorder;// 是否支持公式化

        public @Expose PriceItem item;
        
        /**
         * The item's target_name is used when price_name is empty or clientType is 0, but only if
         * item is set. With clientType 1 and price_name "X" the result is "X". With clientType 0
         * the target name wins even though price_name is set. If item is null, price_name is
         * returned as is, possibly null.
         */
        public String getDisplayName(int clientType) {
            if ( TextUtils.isEmpty(price_name) || clientType == 0) {
                if (item != null) {
                    return item.target_name;
                }
            }
            return price_name;
        }
        
        /**
         * This follows the same fallback as getDisplayName, using item.desc in place of desc.
         */
        public String getDisplayDesc(int clientType) {
            if (clientType == 0 || TextUtils.isEmpty(desc)) {
                if ( item != null) {
                    return item.desc;
                }
            }
            return desc;
        }
    }

    /**
     * Returns null when the list is null or empty, so callers must check before use.
     */
    public Price getFirstPrice() {
        if (price != null && price.size() > 0) {
            return price.get(0);
        }
        
        return null;
    }
    
    /**
     * The result is a new list, never null, which is empty when nothing matches. It keeps the
     * original order. The int argument is widened to compare with the long currency field.
     */
    public List<Price> getPriceByCurrency(int currency) {
        List<Price> prices = new ArrayList<Price>();
        if (price != null) {
            for (Price p : price) {
                if (p.currency == currency) {
                    prices.add(p);
                }
            }
        }
        
        return prices;
    }    
}
