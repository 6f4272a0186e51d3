/*
 * Base dialog that runs a payment through to a result, leaving layout and display to subclasses.
 * The constructor builds the layout, then asks for balance and user info. pay() accepts only the
 * current activeItem and creates an order first when the item has no order id. createOrder() then
 * feeds the item back into pay(). A pay response either completes at once or yields a code that is
 * shown as a QR bitmap. setPayResultListener() then waits on PayResultManager for that order's
 * result, and detaching recycles cached bitmaps and closes the listener.
 */
package com.melsadex.join.homed.pay;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.imgcache.BaseDrawableHost;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;

import com.google.zxing.WriterException;
import com.melsadex.join.homed.lib.data.feemanager.ReqPay;
import com.melsadex.join.homed.lib.data.feemanager.RespCreateOrder;
import com.melsadex.join.homed.lib.data.feemanager.RespPay;
import com.melsadex.join.homed.lib.data.websocket.MsgPayRecharge;
import com.melsadex.join.homed.pay.data.AccountList;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.pay.data.ReqCreateOrder;
import com.melsadex.join.homed.pay.data.User;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.ui.user.R;

import java.util.List;

public abstract class BasePayWayDialog extends Dialog {
	private static final String TAG = BasePayWayDialog.class.getSimpleName();

	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes.
	 */
	private static final long QR_CODE_MAX_INTERVAL_TIME = 1000 * 60 * 5;
	/**
	 * Generated QR bitmaps indexed by payment mode, five slots, so modes 0 to 4 are cached and
	 * others are shown without caching; the entries are recycled in onDetachedFromWindow.
	 */
	private Bitmap[] bitmapQRCode;
	/**
	 * Parallel to bitmapQRCode: the System.currentTimeMillis() value when each slot was filled.
	 */
	private long[] bitmapQRCodeTime;

	/**
	 * Set to the order id when a pay result message arrives, or directly when a mode 1, 8 or 10000
	 * payment succeeds.
	 */
	public String successOrderId;
	public String currentPayOrderId;
	public String createOrderId;

	private User user = null;
	protected View root;

	public int payType = 0;
	/**
	 * pay() and its response callback compare items by identity against this field, so callers
	 * must assign it before calling pay() and a reassignment drops in-flight results.
	 */
	public ReqPay activeItem;
	protected ReqCreateOrder reqCreateOrder;
	public PriceItem.Price price;
	private Context activityContext;
	public PayResultManager payResultManager;
	public String erCodeUrl;
	Boolean isNingxiaQRCode;
	boolean isKeyBlock;

	/**
	 * initLayout runs inside this superclass constructor, before any subclass field initializers,
	 * so overrides cannot rely on subclass fields set by initializers.
	 */
	public BasePayWayDialog(Context context, ReqCreateOrder reqCreateOrder, int payType, PriceItem.Price price) {
		super(context, R.style.dialog);
		this.activityContext = context;
		this.reqCreateOrder = reqCreateOrder;
		this.payType = payType;
		this.price = price;
		bitmapQRCode = new Bitmap[5];
		bitmapQRCodeTime = new long[bitmapQRCode.length];
		payResultManager = new PayResultManager(context);
		initLayout(context);
		requestBlanceInfo();
		requestUserInfo();
	}

	protected abstract void initLayout(Context context);

	protected abstract void onShowBlanceInfo(AccountList accountList);

	protected abstract void onShowUserInfo(User user);

	protected abstract void onQRCodeShowSuccess(Bitmap bitmap, int paymentmode);

	protected abstract void onShowCustomErCode(RespPay respPay);

	protected abstract void onQRCodeShowFaild(int paymentmode);

