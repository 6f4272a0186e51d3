/*
 * Display and pricing view of a product, built from one of three sources: a series with a video, a
 * shop product with a chosen option, or a package with a price id. Each constructor fills the same
 * flat fields, and prices pass through filterPrice, which gives a digit string or null. Extra
 * attributes live in extern_data as a map of lists, read through getExtern and combined by
 * mergeExtern.
 */
package com.melsadex.cloud.model.payment;

import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.PictureDir;
import com.melsadex.join.homed.lib.data.PictureInfo;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.lib.data.shopping.HomedProduct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductExtInfo {
    public String series_id;
    public String video_id;

    public String series_name;
    public String series_second_name;
    /*剧集介绍*/
    public String series_abstract;
    public PosterList series_poster_list;

    public String video_name;
    public String delivery_fee;  //快递服务费
    public String service_fee;  //用户服务费
    public PosterList video_poster_list;

    /*金额*/
    public String discount_price;
    public String origin_price;

    public String providerid;
    /*预约金*/
    public String preorder_price;
    /*首付款*/
    public String down_payment;

    public List<PictureInfo> pictures;
    public List<PictureDir> picture_dir;

    public int third_price;

    public String product_id;

    public Object product;

    //额外的扩展信息
    public Object extern_data;

    public String price_id;


    public String selling_points;

    public ResponsePackageidList.ProductPackage productPackage;

    public ProductExtInfo() {
    }

    /**
     * Prices are read from the video fields shown and passed through filterPrice, so values it
     * rejects become null; the video's poster_list wins over video_poster_list when present.
     */
    public ProductExtInfo(String seriesID, String videoID, SeriesInfo seriesInfo, Video video) {
        series_id = seriesID;
        video_id = videoID;
        series_name = seriesInfo.series_name;
        series_second_name = seriesInfo.second_lang_name;
        series_abstract = seriesInfo.abstracts;

        video_name = video.video_name;
        origin_price = filterPrice(video.country);
        discount_price = filterPrice(video.languages);
        preorder_price = filterPrice(video.subtitle_language);
        down_payment = filterPrice(video.year);

        pictures = video.pictures;
        providerid = video.providerid;
        picture_dir = video.picture_dir;

        video_poster_list = video.poster_list != null ? video.poster_list : video.video_poster_list;
        series_poster_list = seriesInfo.series_poster_list;
    }

    /**
     * product_id and series_id both take main_productid, and series_second_name repeats
     * product_name.
     */
    public ProductExtInfo(HomedProduct product, HomedProduct.Option option) {
        product_id = product.main_productid;
        series_id = product.main_productid;
        video_id = option.productid;

        series_name = product.product_name;
        series_second_name = product.product_name;
        series_abstract = product.desc;

        providerid = product.providerid;

        video_name = option.title;
        origin_price = filterPrice(option.original_price);
        discount_price = filterPrice(option.current_price);
        preorder_price = filterPrice(option.deposit);
        down_payment = filterPrice(option.balance);

        third_price = option.third_price;

        // Option pictures take precedence over the product's; if both are null, the picture fields
        // stay null.
        if (option.pictures != null) {
            pictures = option.pictures.pictures;
            picture_dir = option.pictures.picture_dir;
        } else if (product.pictures != null) {
            pictures = product.pictures.pictures;
            picture_dir = product.pictures.picture_dir;
        }

        // The option's poster list is used only if it exists and has a non-empty 1080x1080 URL;
        // otherwise the product's list is used, even when that one is null.
        video_poster_list = option.poster_list != null && !TextUtils.isEmpty(option.poster_list.getUrl("1080x1080")) ? option.poster_list : product.poster_list;
        series_poster_list = product.poster_list;

        // Only the "product" entry of the option's extend map is kept; without extend, product
        // stays null.
        if (option.extend != null) {
            this.product = option.extend.get("product");
        }
        // extern_data is the product's own object, so a later mergeExtern on this instance changes
        // that product's map too.
        extern_data = product.extern_data;
        selling_points = product.selling_points;
    }

    /**
     * Only the package, price id, series_second_name and the two prices are set here; every other
     * field keeps its default.
     */
    public ProductExtInfo(ResponsePackageidList.ProductPackage productPackage, String priceId) {
        this.productPackage = productPackage;
        price_id = priceId;

        series_second_name = productPackage.name;


        // If getPriceBy finds nothing for priceId, both prices stay null; otherwise amount and
        // reference_amount are concatenated into strings without passing through filterPrice.
        ResponsePackageidList.Price price = productPackage.getPriceBy(priceId);
        if (price != null) {
            this.discount_price = price.amount + "";
            this.origin_price = price.reference_amount + "";
        }
    }

    /**
     * A positive int becomes its decimal string, e.g. 1999 gives "1999"; zero or a negative value
     * gives null.
     */
    public static String filterPrice(int price) {
        if (price > 0) {
            return price + "";
        } else {
            return null;
        }
    }

    /**
     * Keeps the string only if it is non-null and TextUtils.isDigitsOnly accepts it, so "12.50"
     * and "-5" both give null.
     */
    public static String filterPrice(String price) {
        if (price != null && TextUtils.isDigitsOnly(price)) {
            return price;
        } else {
            return null;
        }
    }

    public List<String> getPictureList(int type, String term) {
        return Video.getPictureList(pictures, picture_dir, type, term);
    }

    /**
     * Each of these four getters looks up a fixed key through getExtern and returns null when that
     * key is absent.
     */
    public List<Number> getSupportServices() {
        return getExtern("support_services");
    }

    public List<Number> getDeliveryType() {
        return getExtern("delivery_type");
    }

    public List<Number> getInstallType() {
        return getExtern("install_type");
    }

    public List<Number> getPayType() {
        return getExtern("pay_type");
    }

    /**
     * Returns the list under key only when extern_data is a Map, else null; the cast is unchecked,
     * so element types go unverified until a caller reads them.
     */
    public List<Number> getExtern(String key) {
        List<Number> values = null;
        if (extern_data instanceof Map) {
            values = ((Map<String, List<Number>>) extern_data).get(key);
        }
        return values;
    }

    /**
     * Merges another product's extern_data into this one in place, and does nothing when the other
     * side is not a Map.
     */
    public void mergeExtern(ProductExtInfo info) {
        if (!(info.extern_data instanceof Map)) {
            return;
        }

        // A non-Map value here is replaced by an empty HashMap, which drops the old value.
        if (!(extern_data instanceof Map)) {
            extern_data = new HashMap<String, Object>();
        }

        Map<String, Object> mergeExterns = (Map<String, Object>) info.extern_data;
        Map<String, Object> baseExterns = (Map<String, Object>) extern_data;
        for (String key : mergeExterns.keySet()) {
            Object baseValue = baseExterns.get(key);
            Object mergeValue = mergeExterns.get(key);


            if (mergeValue == null) {
                continue;
            }
            // A null incoming value never overrides an entry; a missing key takes the incoming
            // object itself, so both instances then share it.
            if (baseValue == null) {
                baseExterns.put(key, mergeValue);
            } else { // merge
                // When both sides are lists, incoming items not already present by equals are
                // appended in order, e.g. base [1, 2] merged with [2, 3] becomes [1, 2, 3]; for
                // any other pair of types, the base value is kept.
                if (baseValue instanceof List && mergeValue instanceof List) {
                    List<Object> baseList = (List<Object>) baseValue;
                    List<Object> mergeValues = (List<Object>) mergeValue;
                    for (Object item : mergeValues) {
                        if (!baseList.contains(item)) {
                            baseList.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the first type-1 picture for "1080" from pictures, falls back to the 1080x1080 URL of
     * video_poster_list, and returns null when neither source is set.
     */
    public String getPosterUrl() {
        if (pictures != null) {
            List<String> posters = Video.getPictureList(pictures, picture_dir, 1, "1080");
            if (!posters.isEmpty()) {
                return posters.get(0);
            }
        }

        if (video_poster_list != null) {
            return video_poster_list.getUrl(true, "1080x1080");
        }
        return null;
    }

}
