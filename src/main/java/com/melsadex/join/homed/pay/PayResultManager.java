/*
 * Reports the outcome of a payment order to an OnPayResultLinstener from two sources: a local
 * broadcast carrying a recharge result, and optional polling of the order status through
 * PayDataManager. startListener stores the order id, drops any earlier receiver, schedules the
 * first poll and registers a new receiver. Each poll either reports a final status or schedules
 * the next poll on the same handler. close unregisters the receiver, clears pending polls and
 * bumps pollGeneration so that answers still in flight are ignored. When autoCloseByResult is set,
 * the first result reported from either source calls close.
 */
package com.melsadex.join.homed.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.google.gson.Gson;
import com.melsadex.join.homed.lib.data.websocket.MsgPayRecharge;
import com.melsadex.join.homed.pay.data.RespOrderStatus;
import com.melsadex.join.homed.stb.BusinessConfig;

public class PayResultManager {
	@SuppressWarnings("unused")
	protected static final String TAG = "PayResultManager";

	private Context context;

	private BroadcastReceiver mRechargeResultReceiver = null;

	/**
	 * When true, the first result reported from either source calls close; when false, the caller
	 * must call close itself.
	 */
	private boolean autoCloseByResult = true;

	/**
	 * In single-media mode a failed poll schedules the next one only while
	 * sEnableSingleMediaPaymentLimit is on and less than 180000 ms (3 minutes) have passed since
	 * startListener.
	 */
	private boolean singleMedia = false;

	private OnPayResultLinstener linstener;

	/**
	 * elapsedRealtime at the last startListener call, used for the single-media time limit.
	 */
	private long payResultStartTime;

	private static final int MSG_CHECK_STATUS = 0;

	private String orderId;

	/**
	 * Incremented by close; each poll captures it, and a response whose captured value differs is
	 * dropped, so a reply that arrives after close or a restart cannot report a stale order.
	 */
	private int pollGeneration;

