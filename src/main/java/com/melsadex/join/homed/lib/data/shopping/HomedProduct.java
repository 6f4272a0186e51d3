/*
 * Describes a shop product built on BaseMedia: sales and status data, shop scores, source-side
 * ids, attached videos, parameters and pictures. Sellable variants sit in option as Option
 * entries, each with its own prices, stock and pictures. The product and each Option resolve
 * picture URLs the same way, passing their Pictures' picture and directory lists with a type and
 * size to Video.getPictureList, and return an empty list when no pictures are set.
 */
package com.melsadex.join.homed.lib.data.shopping;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.PictureDir;
import com.melsadex.join.homed.lib.data.PictureInfo;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.media.Video;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**商品*/
public class HomedProduct extends BaseMedia {
    public int product_type;
    public int sale_num;
    public Object extern_data;  //能量全兑换类型，影视类型的聚合type, name, videos
    public String add_time;
    public int shopid;
    public List<Option> option;   //商品子选项，如果商品本身是子选项，此值为null
    public Pictures pictures;
    public String product_name;   //商品名
    public String selling_points; //商品简介
    public int cityid;
    public int type;             //商品类型（0未标注，1商品，2虚拟商品，3本地生活）
    public int status;           //状态
    public int promoid;
    public String category_id;
    public String main_productid;
    public String reason;
    public int logisticsscore;
    public int refundflag;
    public int servicescore;
    public int descscore;
    public String edit_time;
    public String refunddesc;
    public String original_shop_id;
    public String original_brand_id;
    public String original_brand_name;
    public String original_main_product_id;
    public String original_category_id;
    public String original_city_code;
    public String original_shop_category_id;
    public String original_promo_id;
    public String orirelated_product_ids;
    public List<VideoItem> videos;  //附属视频
    public List<Parameter> parameter;

    /**
     * One purchasable variant of a product; prices, deposit and balance are ints, and extend holds
     * free-form extra keys.
     */
    public static class Option {
        public int current_price;  //当前价格
        public int deposit;        //保证金
        public PosterList poster_list;
        public String title;
        public int stock;
        public int original_price;
        public Pictures pictures;
        public String productid;
        public int third_price;
        public String original_image_url;
        public int balance;
        public String original_product_id;
        public String original_main_product_id;
        public String original_promo_id;
        public int promo_price;
        public int price_code;   //保证金是否可以抵扣 1是0否
        public Map<String, Object> extend ;
        public String main_product_id;
        public String product_code;

        /**
         * Returns an immutable empty list when pictures is null, otherwise whatever
         * Video.getPictureList builds from the picture and directory lists.
         */
        public List<String> getPictureList(int type, String size){
            if(pictures != null){
                return Video.getPictureList(pictures.pictures,pictures.picture_dir, type, size);
            }
            return Collections.emptyList() ;
        }
    }

    /**
     * Name and URL of one video attached to the product.
     */
    public static class VideoItem{
        public String url;
        public String name;
    }
    /**
     * One descriptive product parameter: a value with its description.
     */
    public static class Parameter {
        public String value;
        public String desc;
    }
    /**
     * Pairs picture entries with their directories; both lists go together to
     * Video.getPictureList.
     */
    public static class Pictures{
        public List<PictureInfo> pictures;
        public List<PictureDir> picture_dir;
        public String id;
    }

    /**
     * Same lookup as Option.getPictureList but on the product's own pictures; the empty result
     * when pictures is null cannot be modified.
     */
    public List<String> getPictureList(int type, String size){
        if(pictures != null){
            return Video.getPictureList(pictures.pictures,pictures.picture_dir, type, size);
        }
        return Collections.emptyList() ;
    }
}
