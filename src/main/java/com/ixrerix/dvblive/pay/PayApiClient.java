/*
 * Sends the payment-side HTTP requests: user rights, the auth and product list, creating an
 * account order, querying orders by id, listing order records and cancelling an order. Each method
 * has the same shape: it builds a URL from the device MAC address and NetUtils.getBaseParams, puts
 * the token in a "token" header, turns a map of device and account fields into a JSON body, builds
 * a POST RequestConfig with version code 1007 and name "1.0.07", and hands it to a new
 * NetworkFetcher. Each call returns at once and the result arrives later through the callback.
 * Only checkAuth reads the response itself; the other methods pass the caller's CallBack straight
 * through.
 */
package com.ixrerix.dvblive.pay;

import android.text.TextUtils;

import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.JsonParser;
import com.ixrerix.dvblive.base.net.NetResponse;
import com.ixrerix.dvblive.base.net.NetworkFetcher;
import com.ixrerix.dvblive.base.net.RequestConfig;
import com.ixrerix.dvblive.base.utils.DeviceUtils;
import com.ixrerix.dvblive.base.utils.ErrorPingBackUtils;
import com.ixrerix.dvblive.base.utils.NetUtils;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.pay.sign.SignUtils;
import com.ixrerix.dvblive.pay.entity.AccountOrderInfo;
import com.ixrerix.dvblive.pay.entity.CancelOrderInfo;
import com.ixrerix.dvblive.pay.entity.JsProduct;
import com.ixrerix.dvblive.pay.entity.OrderRecordsInfo;
import com.ixrerix.dvblive.pay.entity.PayAuthInfo;
import com.ixrerix.dvblive.pay.entity.PayResultInfo;
import com.ixrerix.dvblive.pay.entity.UserRightInfo;
import com.ixrerix.dvblive.pay.listener.DataLoadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * 支付接口请求
 */