	/**
	 * Empty code reports failure; a code that the operator app treats as an image URL is
	 * downloaded; anything else is encoded locally as a QR image.
	 */
	protected void requestQRCode(String orderId, int paymentmode, String code) {
		String result = code;
		LogHelper.i(TAG, "showQRCode paymentmode:" + paymentmode);
		if (!TextUtils.isEmpty(result)) {
			boolean isImageQRCode = StbApp.sApp.mOpApp.isImageQRUrl(result);
			erCodeUrl = result;
			LogHelper.i(TAG, "showQRCode url:" + result + ", isImageUrl=" + isImageQRCode);
			if (isImageQRCode) {
				requestQRCodeImage(orderId, paymentmode, result);
				return;
			}

			QRCodeEncoder qrEncoder = getQrEncoder(result);
			try {
				Bitmap bitmap = qrEncoder.encodeAsBitmap();
				// Only when encoding returns null, commonOp(17, ...) is asked for a substitute
				// bitmap.
				if (bitmap == null)
					bitmap = (Bitmap) StbApp.sApp.mOpApp.commonOp(17, getContext(), (Object) bitmap);

				// For example paymentmode 7 is past the five slots, so its bitmap is displayed but
				// not cached or later recycled.
				if (paymentmode < bitmapQRCode.length) {
					bitmapQRCode[paymentmode] = bitmap;
					bitmapQRCodeTime[paymentmode] = System.currentTimeMillis();
				}
				if (bitmap != null) {
					onQRCodeShowSuccess(bitmap, paymentmode);
				} else {
					onQRCodeShowFaild(paymentmode);
				}
				setPayResultListener(orderId);
			} catch (WriterException e) {
				Log.w(TAG, e);
				onQRCodeShowFaild(paymentmode);
				return;
			}
		} else {
			onQRCodeShowFaild(paymentmode);
		}
	}

	/**
	 * Overridable hook for the encoder; the base passes the content and 400.
	 */
	protected QRCodeEncoder getQrEncoder(String result) {
		return new QRCodeEncoder(result, 400);
	}

	protected void requestQRCodeImage(final String orderId, final int paymentmode,
			final String code) {
		Log.d(TAG, "requestQRCodeImage code = " + code);
		ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(getContext());
		BaseImageFetchTask task = fetcher.getBaseTask(code);
		// NO_CACHE makes every request fetch the image again instead of reusing a stored copy.
		task.setTaskCachePolicy(ImageFetchTask.CachePolicy.NO_CACHE);
		final BaseDrawableHost host = new BaseDrawableHost(getContext().getResources());
		task.setListener(new ImageFetchListener() {
			@Override
			public void OnComplete(int result) {
				Log.d(TAG, "requestQRCodeImage code result = " + result + ", url=" +code);
				// Only result 0 with a BitmapDrawable holding a non-null bitmap counts as success;
				// every other outcome falls through to onQRCodeShowFaild.
				if (result == 0) {
					Drawable d = host.getDrawable(null);
					if (d instanceof BitmapDrawable) {
						Bitmap bm = ((BitmapDrawable) d).getBitmap();
						if (bm != null) {
							onQRCodeShowSuccess(bm, paymentmode);
							// Downloaded bitmaps are not put into bitmapQRCode, so
							// onDetachedFromWindow does not recycle them.
							setPayResultListener(orderId);
							return;
						}
					}
				}
				onQRCodeShowFaild(paymentmode);
			}
		});
		fetcher.loadDrawable(task, host);
	}

	protected User getUser() {
		return user;
	}

	protected Context getPayContext() {
		return activityContext;
	}

	/**
	 * Replaces any earlier listener and starts listening for this order; the order id is captured
	 * so successOrderId records the order the message arrived for.
	 */
	protected void setPayResultListener(final String orderId) {
		payResultManager.setOnPayResultLinstener(new OnPayResultLinstener() {
			@Override
			public void onPayResult(MsgPayRecharge msgPayRecharge) {
				successOrderId = orderId;
				BasePayWayDialog.this.onPayResult(msgPayRecharge);
			}
		});
		payResultManager.startListener(orderId);

		// Only purchases with a buy section notify commonOp(31, ...) with the program id and order
		// id.
		if (reqCreateOrder.buy != null) {
			StbApp.sApp.mOpApp.commonOp(31, String.valueOf(reqCreateOrder.buy.programid),
					orderId);
		}
	}

