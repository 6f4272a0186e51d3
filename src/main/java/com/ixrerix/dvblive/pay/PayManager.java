/*
 * Shared entry point for payment requests: it wraps PayApiClient and turns its raw network
 * callbacks into the module's listener interfaces. Callers get the instance from getInstance. Each
 * public method creates the PayApiClient if it does not yet exist, forwards its arguments, and in
 * the callback reports either the data with an empty code and the response description, or null
 * with a code made from a two-digit prefix plus the short network error code. The prefixes are 20
 * (applied inside PayApiClient) for the product list, 21 for the account order, 22 for both user
 * rights and order query, 23 for order records and 24 for cancel.
 */
package com.ixrerix.dvblive.pay;

import android.text.TextUtils;

import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.NetResponse;
import com.ixrerix.dvblive.base.utils.ErrorPingBackUtils;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.pay.entity.AccountOrderInfo;
import com.ixrerix.dvblive.pay.entity.CancelOrderInfo;
import com.ixrerix.dvblive.pay.entity.OrderRecordsInfo;
import com.ixrerix.dvblive.pay.entity.PayResultInfo;
import com.ixrerix.dvblive.pay.entity.UserRightInfo;
import com.ixrerix.dvblive.pay.listener.GetAccountOrderListener;
import com.ixrerix.dvblive.pay.listener.GetOrderRecordListener;
import com.ixrerix.dvblive.pay.listener.OnCancelOrderListener;
import com.ixrerix.dvblive.pay.listener.OnGetProductListListener;
import com.ixrerix.dvblive.pay.listener.QueryOrderListener;
import com.ixrerix.dvblive.pay.listener.QueryUserListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * 支付请求统一管理
 *
 */
public class PayManager {
    /**
     * 登录二维码
     */
    public static final String LOGIN_QR_CODE_XIAODU = "";

    /**
     * Created by getInstance on its first call and shared by every caller after that.
     */
    private static PayManager instance;
    /**
     * Created by the first request made through any method and reused by the later ones.
     */
    private PayApiClient apiClient;

    private PayManager() {

    }

