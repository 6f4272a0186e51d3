package com.ixrerix.dvblive.pay.entity;

/**
 * Pay authorization request. Each field goes by the name in the matching PayAuthBodyKey constant.
 * The limits noted there (mac up to 48, sn and userId up to 32, chnId up to 8, unitType up to 4)
 * are not checked in this class.
 */
public class PayAuthBody {

    private String appId;
    private String mac;
    private String sn;
    private String chnId;
    private String unitType;
    private String appVersion;
    private String partnerCode;
    /**
     * The key set in PayAuthBodyKey is wider than these fields: sign, region, cpId and the rest
     * have no field here.
     */
    private String appKey;

    private String userId;


    /**
     * 创建授权请求（Create Authorization Request）
     */
    public interface PayAuthBodyKey {

        //签名
        String SIGN = "sign";
        //合作方标识
        String PARTNER_CODE = "partnerCode";
        //应用标识
        String APP_ID = "appId";
        //应用密钥
        String APP_KEY = "appKey";
        //用户唯一标识，有效长度不大于 32
        String USER_ID = "userId";
        //硬件 MAC 地址，有效长度不大于 48
        String MAC = "mac";
        //电视机序列号（Device Serial No.，当前MAC 拼接上.sn尾缀），有效长度不大于 32
        String SN = "sn";
        //地区/区域，查询范围限定条件中电信地区编码，最长不超过  6 个字符串长度
        String REGION = "region";
        //CP 方业务标识
        String CP_ID = "cpId";
        //频道编码，商品订购范围中的 CP/SP 方内容分类编码，最长不超过  8个字符串长度
        String CHN_ID = "chnId";
        //指定查询的订单类型
        String ORDERS = "orders";
        //可选计费单位，查询范围限定条件中CP计费标识，计费方式为时长计费时必选，最长不超过  4 个字符串长度
        String UNIT_TYPE = "unitType";
        //软件当前版本号信息
        String APP_VERSION = "appVersion";
        //合作方程序包名，可选（使Third 授权支付时必填）
        String CP_PACKAGE = "cpPackage";
        //商品编号（该字段在商品名称为CPID_hantong 时必填，且与 unitType 字段二选一）
        String PRODUCT_ID = "productId";
        //获取  CP/SP 方包时段分订购商品列表，可选（0 不获取，1 获取，默认为 0）
        String HAS_PRODUCT_LIST = "hasProductList";
        //指定活动内容分类，可选，最长不超过2 个字符串长度
        String CONTENT_TYPE = "contentType";
        //指定活动内容名称，可选，最长不超10个字符串长度
        String CONTENT_NAME = "contentName";
        //手机副卡号（商品名称为CPID_hantong时，必填），最长不超过15 个字符串长度
        String HMCN = "hmcn";
        //手机副卡 IMSI，用户之前开通过副卡则必填，最长不超过25个字符串长度
        String HMCI = "hmci";
        //用户 IMSI
        String SUBSCRIBER_ID = "subscriberId";
        //手机号码
        String PHONE_NUMBER = "phoneNumber";
    }

}
