/*
 * Builds fee-manager request objects for buying priced items or packages and for recharging a
 * balance. It also wraps the asynchronous HTTP calls that create orders, pay them, request a
 * mobile verification code, poll order status, and fetch user and balance info. Each network
 * method creates its own ServiceHelper and reports through a PayCallBackListener with a success
 * flag and the raw result, which may be null. Builders read the access token from HomedDataManager
 * when they run, and payment modes and recharge options from static BusinessConfig fields. Helpers
 * at the end convert between fen (hundredths of a yuan) and yuan.
 */
package com.melsadex.join.homed.pay;

import android.content.Context;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.feemanager.ReqPay;
import com.melsadex.join.homed.lib.data.feemanager.RespCreateOrder;
import com.melsadex.join.homed.lib.data.feemanager.RespPay;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.pay.data.AccountList;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.pay.data.RechargeDenomination;
import com.melsadex.join.homed.pay.data.ReqCreateOrder;
import com.melsadex.join.homed.pay.data.RespOrderStatus;
import com.melsadex.join.homed.pay.data.User;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayDataManager {
	
	public static final String TAG = PayDataManager.class.getSimpleName();
	
	/**
	 * Builds a purchase request. When recharge is null, a BuyItem is filled from the price item
	 * with an effective time of 1. Otherwise only recharge is set and buy stays unset. reqItem and
	 * siid are read only in the buy case, and there siid must be a decimal long or Long.parseLong
	 * throws NumberFormatException.
	 */
	public static ReqCreateOrder getReqCreateOrder(PriceItem reqItem, String selectPriceId, com.melsadex.join.homed.lib.data.feemanager.ReqCreateOrder.RechargeItem recharge, String siid) {
		ReqCreateOrder orderReq = new ReqCreateOrder();

		orderReq.accesstoken = HomedDataManager.getToken();

		if (recharge == null) {
			ReqCreateOrder.BuyItem buy = new ReqCreateOrder.BuyItem();
			buy.targetid = reqItem.target_id;
			buy.programid = Long.parseLong(siid);
			buy.targettype = reqItem.target_type;
			buy.effectivetime = 1;
			buy.priceid = selectPriceId;
			orderReq.buy = buy;
		}

		orderReq.recharge = recharge;

		return orderReq;
	}

	/**
	 * Same as the four-argument builder, except the caller chooses effectivetime instead of the
	 * fixed 1.
	 */
	public static ReqCreateOrder getReqCreateOrder(PriceItem reqItem, String selectPriceId, com.melsadex.join.homed.lib.data.feemanager.ReqCreateOrder.RechargeItem recharge, String siid, int effectivetime) {
		ReqCreateOrder orderReq = new ReqCreateOrder();

		orderReq.accesstoken = HomedDataManager.getToken();

		if (recharge == null) {
			ReqCreateOrder.BuyItem buy = new ReqCreateOrder.BuyItem();
			buy.targetid = reqItem.target_id;
			buy.programid = Long.parseLong(siid);
			buy.targettype = reqItem.target_type;
			buy.effectivetime = effectivetime;
			buy.priceid = selectPriceId;
			orderReq.buy = buy;
		}

		orderReq.recharge = recharge;

		return orderReq;
	}
	
	/**
	 * Package variant: the target id and type come from package_id and type of the product
	 * package.
	 */
	public static ReqCreateOrder getReqCreateOrder(ResponsePackageidList.ProductPackage reqItem, String selectPriceId, com.melsadex.join.homed.lib.data.feemanager.ReqCreateOrder.RechargeItem recharge, String siid) {
		ReqCreateOrder orderReq = new ReqCreateOrder();

		orderReq.accesstoken = HomedDataManager.getToken();

		if (recharge == null) {
			ReqCreateOrder.BuyItem buy = new ReqCreateOrder.BuyItem();
			buy.targetid = reqItem.package_id;
			buy.programid = Long.parseLong(siid);
			buy.targettype = reqItem.type;
			buy.effectivetime = 1;
			buy.priceid = selectPriceId;
			orderReq.buy = buy;
		}

		orderReq.recharge = recharge;

		return orderReq;
	}

	public static void createOrder(Context context, ReqCreateOrder reqCreateOrder, final PayCallBackListener<RespCreateOrder> callBack) {
		LogHelper.i(TAG, "createOrder");

		ServiceHelper serviceHelper = ServiceHelper.createOneHelper();

		serviceHelper.setRootUrl(HomedAPI.FEEMANAGER_ORDERMANAGER_CREATE_ORDER);

		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

		// Lets the operator app adjust the request for this endpoint before it is sent; it reads
		// getRootUrl, so the root URL must be set first.
		StbApp.sApp.mOpApp.handleHomedApiParams(serviceHelper.getRootUrl(), reqCreateOrder);



		serviceHelper.callServiceAsync(context, reqCreateOrder, RespCreateOrder.class, new ServiceHelper.ResponseHandlerT<RespCreateOrder>() {

			@Override
			public void onResponse(boolean success, RespCreateOrder result) {

				// Success needs transport success, a non-null result and result.isSuccess(); in
				// every other case the callback gets false and a result that may be null.
				if (success && result != null && result.isSuccess()) {
					callBack.onCallBack(true, result);
				} else {
					callBack.onCallBack(false, result);
				}
			}
		});

	}

	/**
	 * Builds one ReqPay per comma-separated entry of sUserRechargePaymentModes, so "1,3" yields
	 * two requests with paymentmode 1 and 3. An empty or non-numeric entry makes Integer.parseInt
	 * throw. Every request shares the same PaymentInfo instance.
	 */
	public static List<ReqPay> createRechargePayMethods(String orderId) {
		List<ReqPay> results = new ArrayList<ReqPay>();

		ReqPay.PaymentInfo paymentInfo = new ReqPay.PaymentInfo();
		paymentInfo.tradetype = "NATIVE";

		for (String paymentmode : BusinessConfig.sUserRechargePaymentModes.split(",")) {
			ReqPay c = new ReqPay();
			c.accesstoken = HomedDataManager.getToken();
			c.orderid = orderId;

			c.paymentinfo = paymentInfo;
			c.paymentmode = Integer.parseInt(paymentmode);

			c.setTradeType();

			results.add(c);
		}

		return results;
	}

	public static List<ReqPay> createPayMethods(String orderId, int type, PriceItem.Price price) {
		List<ReqPay> results = new ArrayList<ReqPay>();

		ReqPay.PaymentInfo paymentInfo = new ReqPay.PaymentInfo();
		paymentInfo.tradetype = "NATIVE";

		// A type of 1 selects the single-payment mode list; any other value selects the general
		// list.
		String modes = type == 1 ? BusinessConfig.sUserSinglePaymentModes : BusinessConfig.sUserPaymentModes;

		Log.d(TAG, "createPayMethods type=" + type + ", modes=" + modes + ", price=" + price);

		for (String paymentmode : modes.split(",")) {
			// For a price of zero or less, only mode "1" is kept, so amount 0 with modes "1,3,8"
			// yields only mode 1. A null price skips this filter.
			if (price != null && price.amount <= 0 && !"1".equals(paymentmode)) {
				Log.d(TAG, "ignore pay mode for price " + price.amount + ", mode=" + paymentmode);
				continue;
			}
			// Mode "8" is kept only if the price's item has a coupon-currency price; with a null
			// price, mode 8 is kept unchecked.
			if ("8".equals(paymentmode)) {
				if (price != null) {
					if (price.item.getPriceByCurrency(PriceItem.CURRENCY_COUPON).isEmpty()) {
						Log.d(TAG, "ignore pay mode " + paymentmode + ", no coupon price");
						continue;
					}
				}
			}

			ReqPay c = new ReqPay();
			c.accesstoken = HomedDataManager.getToken();
			c.orderid = orderId;

			c.paymentinfo = paymentInfo;
			c.paymentmode = Integer.parseInt(paymentmode);

			c.setTradeType();

			results.add(c);
		}

		return results;
	}


	public static List<ReqPay> createPayMethods(String orderId, int type, ResponsePackageidList.Price price) {
		List<ReqPay> results = new ArrayList<ReqPay>();

		ReqPay.PaymentInfo paymentInfo = new ReqPay.PaymentInfo();
		paymentInfo.tradetype = "NATIVE";

		String modes = type == 1 ? BusinessConfig.sUserSinglePaymentModes : BusinessConfig.sUserPaymentModes;

		Log.d(TAG, "createPayMethods type=" + type + ", modes=" + modes + ", price=" + price);

		for (String paymentmode : modes.split(",")) {
			if (price != null && price.amount <= 0 && !"1".equals(paymentmode)) {
				Log.d(TAG, "ignore pay mode for price " + price.amount + ", mode=" + paymentmode);
				continue;
			}

			ReqPay c = new ReqPay();
			c.accesstoken = HomedDataManager.getToken();
			c.orderid = orderId;

			c.paymentinfo = paymentInfo;
			c.paymentmode = Integer.parseInt(paymentmode);
			c.setTradeType();
			// For reorder 7 with an extend string such as {"discount":80}, _credit_discount
			// becomes 80. Malformed JSON or a missing key is only logged, and the request is still
			// added without a discount. Unlike the PriceItem overload, this one has no coupon
			// check for mode 8.
			if(price!=null && price.reorder == 7 && price.extend!=null) {
				try {
					JSONObject json = new JSONObject(price.extend);
					c._credit_discount = json.getInt("discount");
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}

			results.add(c);
		}

		return results;
	}

	public static List<RechargeDenomination> getRechargeDenominations() {
		List<RechargeDenomination> denominations = new ArrayList<RechargeDenomination>();
		// Each configured option becomes a denomination with both constructor values equal to it.
		// A null or empty option list falls back to 30, 50, 100, 200, 300 and 500.
		if (BusinessConfig.sUserRechargeOptions != null && BusinessConfig.sUserRechargeOptions.size() > 0) {
			for(int i : BusinessConfig.sUserRechargeOptions){
				denominations.add(new RechargeDenomination(i, i));
			}
		} else {
			denominations.add(new RechargeDenomination(30, 30));
			denominations.add(new RechargeDenomination(50, 50));
			denominations.add(new RechargeDenomination(100, 100));
			denominations.add(new RechargeDenomination(200, 200));
			denominations.add(new RechargeDenomination(300, 300));
			denominations.add(new RechargeDenomination(500, 500));
		}
		return denominations;
	}
	
	/**
	 * Builds a recharge-only order with buy left unset. An accounttype of 1 uses the device id as
	 * the account, and any other value uses the user id. The amount is given in yuan and sent in
	 * fen, so 50 becomes 5000.
	 */
	public static ReqCreateOrder getRechargeOrder(long amount, int accounttype) {
		com.melsadex.join.homed.lib.data.feemanager.ReqCreateOrder.RechargeItem rechargeItem = new com.melsadex.join.homed.lib.data.feemanager.ReqCreateOrder.RechargeItem();

		rechargeItem.account = accounttype == 1 ? HomedDataManager.getDeviceId() : String.valueOf(HomedDataManager.getUserId());
		rechargeItem.accounttype = accounttype;
		rechargeItem.amount = yuanToFen(amount);

		ReqCreateOrder order = new ReqCreateOrder();
		order.accesstoken = HomedDataManager.getToken();
		order.recharge = rechargeItem;

		return order;
	}
	
	public static ReqPay getReqPay(String orderId, int paymentMode) {
		ReqPay.PaymentInfo paymentInfo = new ReqPay.PaymentInfo();
		paymentInfo.tradetype = "NATIVE";

		ReqPay r = new ReqPay();
		r.accesstoken = HomedDataManager.getToken();
		r.orderid = String.valueOf(orderId);
		r.paymentmode = paymentMode;
		// Mode 1 gets neither paymentinfo nor setTradeType; every other mode gets a NATIVE trade
		// type.
		if (paymentMode != 1) {
			r.paymentinfo = paymentInfo;
			r.setTradeType();
		}

		return r;
	}

	//支付
	public static void pay(Context context, ReqPay reqPay, final PayCallBackListener<RespPay> callBack) {
		LogHelper.i(TAG, "pay");
		ServiceHelper serviceHelper = ServiceHelper.createOneHelper();

		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		serviceHelper.setRootUrl(HomedAPI.FEEMANAGER_ORDERMANAGER_PAY);

		serviceHelper.callServiceAsync(context, reqPay, RespPay.class, new ServiceHelper.ResponseHandlerT<RespPay>() {

			@Override
			public void onResponse(boolean success, RespPay result) {

				// Here success is judged by ret == 0 rather than isSuccess().
				if (success && result != null && result.ret == 0) {
					callBack.onCallBack(true, result);
				} else {
					callBack.onCallBack(false, result);
				}
			}
		});

	}

	//获取验证码
	public static void getMobileVerifyCode(Context context, String orderId, String mobile, final PayCallBackListener<BaseResponse> callBack) {
		LogHelper.i(TAG, "getMobileVerifyCode");

		ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		serviceHelper.setRootUrl(HomedAPI.HOST_ACCESS + "/account/user/v2/get_verify_code");

		
		RequestParams params = HomedDataManager.getRequestParams();
		// accounttype "1" and verifytype "6" are sent as fixed strings, with the mobile number as
		// the account and the order id attached.
		params.put("orderid", orderId);
		params.put("accounttype", "1");
		params.put("account", mobile);
		params.put("verifytype", "6");

		serviceHelper.callServiceAsync(context, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {

			@Override
			public void onResponse(boolean success, BaseResponse result) {

				if (success && result != null && result.ret == 0) {
					callBack.onCallBack(true, result);
				} else {
					callBack.onCallBack(false, result);
				}
			}
		});

	}

	public static void queryOrderStatus(Context context, String orderId, final PayCallBackListener<RespOrderStatus> callBack) {
		LogHelper.i(TAG, "pay");
		ServiceHelper serviceHelper = ServiceHelper.createOneHelper();

		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		// Unlike the other calls, this endpoint is built on HOST_SLAVE.
		serviceHelper.setRootUrl(HomedAPI.HOST_SLAVE + "/feemanager/ordermanager/query_order_status");

		RequestParams params = HomedDataManager.getRequestParams();
		params.put("orderid", orderId);
		
		serviceHelper.callServiceAsync(context, params, RespOrderStatus.class, new ServiceHelper.ResponseHandlerT<RespOrderStatus>() {

			@Override
			public void onResponse(boolean success, RespOrderStatus result) {

				if (success && result != null && result.ret == 0) {
					callBack.onCallBack(true, result);
				} else {
					callBack.onCallBack(false, result);
				}
			}
		});

	}
	
	//获取用户信息
	public static void getUserInfo(final Context context, final PayCallBackListener<User> callBackListener) {

		LogHelper.i(TAG, "getUserInfo");
		ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

		String url = HomedAPI.ACCOUNT_USER_GET_INFO;

		RequestParams params = HomedDataManager.getRequestParams();
		serviceHelper.setRootUrl(url);

		serviceHelper.callServiceAsync(context, params, User.class, new ServiceHelper.ResponseHandlerT<User>() {

			@Override
			public void onResponse(boolean success, User result) {

				Log.d(TAG, "getUserInfo success " + success);
				// When the transport reports failure, no callback fires at all, so callers get
				// nothing in that case.
				if (success) {
					if (result != null && result.ret == 0) {
						callBackListener.onCallBack(true, result);
					} else {
						callBackListener.onCallBack(false, result);
					}
				}
			}
		});

	}
	
	//获取余额信息
	public static void getBalanceInfo(final Context mContext, final PayCallBackListener<AccountList> callBackListener) {
		Log.d(TAG, "getBalanceInfo");
		// Returns with no callback when the user id is 0.
		if(HomedDataManager.getUserId()==0)
			return;
		
		String url = HomedAPI.ACCOUNT_GET_ACCOUNT_BALANCE;
		RequestParams params = HomedDataManager.getRequestParams();

		// The account sent depends on sUserBalanceAccountType: 1 sends the device id, 2 sends the
		// user id, and any other value sends the home id. The same type value goes out as
		// accounttype.
		switch (BusinessConfig.sUserBalanceAccountType) {
		case 1:
			params.put("account", String.valueOf(HomedDataManager.getDeviceId()));
			break;

		case 2:
			params.put("account", String.valueOf(HomedDataManager.getUserId()));
			break;

		default:
			params.put("account", String.valueOf(HomedDataManager.getHomeId()));
			break;
		}

		params.put("accounttype", String.valueOf(BusinessConfig.sUserBalanceAccountType));
		params.put("currency", "1|9999|10001");

		Log.d(TAG, params.toString());

		ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		serviceHelper.setRootUrl(url);

		serviceHelper.callServiceAsync(mContext, params, AccountList.class, new ServiceHelper.ResponseHandlerT<AccountList>() {

			@Override
			public void onResponse(boolean success, AccountList result) {
				Log.d(TAG, "getBalanceInfo success " + success);
				// Success here means a non-null list, whatever ret holds. A transport failure
				// again fires no callback.
				if (success) {
					if (result != null && result.list != null) {
						callBackListener.onCallBack(true, result);
					} else {
						callBackListener.onCallBack(false, result);
					}
				}
			}
		});
	}
		
	//创建生成充值订单
	public static void createOrder(final Context context, long amount, int accounttype, final PayCallBackListener<RespCreateOrder> callBackListener) {
		// Recharge overload: the amount in yuan goes through getRechargeOrder. Unlike the other
		// createOrder, it skips handleHomedApiParams and checks ret == 0 instead of isSuccess().
		Log.d(TAG, "createOrder amount " + amount);
		ReqCreateOrder order = getRechargeOrder(amount,accounttype);
		ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		serviceHelper.setRootUrl(HomedAPI.FEEMANAGER_ORDERMANAGER_CREATE_ORDER);

		serviceHelper.callServiceAsync(context, order, RespCreateOrder.class,
				new ServiceHelper.ResponseHandlerT<RespCreateOrder>() {

					@Override
					public void onResponse(boolean success, RespCreateOrder result) {
						if (success && result != null && result.ret == 0) {
							callBackListener.onCallBack(true, result);
						} else {
							callBackListener.onCallBack(false, result);
						}
					}
				});

	}
	
	/**
	 * Keeps yuan and jiao but drops the fen digit: 1234 fen gives yuan 12 and jiao 3, so the
	 * result is 12.3f. The float result may not be exact.
	 */
	public static float fenToYuan(double amount) {
		final int yuan = (int) (amount / 100.0);
		final int jiao = (int) ((amount % 100.0) / 10.0);

		return yuan + (jiao * 0.1f);
	}
	
	/**
	 * Formats whole yuan, jiao and fen digits: 1234 becomes "12.34" and 1205 becomes "12.05".
	 */
	public static String fenToYuanWithFen(double amount) {
		final int yuan = (int) (amount / 100.0);
		final int jiao = (int) ((amount % 100.0) / 10.0);
		final int fen = (int) ((amount % 100.0) % 10.0);

		return String.format("%d.%d%d", yuan, jiao, fen);
	}
	
	/**
	 * Multiplies by 100 in long arithmetic, which wraps silently for amounts above Long.MAX_VALUE
	 * / 100.
	 */
	public static final long yuanToFen(long amount) {
		return 100 * amount;
	}
}