public class PayApiClient {
    /**
     * 查询用户权益
     *
     * @param token    用户token
     * @param deviceId 用户ID
     */
    public void queryUser(String token, String deviceId, CallBack<BaseEntity<UserRightInfo>> callBack) {
        // The deviceId value goes into the base query parameters here and into the body as userId
        // below, so the request carries one id in both places.
        String queryUserUrl = "https://pay-api.example/v1/account/queryUser?mac=" + DeviceUtils.getMacAddress()
                + NetUtils.getBaseParams(1007, "1.0.07", deviceId);
        PLog.d("FetchPayInfoManager", "queryUserUrl:" + queryUserUrl);

        // In this request the token is sent only as a header, not in the JSON body.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", token);

        // Shared body fields: the partner code is read from SdkInitManager on every call rather
        // than kept in this class.
        HashMap<String, Object> params = new HashMap<>();
        params.put("appVersion", "1.0.07");
        params.put("", DeviceUtils.getSerialNumber());
        params.put("unitType", DeviceUtils.getDeviceModel());
        params.put("appId", "");
        params.put("appKey", "");
        params.put("userId", deviceId);
        params.put("mac", DeviceUtils.getMacAddress());
        params.put("partnerCode", SdkInitManager.getInstance().getPartnerCode());

        // Code checking is on here, unlike in checkAuth, which turns it off and reads the response
        // code in its own callback.
        RequestConfig config = new RequestConfig.Builder().setUrl(queryUserUrl)
                .post()
                .setRequestBody(JsonParser.parseObjectToString(params))
                .setHeaders(headers)
                .setCheckCode(true)
                .setVersionCode(1007)
                .setVersionName("1.0.07")
                .build();

        // The class keeps no fetcher, so a request in flight has no handle here to cancel it.
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callBack);
    }

    /**
     * 获取订购列表
     *
     * @param token       权益Token
     * @param userId      用户ID
     * @param qrCode      二维码
     * @param streamId    内容类型
     * @param listener    订购列表数据回调
     */
    public void checkAuth(String token, String userId, String qrCode, String streamId,
                          DataLoadListener<PayAuthInfo<JsProduct>> listener) {
        final String authUrl = "" + DeviceUtils.getMacAddress()
                + NetUtils.getBaseParams(1007, "1.0.07", null);
        // The token is sent as a header, the same way as in the other requests.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", token);

        PLog.d("FetchPayInfoManager", "authUrl:" + authUrl);
        Map<String, Object> consultParams = new HashMap<>();
        consultParams.put("appVersion", "1.0.07");
        consultParams.put("", DeviceUtils.getSerialNumber());
        consultParams.put("unitType", DeviceUtils.getDeviceModel());
        consultParams.put("appId", "");
        consultParams.put("appKey", "");
        consultParams.put("", qrCode);
        consultParams.put("userId", userId);
        consultParams.put("mac", DeviceUtils.getMacAddress());
        consultParams.put("partnerCode", SdkInitManager.getInstance().getPartnerCode());
        consultParams.put("contentType", streamId);
        // hasProductList is sent as the string "true", not as a boolean.
        consultParams.put("hasProductList", "true");

        // Code checking is off because the callback below reads entity.getCode() and
        // entity.getData() itself to decide between success and failure.
        RequestConfig config = new RequestConfig.Builder().setUrl(authUrl)
                .post()
                .setRequestBody(JsonParser.parseObjectToString(consultParams))
                .setHeaders(headers)
                .setCheckCode(false)
                .setVersionCode(1007)
                .setVersionName("1.0.07")
                .build();

        NetworkFetcher fetcher = new NetworkFetcher();
        // The raw network callback is adapted to DataLoadListener; listener must not be null,
        // because each branch below calls it once per response.
        fetcher.fetchAsync(config, new CallBack<PayAuthInfo<JsProduct>>() {
            @Override
            public void onResponse(PayAuthInfo<JsProduct> entity, NetResponse response) {
                // There are three outcomes: no parsed entity at all, an entity with no data, and
                // an entity with data whose code is then checked.
                if (null != entity) {
                    // An entity with no data is reported with an empty error code and the fixed
                    // text "data is empty", without the "20" prefix used by the other failures.
                    if (null == entity.getData()) {
                        PLog.e("FetchPayInfoManager", "auth data error!");
                        listener.onDataLoad(false, null, "", "data is empty", false);
                    } else {
                        String errorCode = entity.getCode();
                        String message = entity.getMessage();

                        if (!TextUtils.isEmpty(errorCode) &&
                                errorCode.equals("")) {
                            PLog.i("FetchPayInfoManager", "check auth result:" + entity.getData().getResult());
                            listener.onDataLoad(true, entity, "", response.getDesc(), false);
                        } else {
                            // On failure the server's code and message are copied into response
                            // first, so the ping-back sent with the request config and the
                            // prefixed code built next both use the updated response, and the
                            // listener's desc is the server message.
                            PLog.e("FetchPayInfoManager", "check auth error!");
                            response.setErrorCode(errorCode);
                            response.setDesc(message);
                            ErrorPingBackUtils.sendErrorPingBack(response, config);
                            // For example, if getShortErrorCode(response) returned "13", errorInfo
                            // would be "2013".
                            String errorInfo = buildErrorCode(response, "20");
                            listener.onDataLoad(false, null, errorInfo, response.getDesc(), false);
                        }
                    }
                } else {
                    // With a null entity the prefixed code comes from the unchanged response, and
                    // no ping-back is sent on this path.
                    PLog.e("FetchPayInfoManager", "out auth data error!");
                    String errorCode = buildErrorCode(response, "20");
                    listener.onDataLoad(false, null, errorCode, response.getDesc(), false);
                }
            }
        });
    }

    /**
     * 获取用户账户订单
     *
     * @param token       权益Token
     * @param userId      用户ID
     * @param payMode     支付模式
     * @param phoneNumber 手机号码
     * @param productId   商品ID
     * @param extraValue  数据字段1
     * @param contentName  内容名称
     * @param callBack    接口回调
     */
    public void getAccountOrder(String token, String userId, int payMode, String phoneNumber, String productId,
                                String extraValue, String contentName, CallBack<BaseEntity<AccountOrderInfo>> callBack) {
        // Whatever the variable's name, this holds the MAC address, and it fills the URL's mac
        // parameter.
        final String ip = DeviceUtils.getMacAddress();
        final String accountOrderUrl = "https://pay-api.example/v1/account/order?mac=" + ip
                + NetUtils.getBaseParams(1007, "1.0.07", userId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", token);
        PLog.d("FetchPayInfoManager", "qrUrl:" + accountOrderUrl);
        // A TreeMap, unlike the HashMaps in the other methods, iterates in sorted key order, so
        // the map given to SignUtils.sign and the body built from it list their fields
        // alphabetically.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("appVersion", "1.0.07");
        params.put("", DeviceUtils.getSerialNumber());
        params.put("unitType", DeviceUtils.getDeviceModel());
        params.put("appId", "");
        params.put("appKey", "");
        // PayManager passes its accountId argument in as extraValue.
        params.put("", extraValue);
        params.put("userId", userId);
        params.put("mac", DeviceUtils.getMacAddress());
        params.put("partnerCode", SdkInitManager.getInstance().getPartnerCode());
        params.put("", "");
        params.put("", "");
        params.put("subscriberId", "");
        params.put("", "");
        params.put("cpPackage", "");
        // payMode stays an Integer in the map, while the other fields are strings.
        params.put("payMode", payMode);
        params.put("phoneNumber", phoneNumber);
        params.put("productId", productId);
        params.put("region", "");
        // Order matters: the sign is computed from the token and the map as filled up to this line
        // and is then stored under "sign", so any field put after this line is outside the
        // signature.
        params.put("sign", SignUtils.sign(token, "", params));
        // contentName is added after signing, so it does not affect the sign value; moving it
        // above the sign line would change the signature.
        params.put("contentName", contentName);

        // The caller's callBack receives the raw entity and response, so it must handle a null
        // entity or a null data field itself.
        RequestConfig config = new RequestConfig.Builder().setUrl(accountOrderUrl)
                .post()
                .setRequestBody(JsonParser.parseObjectToString(params))
                .setHeaders(headers)
                .setCheckCode(true)
                .setVersionCode(1007)
                .setVersionName("1.0.07")
                .build();
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callBack);
    }

    /**
     * 查询交易订单
     *
     * @param token    权益Token
     * @param userId   用户ID
     * @param orderIds 需要查询的交易订单号
     * @param callBack 网络接口回调
     */
    public void queryOrder(String token, String userId, LinkedHashSet<String> orderIds,
                           CallBack<BaseEntity<ArrayList<PayResultInfo>>> callBack) {
        final String ip = DeviceUtils.getMacAddress();
        final String queryOrderUrl = "https://pay-api.example/v1/account/queryOrder?mac=" + ip
                + NetUtils.getBaseParams(1007, "1.0.07", userId);
        PLog.d("FetchPayInfoManager", "queryOrder:" + queryOrderUrl);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", token);
        // The body has the shared base fields plus the order ids.
        HashMap<String, Object> params = new HashMap<>();
        params.put("appVersion", "1.0.07");
        params.put("", DeviceUtils.getSerialNumber());
        params.put("unitType", DeviceUtils.getDeviceModel());
        params.put("appId", "");
        params.put("appKey", "");
        params.put("userId", userId);
        params.put("mac", DeviceUtils.getMacAddress());
        params.put("partnerCode", SdkInitManager.getInstance().getPartnerCode());
        // The set object itself is put in the map: a LinkedHashSet keeps the caller's insertion
        // order and holds each order id once, and JsonParser decides how it is written out.
        params.put("orders", orderIds);

        RequestConfig config = new RequestConfig.Builder().setUrl(queryOrderUrl)
                .post()
                .setRequestBody(JsonParser.parseObjectToString(params))
                .setHeaders(headers)
                .setCheckCode(true)
                .setVersionCode(1007)
                .setVersionName("1.0.07")
                .build();
        // The result list is passed to the caller's callBack unchanged.
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callBack);
    }

    /**
     * 获取订单列表
     *
     * @param token    权益Token
     * @param userId   用户ID
     * @param callBack 网络接口回调
     */
    public void getOrderRecord(String token, String userId,
                               CallBack<BaseEntity<OrderRecordsInfo>> callBack) {
        final String ip = DeviceUtils.getMacAddress();
        final String orderRecordsUrl = "https://pay-api.example/v1/account/orderRecords?mac=" + ip
                + NetUtils.getBaseParams(1007, "1.0.07", userId);
        PLog.d("FetchPayInfoManager", "getOrderRecordUrl:" + orderRecordsUrl);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", token);
        // The body has only the shared base fields, so the records are chosen by userId and the
        // token header alone.
        HashMap<String, Object> params = new HashMap<>();
        params.put("appVersion", "1.0.07");
        params.put("", DeviceUtils.getSerialNumber());
        params.put("unitType", DeviceUtils.getDeviceModel());
        params.put("appId", "");
        params.put("appKey", "");
        params.put("userId", userId);
        params.put("mac", DeviceUtils.getMacAddress());
        params.put("partnerCode", SdkInitManager.getInstance().getPartnerCode());

        RequestConfig config = new RequestConfig.Builder().setUrl(orderRecordsUrl)
                .post()
                .setRequestBody(JsonParser.parseObjectToString(params))
                .setHeaders(headers)
                .setCheckCode(true)
                .setVersionCode(1007)
                .setVersionName("1.0.07")
                .build();
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callBack);
    }

    /**
     * 取消订单
     *
     * @param token     权益Token
     * @param userId    用户ID
     * @param productId 产品ID
     * @param orderId   订单ID
     * @param callBack  网络接口回调
     */
    public void cancelOrder(String token, String userId, String productId, String orderId,
                            CallBack<BaseEntity<CancelOrderInfo>> callBack) {
        final String ip = DeviceUtils.getMacAddress();
        /**账号途径取消订单的接口*/
        final String cancelOrderUrl = "https://pay-api.example/v1/account/cancelOrder?mac=" + ip
                + NetUtils.getBaseParams(1007, "1.0.07",userId);
        PLog.d("FetchPayInfoManager", "cancelOrderUrl:" + cancelOrderUrl);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", token);
        HashMap<String, Object> params = new HashMap<>();
        // productId and orderId are put first, but a HashMap keeps no insertion order, so their
        // position in the body is not fixed.
        params.put("productId", productId);
        params.put("orderId", orderId);
        params.put("appVersion", "1.0.07");
        params.put("", DeviceUtils.getSerialNumber());
        params.put("unitType", DeviceUtils.getDeviceModel());
        params.put("appId", "");
        params.put("appKey", "");
        params.put("userId", userId);
        params.put("mac", DeviceUtils.getMacAddress());
        params.put("partnerCode", SdkInitManager.getInstance().getPartnerCode());

        RequestConfig config = new RequestConfig.Builder().setUrl(cancelOrderUrl)
                .post()
                .setRequestBody(JsonParser.parseObjectToString(params))
                .setHeaders(headers)
                .setCheckCode(true)
                .setVersionCode(1007)
                .setVersionName("1.0.07")
                .build();
        // The CancelOrderInfo result goes to the caller's callBack, which decides what counts as a
        // successful cancel.
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callBack);
    }

    /**
     * 请求返回错误码前缀
     */
    private String buildErrorCode(NetResponse response, String baseCode) {
        // Joins the caller's prefix with ErrorPingBackUtils.getShortErrorCode(response); checkAuth
        // always uses "20", and PayManager has an identical helper that uses its own prefixes.
        return new StringBuilder().append(baseCode).append(ErrorPingBackUtils.getShortErrorCode(response)).toString();
    }


}
