/*
 * Keeps an in-memory table of product packages, keyed by package id in server order, filled from
 * the package list endpoint and refreshed on a timer. Each call that qualifies rebuilds the table,
 * posts an OttoPackageListUpdate and calls the optional callback. Unless the configured interval
 * is -1, it then reschedules itself through a main-looper Handler. The lookup methods read that
 * table, so they return null until a list has been stored. Other calls fetch one package's
 * details, a due date from the account gateway, and a city check; every request reconfigures the
 * shared HomedDataManager.sHelper before sending.
 */
package com.melsadex.join.homed.stb.product;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.RespGateway;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageInfoList;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 获取套餐包信息，缓存到本地
 */
public class ProductPackageMaganger {
    /**
     * Created lazily; getInstance checks it twice with a lock on object in between, so concurrent
     * first calls construct it once.
     */
    public static ProductPackageMaganger mProductPackageMaganger = null;
    static String TAG = ProductPackageMaganger.class.getSimpleName();

    private static Object object = new Object();

    public static ProductPackageMaganger getInstance() {
        if (mProductPackageMaganger == null) {
            synchronized (object) {
                if (mProductPackageMaganger == null) {
                    mProductPackageMaganger = new ProductPackageMaganger();
                }
            }
        }
        return mProductPackageMaganger;
    }

    /**
     * 定时刷新套餐列表的消息
     */
    final static int MSG_UPDATE_PACKAGE_LIST = 999;

    /**
     * Bound to the main looper, so timed refreshes run getProductPackageList on the main thread
     * with no callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PACKAGE_LIST:
                    getProductPackageList();
                    break;
            }
        }
    };

    /**
     * When set, the list is read from a bundled asset file instead of the server URL.
     */
    boolean isTest = false;

    /**
     * Keys are String.valueOf(getPackageId()), so lookups must pass the id in that decimal string
     * form; insertion order is what getAllProductPackageList returns.
     */
    Map<String, ResponsePackageidList.ProductPackage> productIdMaps = new LinkedHashMap<>();

    public void getProductPackageList() {
        getProductPackageList(null);
    }