	protected abstract void onPayResult(MsgPayRecharge msgPayRecharge);

	protected abstract void onPaySuccess(long delay);

	protected abstract void onPaySuccess(long delay, String orderid);

	protected abstract void onPayFail();

	protected void pay(final ReqPay item) {
		if (item != activeItem) {
			Log.d(TAG, "drop unmatched pay");
			return;
		}

		// Closing the previous listener first keeps a result for an earlier order from reaching
		// this attempt.
		payResultManager.close();

		if (TextUtils.isEmpty(item.orderid)) {
			// createOrder fills item.orderid and calls pay(item) again, which then takes the
			// branch below.
			createOrder(item);
			return;
		}
		PayDataManager.pay(getContext(), item, new PayCallBackListener<RespPay>() {
			@Override
			public void onCallBack(boolean isSuccessed, RespPay t) {
				// Cleared on every response, including ones dropped as stale.
				isKeyBlock = false;
				if (activeItem != item) {
					Log.d(TAG, "drop unmatched pay result");
					return;
				}

				PayActivity3 payActivity = null;
				if (activityContext instanceof PayActivity3) {
					payActivity = (PayActivity3) activityContext;
					// createOrderId comes from the most recent successful createOrder, not from
					// this item.
					payActivity.order_id = createOrderId;
					Log.d(TAG, "order_id = " + payActivity.order_id + ", orderid = " + item.orderid);
				}

				// Responses arriving after the dialog is hidden are ignored.
				if (isShowing()) {
					if (isSuccessed) {
						currentPayOrderId = t.pay_id;
						Log.d(TAG, "onCallBack: currentPayOrderId = " + currentPayOrderId);
						// Modes 1, 8 and 10000 finish without a QR code and report success after a
						// 500 delay; other modes show t.code_url as a QR code.
						if (item.paymentmode == 1
								|| item.paymentmode == 8
								|| item.paymentmode == 10000) {
							successOrderId = item.orderid;
							if (payActivity != null)
								payActivity.trackOrder(true);
							onPaySuccess(500);
						} else {
							Log.d(TAG, "onCallBack: requestQRCode");
							requestQRCode(item.orderid, item.paymentmode, t.code_url);
						}
					} else {
						// Only mode 1 gets special handling of ret codes: 10011 opens a
						// BalanceRechargeDialog, and 9708 tracks a failed order and calls
						// onPayFail. Both skip the error and QR failure callbacks.
						if (item.paymentmode == 1 && t != null) {
							if (t.ret == 10011) {
								new BalanceRechargeDialog(getContext(), getUser()).show();
								return;
							} else if (t.ret == 9708) {
								if (payActivity != null)
									payActivity.trackOrder(false);
								onPayFail();
								return;
							}
						}
						Log.d(TAG, "onCallBack: onQRCodeShowFaild");
						onShowCustomErCode(t);
						onQRCodeShowFaild(item.paymentmode);
					}
				}
			}
		});
	}

	/**
	 * Takes its bitmap solely from commonOp(17, ...), then caches, reports and registers the
	 * result listener like requestQRCode.
	 */
	private void setNingxiaQRCode(String orderId, int paymentmode) {
		LogHelper.i(TAG, "showNingxiaQRCode paymentmode:" + paymentmode);
		Bitmap bitmap = null;
		try {
			bitmap = (Bitmap) StbApp.sApp.mOpApp.commonOp(17, getContext(), (Object) bitmap);
			if (paymentmode < bitmapQRCode.length) {
				bitmapQRCode[paymentmode] = bitmap;
				bitmapQRCodeTime[paymentmode] = System.currentTimeMillis();
			}
			if (bitmap != null) {
				onQRCodeShowSuccess(bitmap, paymentmode);
			} else {
				onQRCodeShowFaild(paymentmode);
			}
			setPayResultListener(orderId);
		} catch (Exception pe) {
			pe.printStackTrace();
			onQRCodeShowFaild(paymentmode);
		}
	}