    /**
     * 获取入口
     *
     * @return 支付请求对象
     */
    public static PayManager getInstance() {
        if (null == instance) {
            synchronized (PayManager.class) {
                // Checked again inside the lock so that a thread which waited for the lock does
                // not create a second instance.
                if (null == instance) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }

    /**
     * 请求订购列表信息
     *
     * @param token    用户Token
     * @param userId   用户ID
     * @param listener 数据回调
     */
    public void getPayAuthInfo(String token, String userId, OnGetProductListListener listener) {
        // Uses an empty qrCode and the stream type "LIVE" as defaults.
        getPayAuthInfo(token, userId, "", "LIVE", listener);
    }

    /**
     * 请求订购列表信息
     *
     * @param token        用户Token
     * @param userId       用户ID
     * @param qrCode 二维码
     * @param streamId     内容类型
     * @param listener     数据回调
     */
    public void getPayAuthInfo(String token, String userId, String qrCode,
                               String streamId, OnGetProductListListener listener) {
        PLog.i("LoginManager", "" + qrCode);
        if (null == apiClient) {
            apiClient = new PayApiClient();
        }
        // The lambda's parameters are DataLoadListener's five arguments, and the last boolean is
        // ignored; on success the listener gets the PayAuthInfo with an empty code and desc, and
        // on failure it gets null with the code and desc built by PayApiClient.
        apiClient.checkAuth(token, userId, qrCode, streamId, (success, p, errorCode, desc, data) -> {
            if (success) {
                listener.onGetProductList(p, "", "");
            } else {
                listener.onGetProductList(null, errorCode, desc);
            }
        });
    }


    /**
     * 获取用户账户订单
     *
     * @param token          用户Token
     * @param userId         用户ID
     * @param payMode        支付模式
     * @param phoneNumber    手机号码
     * @param productId      商品ID
     * @param accountId      账户ID
     * @param productName    商品名称
     * @param listener       接口返回回调
     */
    public void getAccountOrder(String token, String userId, int payMode, String phoneNumber,
                                String productId, String accountId, String productName, GetAccountOrderListener listener) {
        if (null == apiClient) {
            apiClient = new PayApiClient();
        }
        // accountId becomes PayApiClient's extraValue and productName becomes its contentName,
        // which is put into the body after the sign.
        apiClient.getAccountOrder(token, userId, payMode, phoneNumber, productId,accountId, productName,
                new CallBack<BaseEntity<AccountOrderInfo>>() {
            @Override
            public void onResponse(BaseEntity<AccountOrderInfo> entity, NetResponse response) {
                // A missing entity and an entity without data are reported the same way: null
                // data, prefix "21" plus the short code, and "empty data", so the server message
                // is not passed on.
                if (null != entity) {
                    if (null == entity.getData()) {
                        PLog.e("LoginManager", "accountOrder data error");
                        // For example, a short code of "08" gives the listener "2108".
                        listener.onGetLoginQRCode(null, buildErrorCode(response, "21"),
                                "empty data");
                        // The return keeps the success call below from also running for the same
                        // response.
                        return;
                    }
                    // On success the AccountOrderInfo is delivered through onGetLoginQRCode with
                    // an empty code and the response description.
                    listener.onGetLoginQRCode(entity.getData(), "", response.getDesc());
                } else {
                    PLog.e("LoginManager", "out accountOrder data error");
                    listener.onGetLoginQRCode(null,
                            buildErrorCode(response, "21"), "empty data");
                }
            }
        });
    }

    /**
     * 获取用户权益
     *
     * @param token    用户Token
     * @param userId   用户ID
     * @param listener 回调
     */
    public void queryUser(String token, String userId, QueryUserListener listener) {
        if (null == apiClient) {
            apiClient = new PayApiClient();
        }
        apiClient.queryUser(token, userId, new CallBack<BaseEntity<UserRightInfo>>() {
            @Override
            public void onResponse(BaseEntity<UserRightInfo> entity, NetResponse response) {
                if (null != entity) {
                    if (null == entity.getData()) {
                        PLog.e("LoginManager", "queryUser data error");
                        // Prefix "22" marks a user-rights failure; queryOrder uses the same
                        // prefix, so the code alone does not tell the two calls apart.
                        listener.onQueryUserResult(null,
                                buildErrorCode(response, "22"), "empty data");
                        return;
                    }
                    // getData() is read only after the null check above, so logging the VIP type
                    // cannot fail on missing data.
                    PLog.i("LoginManager", "queryUser result:" + entity.getData().getVipType());
                    listener.onQueryUserResult(entity.getData(), "", response.getDesc());
                } else {
                    PLog.e("LoginManager", "out queryUser data error");
                    listener.onQueryUserResult(null,
                            buildErrorCode(response, "22"), "empty data");
                }
            }
        });
    }

    /**
     * 获取用户交易订单
     *
     * @param token       用户Token
     * @param userId      用户ID
     * @param orderNumber 订单号码
     * @param listener    回调
     */
    public void queryOrder(String token, String userId, LinkedHashSet<String> orderNumber, QueryOrderListener listener) {
        if (null == apiClient) {
            apiClient = new PayApiClient();
        }
        apiClient.queryOrder(token, userId, orderNumber, new CallBack<BaseEntity<ArrayList<PayResultInfo>>>() {
            @Override
            public void onResponse(BaseEntity<ArrayList<PayResultInfo>> entity, NetResponse response) {
                if (null != entity) {
                    if (null == entity.getData()) {
                        PLog.e("LoginManager", "queryOrder data error");
                        // "22" is shared with queryUser, so only the listener that receives it
                        // tells which request failed.
                        listener.onPayResult(null, buildErrorCode(response, "22"),
                                "empty data");
                        return;
                    }
                    PLog.i("LoginManager", "out queryOrder data error" + entity.getData().size());
                    listener.onPayResult(entity.getData(), "", response.getDesc());
                } else {
                    PLog.e("LoginManager", "out queryOrder data error");
                    listener.onPayResult(null, buildErrorCode(response, "22"),
                            "empty data");
                }
            }
        });
    }

    /**
     * 获取用户订单列表
     *
     * @param token    用户Token
     * @param userId   用户ID
     * @param listener 回调
     */
    public void getOrderRecord(String token, String userId, GetOrderRecordListener listener) {
        if (null == apiClient) {
            apiClient = new PayApiClient();
        }
        apiClient.getOrderRecord(token, userId, new CallBack<BaseEntity<OrderRecordsInfo>>() {
            @Override
            public void onResponse(BaseEntity<OrderRecordsInfo> entity, NetResponse response) {
                if (null != entity) {
                    if (null == entity.getData()) {
                        // Prefix "23"; unlike the other methods, this path writes no log line.
                        listener.getOrderRecord(null, buildErrorCode(response, "23"),
                                "empty data");
                        return;
                    }
                    listener.getOrderRecord(entity.getData(), "", response.getDesc());
                } else {
                    listener.getOrderRecord(null, buildErrorCode(response, "23"),
                            "empty data");
                }
            }
        });
    }

    /**
     * 取消订单
     *
     * @param token      用户Token
     * @param userId     用户ID
     * @param productId  商品ID
     * @param orderId    订单ID
     * @param listener   回调
     */
    public void cancelOrder(String token, String userId, String productId, String orderId,
                            OnCancelOrderListener listener) {
        if (null == apiClient) {
            apiClient = new PayApiClient();
        }
        apiClient.cancelOrder(token, userId, productId, orderId, new CallBack<BaseEntity<CancelOrderInfo>>() {
            @Override
            public void onResponse(BaseEntity<CancelOrderInfo> entity, NetResponse response) {
                if (null != entity) {
                    // Success needs both data and a non-empty orderId in it, so data with an empty
                    // orderId still counts as a failure with prefix "24".
                    if (null == entity.getData() || TextUtils.isEmpty(entity.getData().getOrderId())) {
                        listener.cancelOrderResult(false, buildErrorCode(response, "24"),
                                "empty data");
                        return;
                    }
                    // The listener gets only a boolean, and the CancelOrderInfo itself is not
                    // passed on.
                    listener.cancelOrderResult(true, "", response.getDesc());
                } else {
                    listener.cancelOrderResult(false, buildErrorCode(response, "24"),
                            "empty data");
                }
            }
        });
    }

    /**
     * The same helper as in PayApiClient: prefix "24" with a short code of "05" gives "2405".
     */
    private String buildErrorCode(NetResponse response, String baseCode) {
        return new StringBuilder().append(baseCode).append(ErrorPingBackUtils.getShortErrorCode(response)).toString();
    }

}