    public void getProductPackageList(ProductPackageListCallBack productPackageListCallBack) {
        // Without a login nothing is requested, and because rescheduling happens only in the
        // response handler, the periodic refresh also stops here.
        if (!StbApp.isLogin()) {
            LogHelper.i(TAG + " getProductPackageList no login");
            return;
        }
        String url = HomedAPI.MEDIA_GET_PACKAGE_LIST;
        if (isTest) {
            url = "asset:///package_list.txt";
        }
        PackageInfoRequest packageInfoRequest = new PackageInfoRequest();
        packageInfoRequest.accesstoken = StbApp.currentLogin.access_token;
        packageInfoRequest.pageidx = 1;
        // Only the first page, of up to 200 packages, is requested.
        packageInfoRequest.pagenum = 200;
        packageInfoRequest.apiVersion = "v2";
        // The shared helper is reconfigured for this call; the cache flag and headers set by other
        // calls are not reset here.
        HomedDataManager.sHelper.setRootUrl(url);
        HomedDataManager.sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        HomedDataManager.sHelper.callServiceAsync(StbApp.sApp, packageInfoRequest, ResponsePackageidList.class, new ServiceHelper.ResponseHandlerT<ResponsePackageidList>() {
            @Override
            public void onResponse(boolean bFromCache, ResponsePackageidList result) {
                LogHelper.i(TAG + "getProductPackageList  success :" + bFromCache + " ,result:" + (result != null ? result.isSuccess() : null));
                // The table is rebuilt only when bFromCache is true and the result reports
                // success; otherwise the old table stays, but the callback and rescheduling below
                // still run.
                if (bFromCache && result.isSuccess()) {
                    List<ResponsePackageidList.ProductPackage> list = result.getList();
                    LogHelper.i(TAG + "getProductPackageList  list:" + list);
                    // Cleared before refilling, so a successful empty list empties the table and
                    // later lookups return null.
                    productIdMaps.clear();
                    if (list != null && list.size() > 0) {
                        for (ResponsePackageidList.ProductPackage productPackage : list) {
                            productPackage.extra = productPackage.extend;
                            // A repeated package id keeps the later entry, in the first entry's
                            // position.
                            productIdMaps.put(String.valueOf(productPackage.getPackageId()), productPackage);
                        }
                    }

                    OttoPackageListUpdate ottoPackageListUpdate = new OttoPackageListUpdate();
                    ottoPackageListUpdate.update = true;

                    OttoUtils.getBus().post(ottoPackageListUpdate);
                    LogHelper.i(TAG + " getProductPackageList list:" + (list != null ? list.size() : 0) + " ,productIdMaps:" + productIdMaps.size());
                }

                // The callback receives the result whether or not the table was rebuilt.
                if (productPackageListCallBack != null) {
                    productPackageListCallBack.packageInfoCallBack(result);
                }

                long poolTime = BusinessConfig.packageListUpdateTime;
                if (poolTime != -1) {
                    // Pending refreshes are removed first so only one stays scheduled; for
                    // example, a packageListUpdateTime of 600000 runs the next fetch ten minutes
                    // after this response.
                    mHandler.removeMessages(MSG_UPDATE_PACKAGE_LIST);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PACKAGE_LIST, poolTime);
                }
            }
        });
    }

    /**
     * 根据套餐id来获取套餐的详细信息
     */
    public void requestPackageInfo(String packageId, ProductPackageInfoCallBack mProductPackageInfoCallBack) {

        String url = HomedAPI.FEEMANAGER_ORDERMANAGER_GET_PACKAGE_INFO;
        // Common parameters plus packageid; unlike the list call, caching is enabled and cache
        // headers are set.
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("packageid", packageId);
        HomedDataManager.sHelper.setRootUrl(url);
        HomedDataManager.sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        HomedDataManager.sHelper.setUseCache(true);
        HomedDataManager.sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        HomedDataManager.sHelper.callServiceAsync(StbApp.sApp, params, ResponsePackageInfoList.class, new ServiceHelper.ResponseHandlerT<ResponsePackageInfoList>() {

            @Override
            public void onResponse(boolean bFromCache, ResponsePackageInfoList result) {
                LogHelper.i(TAG + " requestPackageInfo result:" + result);
                if (bFromCache && result.isSuccess()) {
                    /**
                     * 解析 extend
                     */
                    if (!TextUtils.isEmpty(result.extend)) {
                        // The extend string is parsed as JSON into result.extra; an empty or null
                        // string leaves extra untouched.
                        ResponsePackageInfoList.Extend extend = HomedDataManager.gson.fromJson(result.extend, ResponsePackageInfoList.Extend.class);
                        result.extra = extend;
                        LogHelper.i(TAG + " requestPackageInfo  result.extra:" + result.extra);
                    }

                    // The callback fires only for a successful result with bFromCache true; other
                    // responses produce no callback, so callers must not wait on one.
                    if (mProductPackageInfoCallBack != null) {
                        mProductPackageInfoCallBack.packageInfoCallBack(result);
                    }
                }
            }
        });
    }

    /**
     * Returns the stored package for an exact key match, or null when the table is empty or lacks
     * the key.
     */
    public ResponsePackageidList.ProductPackage getProductMealByPackageId(String packageId) {
        LogHelper.i(TAG + " getProductMealTypeByPackageId packageId:" + packageId);
        if (productIdMaps != null && productIdMaps.size() > 0) {
            if (productIdMaps.containsKey(packageId)) {
                ResponsePackageidList.ProductPackage productPackage = productIdMaps.get(packageId);
                LogHelper.i(TAG + " getProductMealTypeByPackageId productPackage:" + productPackage);
                return productPackage;
            }
        }
        return null;
    }

    /**
     * 获取全部套餐包列表，无数据时返回 null
     */
    public List<ResponsePackageidList.ProductPackage> getAllProductPackageList() {
        List<ResponsePackageidList.ProductPackage> list = new ArrayList<>();
        // Returns a new list of the stored packages in insertion order, but returns null rather
        // than an empty list when nothing is stored.
        if (productIdMaps != null && productIdMaps.size() > 0 && productIdMaps.values().size() > 0) {
            Collection<ResponsePackageidList.ProductPackage> allProductPackages = productIdMaps.values();
            list.addAll(allProductPackages);
            return list;
        }
        // Reached only when the table is empty, so the logged size is always 0.
        LogHelper.i(TAG + " getAllProductPackageList list:" + list.size());
        return null;
    }

    /**
     * Paging and filter fields for the list request; getProductPackageList fills only the token,
     * page index, page size and apiVersion.
     */
    public static class PackageInfoRequest extends BaseRequest {
        public int pageidx;
        public int pagenum;
        public String type;
        public String apiVersion;
        public String sp;
        public String ordertype;
        public String canorder;
        public String reorderAction;
        public String contenttype;
        public String retNormalPrice;
    }

    public interface ProductPackageListCallBack {
        void packageInfoCallBack(ResponsePackageidList result);
    }

    public interface ProductPackageInfoCallBack {
        void packageInfoCallBack(ResponsePackageInfoList result);
    }

    public interface CheckOrderDueTimeCallBack {
        void orderDueTimeCallBack(RespGateway result);
    }

    /**
     * Posted on the Otto bus after each rebuild of the table, with update set to true.
     */
    public class OttoPackageListUpdate {
        public boolean update;
    }

    /**
     * Asks the account gateway for a due date using fixed appName and Action values; the callback
     * receives every response without a success check.
     */
    public void getDueTime(CheckOrderDueTimeCallBack checkOrderDueTimeCallBack) {
        Log.d(TAG, "getDueTime: ");
        String url = HomedAPI.ACCOUNT_GATEWAY;
        DueTimeReq gatewayReq = new DueTimeReq();
        gatewayReq.accesstoken = HomedDataManager.getToken();
        gatewayReq.deviceno = HomedDataManager.getDeviceNo();
        gatewayReq.devicetype = HomedDataManager.getDeviceType() + "";
        gatewayReq.appName = "dqsdp";
        gatewayReq.Action = "dqSdpGetVipDueDate";
        HomedDataManager.sHelper.setRootUrl(url);
        HomedDataManager.sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        HomedDataManager.sHelper.setUseCache(true);
        HomedDataManager.sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        HomedDataManager.sHelper.callServiceAsync(StbApp.sApp, gatewayReq, RespGateway.class, new ServiceHelper.ResponseHandlerT<RespGateway>() {

            @Override
            public void onResponse(boolean bFromCache, RespGateway result) {
                LogHelper.i(TAG + " requestPackageInfo result:" + result);
                if (checkOrderDueTimeCallBack != null) {
                    checkOrderDueTimeCallBack.orderDueTimeCallBack(result);
                }
            }
        });
    }

    static class DueTimeReq {
        String accesstoken;
        String deviceno;
        String devicetype;
        String appName;
        String Action;
    }

    /**
     * Returns false only when the login has a district code and commonOp 108 returns false; a
     * missing login, region, code or result counts as a match.
     */
    public boolean matchCityCode() {
        /**
         * 校验当前城市是否配置
         */
        if (StbApp.currentLogin != null && StbApp.currentLogin.address_region != null && StbApp.currentLogin.address_region.district_code != null) {
            String district_code = StbApp.currentLogin.address_region.district_code;
            Log.d(TAG, "matchCityCode: district_code = "+district_code);
            Object result = StbApp.sApp.mOpApp.commonOp(108, district_code);
            if (result != null) {
                if (!(boolean) result) {

                    return false;
                }
            }
        }
        return true;
    }

}