	/**
	 * With a null reqCreateOrder nothing is sent and no callback runs.
	 */
	private void createOrder(final ReqPay item) {
		if (reqCreateOrder != null) {
			if (reqCreateOrder.buy != null) {
				// Mode 8 uses the first coupon price and mode 10000 the first bonus point price;
				// an empty list leaves priceid unchanged, and other modes use the dialog's own
				// price.
				if (item.paymentmode == 8) {
					List<PriceItem.Price> priceList = price.item.getPriceByCurrency(PriceItem.CURRENCY_COUPON);
					if (!priceList.isEmpty()) {
						reqCreateOrder.buy.priceid = priceList.get(0).price_id;
					}
				} else if (item.paymentmode == 10000) {
					List<PriceItem.Price> priceList = price.item.getPriceByCurrency(PriceItem.CURRENCY_BONOUSPOINT);
					if (!priceList.isEmpty()) {
						reqCreateOrder.buy.priceid = priceList.get(0).price_id;
					}
				} else
					reqCreateOrder.buy.priceid = price.price_id;
			}
			PayDataManager.createOrder(getContext(), reqCreateOrder,
					new PayCallBackListener<RespCreateOrder>() {
						@Override
						public void onCallBack(boolean isSuccessed, RespCreateOrder t) {
							// Success needs the flag, t.isSuccess() and a non-empty order_id;
							// anything else unblocks keys and reports QR failure.
							if (isSuccessed && t.isSuccess() && !TextUtils.isEmpty(t.order_id)) {
								item.orderid = t.order_id;
								if (activityContext instanceof PayActivity3){
									// When PayActivity3 takes over the payment, the dialog neither
									// shows the order nor calls pay().
									boolean directOrder = ((PayActivity3)activityContext).maybePayDirectly(t, item);
									if (directOrder) {
										Log.d(TAG, "create order block by pay directly");
										return;
									}
								}

								if (root != null) {
									root.setAlpha(1);
								}
								createOrderId = t.order_id;
								Log.d(TAG, "create order success order id = "
										+ item.orderid);
								OttoCreateOrderSuccess event = new OttoCreateOrderSuccess();
								event.success = true;
								// Subscribers on the Otto bus hear of the new order before payment
								// is requested.
								OttoUtils.getBus().post(event);
								// Re-enters pay(); if activeItem changed meanwhile, the identity
								// check drops it.
								pay(item);
							} else {
								Log.d(TAG, "create order failed");
								isKeyBlock = false;
								onQRCodeShowFaild(item.paymentmode);
							}
						}
					});
		}
	}

	/**
	 * Inner non-static class, so each event instance holds a reference to its dialog.
	 */
	public class OttoCreateOrderSuccess {
		public boolean success;
	};

	private void requestBlanceInfo() {
		PayDataManager.getBalanceInfo(getContext(), new PayCallBackListener<AccountList>() {

			@Override
			public void onCallBack(boolean isSuccessed, AccountList t) {
				// A failed balance request is silently ignored.
				if (isSuccessed) {
					onShowBlanceInfo(t);
				}
			}
		});
	}

	private void requestUserInfo() {
		PayDataManager.getUserInfo(getContext(), new PayCallBackListener<User>() {

			@Override
			public void onCallBack(boolean isSuccessed, User t) {
				// Stored even on failure, so getUser() returns whatever the failed call passed.
				user = t;
				if (isSuccessed) {
					onShowUserInfo(t);
				}
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		Log.i(TAG, "onDetachedFromWindow this = " + this);
		super.onDetachedFromWindow();
		for (int i = 0; i < bitmapQRCode.length; i++) {
			if (bitmapQRCode[i] != null) {
				bitmapQRCode[i].recycle();
				bitmapQRCode[i] = null;
			}
		}
		if (payResultManager != null)
			payResultManager.close();
	}

	@Override
	public void onAttachedToWindow() {
		Log.i(TAG, "onAttachedToWindow this = " + this);
		super.onAttachedToWindow();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent this = " + this + ", " + event);
		return super.dispatchKeyEvent(event);
	}
}