	private Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_STATUS:
				checkOrderStatus();
				break;
			}
			return true;
		}
	};

	public Handler handler = new WeakRefHandler(callback);

	/**
	 * Does nothing when no order id is set, so a stray MSG_CHECK_STATUS after clearing the id
	 * starts no query.
	 */
	private void checkOrderStatus() {// 充值状态轮训
		if (!TextUtils.isEmpty(orderId)) {
			Log.d(TAG, "checkOrderStatus");
			final int generation = pollGeneration;
			PayDataManager.queryOrderStatus(context, orderId, new PayCallBackListener<RespOrderStatus>() {
				@Override
				public void onCallBack(boolean isSuccessed, RespOrderStatus data) {
					if (generation != pollGeneration) {
						return;
					}
					Log.d(TAG, "checkOrderStatus result = " + (data == null ? -1 : data.order_status));
					// Only order_status 1 or 2 counts as final; a null answer, a failed call or
					// any other status is handled as not yet paid.
					if (data == null || !isSuccessed
							|| (data.order_status != 1
									&& data.order_status != 2)) {
						Log.d(TAG, "onCallBack: " + BusinessConfig.sEnableSingleMediaPaymentLimit + " ,singleMedia = " + singleMedia);
						// The check returns before scheduling, so when singleMedia is set and the
						// limit flag is off, one failed poll ends polling.
						if (singleMedia && (!BusinessConfig.sEnableSingleMediaPaymentLimit || SystemClock.elapsedRealtime() - payResultStartTime >= 180000L)) {
							// 单片付费支付，只在开始监听后的3分钟内轮询结果
							return;
						}
						if (BusinessConfig.sEnablePaymentPolling) {
							// The delayed MSG_CHECK_STATUS re-enters checkOrderStatus through the callback.
							handler.sendEmptyMessageDelayed(MSG_CHECK_STATUS, BusinessConfig.sPayResultPollingHours);
						}
					} else {
						// Only the status is copied, so the listener gets a MsgPayRecharge whose
						// other fields keep their defaults.
						MsgPayRecharge result = new MsgPayRecharge();
						result.result = data.order_status;
						if (linstener != null) {
							linstener.onPayResult(result);
						}
						if (autoCloseByResult) {
							close();
						}
					}
				}
			});
		}
	}

	/**
	 * 设置支付结果监听
	 * 
	 * @param linstener
	 */
	public void setOnPayResultLinstener(OnPayResultLinstener linstener) {
		this.linstener = linstener;
	}

	/**
	 * 是否收到支付结果自动关闭，默认为true，如果这里设置为false，你需要在合适的地方处理支付成功后的关闭事件
	 * 
	 * @param val
	 */
	public void setAutoCloseByResult(boolean val) {
		this.autoCloseByResult = val;
	}

	/**
	 * 设置是否为单片支付模式（单片支付模式只在开始监听后的3分钟内轮询支付结果，普通支付模式为直到关闭后才取消轮询支付结果）
	 * 
	 * @param val
	 */
	public void setSingleMedia(boolean val) {
		singleMedia = val;
	}

	public PayResultManager(Context context) {
		this.context = context;
	}

	public void startListener(String id) {
		startListener(id, 5000);
	}

	/**
	 * 启动支付状态监听
	 * 
	 * @param id
	 *            订单号
	 * @param checkWaitTime
	 *            上次支付后等待多久进行支付状态轮询(豪秒)
	 */
	public void startListener(String id, long checkWaitTime) {
		Log.d(TAG, "startListener orderId = " + id);
		payResultStartTime = SystemClock.elapsedRealtime();
		orderId = id;
		// close runs after orderId is set, so its log shows the new id; it also removes every
		// pending message and invalidates queries in flight from the previous order.
		if (mRechargeResultReceiver != null) {
			close();
		}

		if (!TextUtils.isEmpty(orderId) && BusinessConfig.sEnablePaymentPolling) {
			// Removes any queued poll so that only one chain of polls runs for the new order.
			handler.removeMessages(MSG_CHECK_STATUS);
			handler.sendEmptyMessageDelayed(MSG_CHECK_STATUS, checkWaitTime);
		}

		mRechargeResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String result = intent.getStringExtra("intent_params_recharge_result");
				Gson gson = new Gson();
				MsgPayRecharge temp = gson.fromJson(result, MsgPayRecharge.class);
				Log.i(TAG, "recharge result" + result + " , order_id = " + temp.order_id);
				// Messages of type 10701 are accepted for any order as long as they carry a
				// package id; all other types must match the stored order id.
				if (temp.message_type == 10701) {
					if (TextUtils.isEmpty(temp.package_id)) {
						Log.d(TAG, "ignore empty package id");
						return;
					}
				} else {
					// An order_id of 0 is compared as "", so with orderId "123" a message with
					// order_id 0 is ignored and one with order_id 123 passes; with no stored order
					// id every message passes.
					if (!TextUtils.isEmpty(orderId) && !orderId.equals(temp.order_id != 0 ? temp.order_id +"" : "")) {
						Log.d(TAG, "ignore wrong order id notice");
						return;
					}
				}
				if (linstener != null) {
					linstener.onPayResult(temp);
				}
				if (autoCloseByResult) {
					close();
				}
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(mRechargeResultReceiver, new IntentFilter("com.melsadex.join.homed.stb.action.RECHARGE_RESULT"));
	}

	/**
	 * 关闭支付结果监听并停止轮询
	 */
	public void close() {
		Log.d(TAG, "close orderid=" + orderId);
		if (mRechargeResultReceiver != null && context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mRechargeResultReceiver);
		}
		mRechargeResultReceiver = null;
		handler.removeCallbacksAndMessages(null);
		// Any query still running returns into a changed generation and is discarded.
		pollGeneration++;
	}
}
