/*
 * Shows the purchase screen for one program and drives ordering and payment for it. onCreate reads
 * the program extras and starts an async price request. The response flattens every price into
 * PriceList and posts message 1 to mHandler. The handler then either builds a horizontal grid of
 * price cards (ListAdapter) or, for a single order-type-1 price, the single-purchase panel with a
 * QR code. A grid click opens a payment-method dialog or orders and pays directly, with activeItem
 * guarding against overlapping direct payments. onStop dismisses dialogs, closes the
 * payment-result listener and finishes the activity.
 */
package com.melsadex.join.homed.pay;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.SparseArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.google.zxing.WriterException;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.RespAccountBalance;
import com.melsadex.join.homed.lib.data.feemanager.ReqPay;
import com.melsadex.join.homed.lib.data.feemanager.RespCreateOrder;
import com.melsadex.join.homed.lib.data.feemanager.RespPay;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.websocket.MsgPayRecharge;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.pay.data.ReqCreateOrder;
import com.melsadex.join.homed.pay.data.RespPriceInfo;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.edtv.EdtvDialog;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.ImageItem;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.widget.WxWeightGridAdapter;
import com.melsadex.join.ui.user.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import static com.melsadex.join.homed.stb.BusinessConfig.sEnablePayListLoop;
import static com.melsadex.join.homed.stb.BusinessConfig.sPayMaxDayAsHours;
import static com.melsadex.join.homed.stb.BusinessConfig.sPayPriceListUrlFrom;
import static com.melsadex.join.homed.stb.BusinessConfig.sPayPriceTitle;
import static com.melsadex.join.homed.stb.BusinessConfig.sShowPayOperatorWxCode;
import static com.melsadex.join.homed.stb.BusinessConfig.sUserPayShowDueTime;
import static com.melsadex.join.homed.stb.BusinessConfig.sUserPaymentModes;
import static com.melsadex.join.homed.stb.BusinessConfig.sUserSinglePayFlow;
import static com.melsadex.join.homed.stb.StringConfig.getExtString;
import static com.melsadex.join.homed.stb.StringConfig.sPayFailed;
import static com.melsadex.join.homed.stb.StringConfig.sPaySuccess;

/**
 * Because onStop finishes the activity whenever it is not already finishing, the screen never
 * survives being sent to the background; each visit starts fresh from onCreate.
 */
public class PayActivity3 extends Activity {

    public static String TAG = PayActivity3.class.getSimpleName();

    /**
     * Fallback background for the single-purchase screen, used only when the theme has no
     * "pay_single_bg" image and the value is positive; 0 means no fallback.
     */
    public static int sSingleBuyBgResId;

    ImageView arrow_left;
    ImageView arrow_right;
    TextView mDesc;
    View rl_danpian;
    LinearLayout img_code;
    SelectorRelativeLayout root;
    TextView cardNum;
    /**
     * Current payment-method dialog. It is replaced on every showPayWayDialog call and nulled in
     * onStop and in showWebDialog with flag 1; maybePayDirectly acts only while it is non-null.
     */
    private PayWayDialog dialog;
    WeightGridLayout list;
    Bitmap bitmap_bulr;
    ListAdapter listAdapter;
    public Dialog customDialog;
    RespAccountBalance mBalance;

    /**
     * Program id from the "id" extra. It is sent as programid in the price request and passed to
     * order creation, tracking and the commonOp hooks.
     */
    String id_2;
    String name;
    String type;
    /**
     * When non-empty, the price list may be fetched from sPayPriceListUrlFrom instead of the
     * default price URL.
     */
    String stragegy;
    Program program;

    /**
     * One helper per activity. onCreate sets JSON serialization, getPriceInfo sets its root URL
     * per request, and onStop clears its callback handler.
     */
    ServiceHelper serviceHelper = ServiceHelper.createOneHelper();

    public static final int PAY_REQUEST_CODE = 100;
    /**
     * Shared formatter for the expiry dates drawn in bindData; it is only used from adapter code
     * on the UI thread.
     */
    static final SimpleDateFormat S_YMD = new SimpleDateFormat("yyyy-MM-dd");
    AtomicInteger loadingVersion = new AtomicInteger();


    /**
     * Flat list of every kept price across all returned PriceItems, rebuilt on each response and
     * used as the adapter data. In style 1 it may start with a blank placeholder Price whose
     * price_id is null.
     */
    List<PriceItem.Price> PriceList = new ArrayList<>();
    /**
     * Copied from BusinessConfig.sPayStyle when the activity is constructed. Style 1 removes side
     * margins, adds the placeholder offset and uses a fixed x-space of 120; style 0 drives the
     * left and right arrows.
     */
    int sytle = BusinessConfig.sPayStyle;

    /**
     * Set in onResume when commonOp 56 returns non-null, and checked before showing the no-price
     * and failure messages.
     */
    boolean sHideTips;

    /**
     * Created lazily in setPayResultListener; onStop closes it and drops the reference.
     */
    public PayResultManager payResultManager;

    /**
     * getPriceInfo runs last because the request needs id_2, type and stragegy from the intent and
     * the JSON serializer set just above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_activity3);
        initView();
        id_2 = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");
        name = getIntent().getStringExtra("name");
        stragegy = getIntent().getStringExtra("stragegy");
        program = (Program) getIntent().getSerializableExtra("program");
        Log.d(TAG, "onCreate: getIntent id = " + id_2 + " name = " + name + " ," +
                "type = " + type + ",stragegy:" + stragegy + " ,program = " + program);
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

        getPriceInfo();
    }

    /**
     * Binds the views and positions the price grid. Style 1 forces zero side margins. Other styles
     * read the "package.params" option as JSON into packageParam, and only positive fields
     * override the layout. For example, {"leftMargin":30} sets leftMargin to dp2px(30) and leaves
     * top and right untouched. packageParam is also read later by the adapter and by mHandler, so
     * this must run before the price response is handled.
     */
    private void initView() {
        mDesc = (TextView) findViewById(R.id.desc);
        list = (WeightGridLayout) findViewById(R.id.list);
        arrow_left = (ImageView) findViewById(R.id.icon_left);
        arrow_right = (ImageView) findViewById(R.id.icon_right);
        rl_danpian = findViewById(R.id.rl_danpian);
        root = (SelectorRelativeLayout) findViewById(R.id.sf);

        img_code = (LinearLayout) findViewById(R.id.img_code);

        root.getViewGroupSelector().setMultiSelectorTransitionEnabled(true);
        root.getViewGroupSelector().setSelector(getResources().getDrawable(R.drawable.pay_package_focus));

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) list.getLayoutParams();
        if (sytle == 1) {
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            list.setLayoutParams(layoutParams);
            // Negative padding pulls the cards outward. The left edge uses 50dp when the WeChat
            // operator code panel is shown and -50dp otherwise; the right edge is always -80dp.
            list.setPadding(SysUtils.dp2px(sShowPayOperatorWxCode ? 50 : -50), list.getPaddingTop(),
                    SysUtils.dp2px(-80), list.getPaddingBottom());
        } else {
            String params = BusinessConfig.getExtOption("package.params");
            Log.d(TAG, "onCreate params = " + params);
            if (!TextUtils.isEmpty(params)) {
                packageParam = HomedDataManager.gson.fromJson(params, PackageParam.class);
                Log.d(TAG, "onCreate: packageParam = " + packageParam);
                if (packageParam != null) {
                    if (packageParam.leftMargin > 0) {
                        layoutParams.leftMargin = StbApp.dp2px(packageParam.leftMargin);
                    }
                    if (packageParam.topMargin > 0) {
                        layoutParams.topMargin = StbApp.dp2px(packageParam.topMargin);
                    }
                    if (packageParam.rightMargin > 0) {
                        layoutParams.rightMargin = StbApp.dp2px(packageParam.rightMargin);
                    }
                    list.setLayoutParams(layoutParams);
                }
            }
        }
        TextView wechat_pay=(TextView)findViewById(R.id.wechat_pay);
        wechat_pay.setText(StringConfig.sWechatScanPay);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy isChangingConfigurations = " + isChangingConfigurations());

    }

    /**
     * 获取价格信息
     */
    protected void getPriceInfo() {
        // Requests the price list for the current program. The response is handled on the callback
        // and rendering is deferred to mHandler.
        LogHelper.i(TAG, "getPriceInfo()");
        loadingVersion.incrementAndGet();
        String url;
        // sPayPriceListUrlFrom is used only when a strategy was passed and that URL is configured;
        // every other case uses the default price-info URL.
        if (!TextUtils.isEmpty(stragegy)) {
            if (sPayPriceListUrlFrom == null) {
                url = HomedAPI.FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO;
            } else {
                url = sPayPriceListUrlFrom;
            }
        } else {
            url = HomedAPI.FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO;
        }
        serviceHelper.setRootUrl(url);
        RequestParams requestParams = new RequestParams();
        HomedDataManager.fillCommonParams(requestParams);
        requestParams.put("programid", id_2);
        requestParams.put("programtype", type);
        requestParams.put("apiVersion", "v2");
        // Lets the operator app adjust the request parameters for this root URL after the common
        // parameters are filled and before the call.
        StbApp.sApp.mOpApp.handleHomedApiParams(serviceHelper.getRootUrl(), requestParams);

        serviceHelper.callServiceAsync(this, requestParams, RespPriceInfo.class, new ServiceHelper.ResponseHandlerT<RespPriceInfo>() {
            @Override
            public void onResponse(boolean success, RespPriceInfo result) {
                // Only a successful, non-empty list builds PriceList. A successful empty or null
                // list shows the no-price message unless tips are hidden, and a failed request
                // shows nothing.
                if (success && result != null && result.list != null && result.list.size() > 0) {
                    try {
                        PriceList = new ArrayList<>();
                        // In style 1 without the WeChat code, when the first item has order_type
                        // 0, a blank Price is put at index 0. bindData hides it and the adapter
                        // offset skips it. With three real prices, PriceList ends with size 4 and
                        // index 0 blank.
                        if (result.list.get(0).order_type == 0 && sytle == 1 && !sShowPayOperatorWxCode) {
                            PriceItem.Price price = new PriceItem.Price();
                            PriceList.add(price);
                        }
                        for (PriceItem priceItem : result.list) {
                            for(PriceItem.Price price : priceItem.price) {
                                // Back-reference used later for order creation, the title, the
                                // purchased flag and the extend remarks.
                                price.item = priceItem;
                                // Prices with a currency above 9000 are dropped from the list
                                // entirely.
                                if(price.currency > 9000) {
                                    Log.d(TAG, "skip virtual price " + price.price_name + ", currency=" + price.currency);
                                    continue;
                                }
                                PriceList.add(price);
                            }
                        }
                        // Rendering moves to mHandler so the view work runs on the looper that
                        // constructed the activity.
                        mHandler.sendEmptyMessage(1);
                        LogHelper.i(TAG, "getPriceInfo()------success");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (success && !sHideTips) {
                    showMessage(StringConfig.sPayNoPriceInfo);
                }
            }
        });
    }


    /**
     * Shows the text in the msg view and makes it visible; it is never hidden again by this code.
     */
    private void showMessage(String msg) {
        Log.d(TAG, "showMessage " + msg);
        TextView msgView = (TextView) findViewById(R.id.msg);
        msgView.setVisibility(View.VISIBLE);
        msgView.setText(msg);
    }

   /**
    * Sorts the given list in place by available_duration.start_time, latest first, and returns the
    * same list. For example, start times 100, 300, 200 become 300, 200, 100. The comparisons avoid
    * subtracting the times, so no overflow can flip the order.
    */
   public List<PriceItem> getList(List<PriceItem> list) {
	   
	   Collections.sort(list, new Comparator<PriceItem>() {
		 
		@Override
		public int compare(PriceItem arg0, PriceItem arg1) {

			if(arg0.available_duration.start_time<arg1.available_duration.start_time) {

				return 1;
			} else if(arg0.available_duration.start_time == arg1.available_duration.start_time){
				return 0;
			} else {
				return -1;
			}
			
		}
	});

		
		return list;
	}

    /**
     * The ReqPay currently being ordered or paid on the direct path. While non-null,
     * createOrderDirectly refuses new requests. Callbacks compare identity with it to ignore stale
     * results, and it is reset when a payment completes or order creation fails.
     */
    private ReqPay activeItem;

    /**
     * 单点购买
     */
    private void showSingleBuy() {
        Log.d(TAG, "showSingleBuy: ");
        ImageItem imgItem = ThemeManager.mainTheme.getImgFile("pay_single_bg");
        if (imgItem != null) {
            ThemeManager.mainTheme.loadImage(this.root, imgItem, SharedImageFetcher.getSharedFetcher(this.root.getContext()));
        } else if (sSingleBuyBgResId > 0) {
            this.root.setBackgroundResource(sSingleBuyBgResId);
        }

        final PriceItem.Price price = PriceList.get(0);
        showExtendRemarks(price);

        // If commonOp 52 with flag 1 returns non-null, the operator hook has taken over: the
        // screen is hidden and nothing else is built.
        if (StbApp.sApp.mOpApp.commonOp(52, this, price, id_2, 1) != null) {
            this.root.setVisibility(View.INVISIBLE);
            return;
        }

        String extend = price.extend;

        // Flow 1 skips the inline panel. It builds the order request and opens the payment dialog
        // at once with finishOnDismiss set to true.
        if (sUserSinglePayFlow == 1) {

            reqCreateOrder = PayDataManager.getReqCreateOrder(price.item, String.valueOf(price.price_id), null, id_2);
            rl_danpian.setVisibility(View.GONE);
            showPayWayDialog(price, 1, reqCreateOrder, price.amount / 100.0, "元", price.item.target_name, true);
            return;
        }


        // The order is created immediately; the QR code is requested only after the order id comes
        // back.
        createSingeleOrder(price.item, String.valueOf(price.price_id));

        String picUrl = getIntent().getStringExtra("picUrl");
        ImageView iv = (ImageView) rl_danpian.findViewById(R.id.iv_danpian_pic);
        SharedImageFetcher.getSharedFetcher(this).loadImage(picUrl, iv);

        DecimalFormat df = new DecimalFormat("#0.00");

        TextView tv = (TextView) rl_danpian.findViewById(R.id.tv_danpian_name);
        tv.setText(price.item.target_name);

        tv = (TextView) rl_danpian.findViewById(R.id.tv_danpian_price);
        // Amounts are in hundredths, so an amount of 1990 is shown as "19.90".
        tv.setText(df.format(price.amount / 100.0));

        View rl_danpian_discount = rl_danpian.findViewById(R.id.rl_danpian_discount);
        TextView date = (TextView) rl_danpian.findViewById(R.id.tv_danpian_active_date);

        // The discount block appears only when the price is below the reference. The label uses a
        // tenths scale: amount 800 against reference 1000 gives 8.0.
        if (price.amount < price.reference_amount) {

            TextView tv1 = (TextView) rl_danpian.findViewById(R.id.tv_danpian_discount);

            double discount = price.amount * 10.0 / (double)price.reference_amount;
            tv1.setText("限时"+String.valueOf(discount)+"折");

            tv1 = (TextView) rl_danpian.findViewById(R.id.tv_danpian_refer_price);
            tv1.setText("原价" + df.format(price.reference_amount/100f) + "元");
            Paint paint = tv1.getPaint();
            paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            // valid_duration holds seconds. Multiplying by 1000L produces milliseconds in long
            // arithmetic, so large timestamps do not overflow int.
            String startTime = dateFormat.format(new Date(price.valid_duration.start_time * 1000L));
            String endTime = dateFormat.format(new Date(price.valid_duration.end_time * 1000L));
            date.setText("活动时间：" + startTime + "-" + endTime);

        } else {
            rl_danpian_discount.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
        }


        rl_danpian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // order_id stays null until createSingeleOrder succeeds, so clicks made before
                // then are ignored.
                if(order_id != null){
                    showPayWayDialog(price, 1, reqCreateOrder, price.amount / 100.0, "元", price.item.target_name, true);
                }
            }
        });

    }

    /**
     * Last order request built. It is reused by the single-purchase click and read by trackOrder
     * for the package id.
     */
    private ReqCreateOrder reqCreateOrder;

    /**
     * Creates the order for the single-purchase item. On success it stores order_id in the field
     * and fetches the QR code; on failure it shows a message unless tips are hidden.
     */
    private void createSingeleOrder(PriceItem item,String price_id) {

            reqCreateOrder = PayDataManager.getReqCreateOrder(item, price_id, null, id_2);
            PayDataManager.createOrder(PayActivity3.this, reqCreateOrder, new PayCallBackListener<RespCreateOrder>() {
                @Override
                public void onCallBack(boolean isSuccessed, RespCreateOrder t) {
                    LogHelper.i(TAG, "createSingeleOrder isSuccessed:" + isSuccessed);
                    LogHelper.i(TAG, "createSingeleOrder order_id:" + t.order_id);
                    if (isSuccessed) {
                        order_id = t.order_id;
                        setSingleBuyWXQRCode(order_id);
                    } else {
                        if(!sHideTips) {
                            Messager.show("订单创建失败!", 3000);
                        }
                    }
                }
            });

    }

    /**
     * 获取支付的二维码
     */
    private void setSingleBuyWXQRCode(final String order_id) {

            ReqPay reqPay = PayDataManager.getReqPay(order_id, 4);
            PayDataManager.pay(this, reqPay, new PayCallBackListener<RespPay>() {
                @Override
                public void onCallBack(boolean isSuccessed, RespPay t) {
                    ImageView iv = (ImageView) rl_danpian.findViewById(R.id.iv_danpian_qr_code);

                    if (isSuccessed) {
                        boolean isImageUrl = StbApp.sApp.mOpApp.isImageQRUrl(t.code_url);
                        Log.d(TAG, "setSingleBuyWXQRCode url:" + t.code_url + ", isImageUrl=" + isImageUrl);
                        if(isImageUrl) {
                            ImageFetcher imageFetcher = SharedImageFetcher.getSharedFetcher(iv.getContext());
                            BaseImageFetchTask task = imageFetcher.getBaseTask(t.code_url);
                            task.setTaskCachePolicy(ImageFetchTask.CachePolicy.NO_CACHE);
                            imageFetcher.loadImage(task, iv);
                            setPayResultListener(order_id);
                        }
                        else {
                            QRCodeEncoder qre = new QRCodeEncoder(t.code_url, 400);// 生成二维码图片
                            Bitmap bitmap = null;
                            try {
                                bitmap = qre.encodeAsBitmap();
                                if (bitmap == null) {
                                    // When the encoder yields no bitmap, commonOp 17 gets a chance
                                    // to supply one.
                                    bitmap = (Bitmap) StbApp.sApp.mOpApp.commonOp(17, getApplicationContext(), bitmap);
                                }
                                setPayResultListener(order_id);
                            } catch (WriterException e) {
                                e.printStackTrace();
                            }
                            if (bitmap != null) {
                                iv.setImageBitmap(bitmap);
                            } else {
                                iv.setImageResource(R.drawable.user_icon_tips_warning);
                                iv.setScaleType(ImageView.ScaleType.CENTER);
                            }
						}
                    } else {
                        if(!sHideTips) {
                            Messager.show("二维码获取失败!", 3000);
                        }
                    }
                }
            });
    }


    /**
     * Reuses or creates the result manager and listens for this order. Result 1 shows success,
     * returns RESULT_OK and finishes unless the activity is already finishing. Any other result
     * shows the failure text and keeps the screen open. commonOp 31 is then told the program and
     * order ids.
     */
    private void setPayResultListener(String order_id) {
        if (payResultManager == null) {
            payResultManager = new PayResultManager(this);
        }
        payResultManager.setOnPayResultLinstener(new OnPayResultLinstener() {
            @Override
            public void onPayResult(MsgPayRecharge recharge) {
                if (recharge.result == 1) {
                    if (!isFinishing()) {
                        Messager.show(sPaySuccess, 3000);
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    Messager.show(sPayFailed, 3000);
                }
            }
        });
        payResultManager.startListener(order_id);

        StbApp.sApp.mOpApp.commonOp(31, id_2, order_id);
    }

    /**
     * Set by createSingeleOrder on success; read by the single-purchase click handler and by
     * trackOrder.
     */
    public String order_id = null;

    /**
     * Horizontal, one-line grid of price cards; looping follows sEnablePayListLoop. In style 1,
     * virtualDisplaySize is one less than displaySize, so 4 slots give 3. When there is more than
     * one item and no WeChat code, offset 1 scrolls past the blank placeholder at index 0.
     */
    class ListAdapter extends WxWeightGridAdapter<PriceItem.Price> implements View.OnClickListener, View.OnFocusChangeListener {

        public ListAdapter(int displaySize, List<PriceItem.Price> datas) {
            super(displaySize);

            setOrientation(SparseArrayLoopWeightGridAdapter.ORIENTATION_HORIZONTAL);
            setEnableLoop(sEnablePayListLoop);
            this.setLineSize(1);
            this.setItems(datas);
            LogHelper.i(TAG, "ListAdapter displaySize = " + displaySize + ", sytle = " + sytle);
            if (sytle == 1) {
                virtualDisplaySize = displaySize - 1;
                if (items.size() > 1) {

                    if (!sShowPayOperatorWxCode) {
                        this.setOffset(1);
                    }
                }
            }
        }

        /**
         * A positive packageParam.xSpace, in dp, takes priority; otherwise the gap is 120 for
         * style 1 and 50 for other styles.
         */
        @Override
        public int getXSpace() {
            if(packageParam != null && packageParam.xSpace > 0) {
                return StbApp.dp2px(packageParam.xSpace);
            }
            if (sytle == 1)
                return 120;
            else
                return 50;
        }

        @Override
        public int getYSpace() {
            return 0;
        }


        /**
         * Fills one card from the price at this position and stores the Price in the view tag for
         * the click and focus handlers.
         */
        @Override
        public void bindData(View convertView, int position) {
            LogHelper.i(TAG, "ListAdapter----bindData()");

            PriceItem.Price price = getItem(position);
            LogHelper.i(TAG, "ListAdapter----bindData() position ：" + position + " price :" + price.price_id);

            if (sytle == 1) {
                // In style 1, only positions below virtualDisplaySize can take focus. Without the
                // WeChat code, position 0 is also excluded because it holds the placeholder. With
                // virtualDisplaySize 3, that leaves positions 1 and 2.
                convertView.setFocusable(sShowPayOperatorWxCode ? position < virtualDisplaySize : position < virtualDisplaySize && position > 0);
            }
            // A null price_id marks the placeholder, which is kept in the layout but made
            // invisible.
            if (price.price_id != null) {
                convertView.setVisibility(View.VISIBLE);
                int[] res = {R.drawable.pay_package_bg_01, R.drawable.pay_package_bg_03, R.drawable.pay_package_bg_02, R.drawable.pay_package_bg_04};

                View bgView = convertView.findViewById(R.id.rl_shift);
                LogHelper.i(TAG, "ListAdapter----price.id :" + price.price_id);

                ImageItem imgItem = ThemeManager.mainTheme.getImgFile("price_" + price.price_id);
                if (imgItem != null) {
                    ThemeManager.mainTheme.loadImage(bgView, imgItem, SharedImageFetcher.getSharedFetcher(bgView.getContext()));
                } else {
                    // Without a themed "price_<id>" image, the background cycles through the four
                    // drawables by position. Position 5 gives 5 % 4 = 1, which is
                    // pay_package_bg_03.
                    bgView.setBackgroundResource(res[position % res.length]);
                }
                TextView tv_price = (TextView) convertView.findViewById(R.id.tv_price);
                TextView tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
                TextView tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
                // The text is the raw double, so an amount of 3000 is displayed as "30.0".
                ResUtils.fitTextWidth(tv_price, 50, 20, String.valueOf(price.amount / 100.0), 140);
                LogHelper.i(TAG, "ListAdapter----bindData() price.usable_duration :" + (price.usable_duration != null ? price.usable_duration.unit : 0));
                ResUtils.fitTextWidth(tv_unit, 30, 15, "元/" + getDisplayValue(price.usable_duration), 120);
                tv_desc.setText("");

                TextView tv_type_txt = (TextView) convertView.findViewById(R.id.tv_type_txt);
                tv_type_txt.setText(price.getDisplayName(sPayPriceTitle));
                TextView tv_due_time = (TextView) convertView.findViewById(R.id.tv_due_time);
                ImageView img_isOrder = (ImageView) convertView.findViewById(R.id.img_isorder);
                LogHelper.i(TAG, "end_time = " + price.valid_duration.end_time);
                LogHelper.i(TAG, "系统时间：" + System.currentTimeMillis());
                LogHelper.i(TAG, "end_time =" + S_YMD.format(new Date(price.valid_duration.end_time * 1000L)));
                // The tag acts as a marker, because focus hides the purchased badge and
                // onFocusChange restores it from this tag when focus leaves.
                if ("1".equals(price.item.is_purchased)) {
                    img_isOrder.setVisibility(View.VISIBLE);
                    img_isOrder.setTag(new Object());
                } else {
                    img_isOrder.setVisibility(View.INVISIBLE);
                    img_isOrder.setTag(null);
                }
                // The expiry line appears only for a future end time and only when
                // sUserPayShowDueTime is enabled; past end times clear it.
                if (price.valid_duration.end_time * 1000L > System.currentTimeMillis()) {
                    tv_due_time.setVisibility(sUserPayShowDueTime ? View.VISIBLE : View.INVISIBLE);
                    tv_due_time.setText("有效期至：" + S_YMD.format(new Date(price.valid_duration.end_time * 1000L)));
                } else {
                    tv_due_time.setText("");
                    tv_due_time.setVisibility(View.INVISIBLE);
                }

                // Only position 0 is marked selected; mHandler enables focusing the selected child
                // first.
                convertView.setSelected(position == 0);
                convertView.setTag(price);

            } else {
                convertView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Maps unit codes 1 to 4 to their labels; any other code yields the unknown label.
         */
        public String getUnitString(int unit) {
            switch (unit) {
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
         * Builds the unit suffix. The count prefix appears only when value exceeds 1. Day units up
         * to sPayMaxDayAsHours become hours: with a threshold of 3, value 1 gives "24小时", while
         * value 7 gives "7天". Month value 1 gives "月" and 3 gives "3个月". A null duration or an
         * unknown unit gives "未知".
         */
        public String getDisplayValue(PriceItem.UsabelDuration usable_duration) {
            if (usable_duration == null) {
                return "未知";
            } else {
                String prefix = usable_duration.value > 1 ? String.valueOf(usable_duration.value) : "";
                switch (usable_duration.unit) {
                    case 1:
                        return prefix + "次";
                    case 2:
                        if (usable_duration.value <= sPayMaxDayAsHours) {
                            return (usable_duration.value * 24) + "小时";
                        }
                        return prefix + "天";
                    case 3:
                        if (usable_duration.value == 1) {
                            return "月";
                        }
                        return prefix + "个月";
                    case 4:
                        return prefix + "年";
                }
            }
            return "未知";
        }

        /**
         * Inflates an empty card and makes the adapter its click and focus listener; data is
         * attached later in bindData.
         */
        @Override
        public View createView(ViewGroup parent, int position) {
            LogHelper.i(TAG, "ListAdapter----createView()");

            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.pay_list_item3, parent, false);
            v.setFocusable(true);
            v.setOnClickListener(this);
            v.setOnFocusChangeListener(this);
            return v;
        }

        /**
         * Returns false only when the base class did not handle a left or right move, letting
         * focus leave the grid sideways; every other case is reported as handled.
         */
        @Override
        public boolean onUnhandledDirection(int direction) {
            LogHelper.i(TAG, "ListAdapter----onUnhandledDirection" + direction);
            boolean result = super.onUnhandledDirection(direction);
            if (!result && (direction == View.FOCUS_RIGHT || direction == View.FOCUS_LEFT)) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Swaps a card between its focused and unfocused look. Focus adds 40 top padding, hides
         * the badge and due time, lifts the title to size 30, refits the price at a maximum of 26,
         * shows the description and updates the remarks. Losing focus undoes this: title margin
         * 81dp at size 40, price maximum 50, badge restored from its tag, due time shown again per
         * expiry and config, and the description cleared and gone.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            PriceItem.Price price = (PriceItem.Price) v.getTag();
            TextView tv_type = (TextView) v.findViewById(R.id.tv_type_txt);
            RelativeLayout.LayoutParams type_params = (RelativeLayout.LayoutParams) tv_type.getLayoutParams();

            if (hasFocus) {
                v.setPadding(0, 40, 0, 0);
                ImageView img_isOrder = (ImageView) v.findViewById(R.id.img_isorder);
                img_isOrder.setVisibility(View.INVISIBLE);
                if (sytle == 0) {
                    // Style 0 arrow logic: once scrolled (offset above 0), the left arrow shows,
                    // and the right arrow hides when the focused price_id equals the last item's.
                    // At offset 0, only the left arrow is hidden.
                    if (offset > 0) {
                        arrow_left.setVisibility(View.VISIBLE);
                        if (price.price_id.equals(items.get(items.size() - 1).price_id)) {
                            arrow_right.setVisibility(View.INVISIBLE);
                        } else {
                            arrow_right.setVisibility(View.VISIBLE);
                        }
                    } else {
                        arrow_left.setVisibility(View.INVISIBLE);
                    }
                }


                type_params.topMargin = 0;
                tv_type.setLayoutParams(type_params);
                tv_type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                TextView tv_price = (TextView) v.findViewById(R.id.tv_price);
                ResUtils.fitTextWidth(tv_price, 26, 20, tv_price.getText().toString(), 140);
                TextView tv_desc = (TextView) v.findViewById(R.id.tv_desc);
                tv_desc.setText(price.getDisplayDesc(sPayPriceTitle));
                tv_desc.setVisibility(View.VISIBLE);
                TextView tv_due_time = (TextView) v.findViewById(R.id.tv_due_time);
                tv_due_time.setVisibility(View.INVISIBLE);
                showExtendRemarks(price);
            } else {
                v.setPadding(0, 0, 0, 0);
                type_params.topMargin = SysUtils.dp2px(81);
                tv_type.setLayoutParams(type_params);
                tv_type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                TextView tv_price = (TextView) v.findViewById(R.id.tv_price);
                ResUtils.fitTextWidth(tv_price, 50, 20, tv_price.getText().toString(), 140);


                ImageView img_isOrder = (ImageView) v.findViewById(R.id.img_isorder);
                TextView tv_due_time = (TextView) v.findViewById(R.id.tv_due_time);

                if (img_isOrder.getTag() != null) {
                    img_isOrder.setVisibility(View.VISIBLE);
                } else {
                    img_isOrder.setVisibility(View.INVISIBLE);

                }

                if (price.valid_duration.end_time * 1000L > System.currentTimeMillis()) {

                    tv_due_time.setVisibility(sUserPayShowDueTime ? View.VISIBLE : View.INVISIBLE);
                } else {
                    tv_due_time.setVisibility(View.INVISIBLE);
                }

                TextView tv_desc = (TextView) v.findViewById(R.id.tv_desc);
                tv_desc.setText("");
                tv_desc.setVisibility(View.GONE);

            }
        }

        /**
         * Starts payment for the clicked card. If commonOp 52 with flag 0 returns non-null, the
         * hook has taken over. The unit text already on the card is reused in the dialog.
         */
        @Override
        public void onClick(View v) {

            LogHelper.i(TAG, "ListAdapter----onClick");


            final PriceItem.Price price = (PriceItem.Price) v.getTag();
            if (StbApp.sApp.mOpApp.commonOp(52, PayActivity3.this, price, id_2, 0) != null) {
                return;
            }
            TextView tv_unit = (TextView) v.findViewById(R.id.tv_unit);
            String unit2 = tv_unit.getText().toString();
            reqCreateOrder = PayDataManager.getReqCreateOrder(price.item, price.price_id, null, id_2);
            // Payment mode "1" skips the dialog: the first method from createPayMethods is ordered
            // and paid directly. Otherwise the dialog finishes the activity on dismiss only when
            // the adapter holds a single item.
            if ("1".equals(sUserPaymentModes)) {
                List<ReqPay> list = PayDataManager.createPayMethods(null, 0, price);
                createOrderDirectly(reqCreateOrder, list.get(0));
            } else {
                showPayWayDialog(price, price.item.order_type, reqCreateOrder, price.amount / 100.0, unit2, price.getDisplayName(sPayPriceTitle), getCount() == 1);
            }
        }
    }

    /**
     * Builds a fresh dialog on every call, replacing the previous reference without dismissing it.
     */
    private void showPayWayDialog(PriceItem.Price price, int type, ReqCreateOrder reqCreateOrder, double money, String unit2, String name, boolean finishOnDismiss) {
        Log.d(TAG, "showPayWayDialog type=" + type + ", finishOnDismiss=" + finishOnDismiss);
        dialog = new PayWayDialog(this, reqCreateOrder, type, price);
        dialog.finishOnDismiss = finishOnDismiss;
        dialog.setMoneyText(money, unit2);
        dialog.setNameText(name);
        dialog.show();
    }

    /**
     * Handles an order response whose pay_later equals 9999, but only while a dialog is open. It
     * dismisses that dialog without finishing the activity, sets payment mode 1 and asks for
     * confirmation, paying directly on yes. It returns true when it took over and false otherwise,
     * including when the dialog is null.
     */
    public boolean maybePayDirectly(RespCreateOrder respCreateOrder, ReqPay item) {
        if (respCreateOrder != null && respCreateOrder.pay_later == 9999) {
            if (dialog != null) {
                dialog.finishOnDismiss = false;
                dialog.dismiss();
                item.paymentmode = 1;
                DialogUtils.ask(this, getExtString("pay.pay_later.hint", "确定要订购吗？"),
                        "确定", "取消", (boolean confirmed) -> {
                            if (confirmed) {
                                activeItem = item;
                                payDirectly(item);
                            }
                        });
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored while another direct payment is active. On success, the new order id is copied into
     * the pay request before paying. On failure, activeItem is cleared and the failure is shown
     * only if this request is still the active one.
     */
    private void createOrderDirectly(ReqCreateOrder reqCreateOrder, final ReqPay item) {
        Log.d(TAG, "createOrderDirectly activeItem = " + activeItem + ", item=" + item);
        if (activeItem != null) {
            return;
        }
        activeItem = item;
        PayDataManager.createOrder(this, reqCreateOrder, new PayCallBackListener<RespCreateOrder>() {

            @Override
            public void onCallBack(boolean isSuccessed, com.melsadex.join.homed.lib.data.feemanager.RespCreateOrder respCreateOrder) {
                if (isSuccessed && respCreateOrder.isSuccess() && !TextUtils.isEmpty(respCreateOrder.order_id)) {
                    item.orderid = respCreateOrder.order_id;
                    Log.d(TAG, "create order success order id = " + item.orderid);
                    payDirectly(item);
                } else {
                    Log.d(TAG, "create order failed");
                    if (item == activeItem) {
                        activeItem = null;
                        Messager.show(StringConfig.sPayFailed, 3000);
                    }
                }
            }
        });
    }

    /**
     * A callback for a request that is no longer active is dropped. Otherwise activeItem is
     * cleared first, so a failure allows a retry; success returns RESULT_OK and finishes.
     */
    private void payDirectly(final ReqPay item) {
        Log.d(TAG, "payDirectly item=" + item);
        PayDataManager.pay(PayActivity3.this, item, new PayCallBackListener<RespPay>() {
            @Override
            public void onCallBack(boolean isSuccessed, RespPay t) {
                if(item != activeItem){
                    return;
                }
                activeItem = null;
                if (t != null && t.isSuccess()) {
                    Messager.show(StringConfig.sPaySuccess, 3000);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Log.d(TAG, "pay failed");
                    Messager.show(StringConfig.sPayFailed, 3000);
                }
            }
        });
    }

    /**
     * If commonOp 56 returns non-null, the screen is hidden with no background and tips are
     * suppressed; otherwise the themed or default package background is applied.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        if (StbApp.sApp.mOpApp.commonOp(56, this, id_2, Integer.valueOf(type), name, program) != null) {
            this.root.setBackground(null);
            this.root.setVisibility(View.INVISIBLE);
            sHideTips = true;
        } else {
            this.root.setVisibility(View.VISIBLE);

            ImageItem imgItem = ThemeManager.mainTheme.getImgFile("pay_package_bg");
            if (imgItem != null) {
                ThemeManager.mainTheme.loadImage(this.root, imgItem, SharedImageFetcher.getSharedFetcher(this.root.getContext()));
            } else {
                this.root.setBackgroundResource(R.drawable.pay_package_bg);
            }
        }
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Opens the web dialog without closing the payment dialog.
     */
    public void showWebDialog(String url) {
        showWebDialog(url, 0);
    }

    /**
     * Flag 1 first dismisses the payment dialog without triggering finish-on-dismiss and drops it.
     * The new web dialog replaces any earlier customDialog reference.
     */
    public void showWebDialog(String url, int flag) {
        Log.d(TAG, "showWebDialog url = " + url);
        if (flag == 1) {
            if (dialog != null && dialog.isShowing()) {
                dialog.finishOnDismiss = false;
                dialog.dismiss();
            }
            dialog = null;
        }

        customDialog = new EdtvDialog(this, url, null);
        customDialog.show();
    }

    /**
     * Dismisses both dialogs and closes the result listener, so results arriving later are not
     * handled. It also clears service callbacks and finishes the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;

        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
        }
        customDialog = null;

        if(payResultManager != null) {
            payResultManager.close();
        }
        payResultManager = null;

        serviceHelper.clearCallbackHandler();
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Message 1 chooses the layout. The grid is used when sUserSinglePayFlow is 2 or when the list
     * is not exactly one price of order_type 1. For example, a single order-type-1 price with flow
     * 1 goes to showSingleBuy.
     */
    Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (sUserSinglePayFlow == 2 || !(PriceList.size() == 1 && PriceList.get(0).item.order_type == 1)) {
                        if (PriceList.size() > 0) {
                            rl_danpian.setVisibility(View.GONE);
                            int displaySize;
                            // Showing the WeChat code panel leaves 3 slots; otherwise a positive
                            // packageParam.displaySize is used, and 4 if none is set.
                            if (sShowPayOperatorWxCode) {
                                img_code.setVisibility(View.VISIBLE);
                                displaySize = 3;
                            } else {
                                img_code.setVisibility(View.GONE);
                                if(packageParam != null && packageParam.displaySize > 0) {
                                    displaySize = packageParam.displaySize;
                                } else {
                                    displaySize = 4;
                                }
                            }

                            list.setVisibility(View.VISIBLE);
                            root.getViewGroupSelector().setFocusZoom(0.1f);
                            listAdapter = new ListAdapter(displaySize, PriceList);

                            list.setAdapter(listAdapter);
                            // Style 0 shows the right arrow only when prices exceed the slots, for
                            // example 6 prices in 4 slots.
                            if (sytle == 0) {
                                if (PriceList.size() > displaySize) {
                                    arrow_right.setVisibility(View.VISIBLE);
                                } else {
                                    arrow_right.setVisibility(View.INVISIBLE);
                                }
                            }
                            list.setFocusOnSelectedChildFirst(true);
                            list.requestFocus();
                            // The placeholder has no item, so the remarks come from index 1 when
                            // index 0 is the blank entry.
                            if (PriceList.size() > 0 && PriceList.get(0).item != null)
                                showExtendRemarks(PriceList.get(0));
                            else if (PriceList.size() > 1)
                                showExtendRemarks(PriceList.get(1));
                        }
                    } else {
                        root.getViewGroupSelector().setFocusZoom(0.0f);
                        rl_danpian.setVisibility(View.VISIBLE);
                        rl_danpian.requestFocus();
                        list.setVisibility(View.GONE);
                        showSingleBuy();
                        return;
                    }
                    LogHelper.i(PayActivity3.TAG, "msg.what==1");
                    mHandler.sendEmptyMessage(2);
                    break;
            }
        }
    };

    /**
     * Shows the "remarks" field of the price item's extend JSON in the description view. A missing
     * key sets empty text, invalid JSON is only logged, and empty extend leaves the text
     * unchanged. price.item must be non-null.
     */
    public void showExtendRemarks(PriceItem.Price price) {
        if (mDesc == null) {
            return;
        }

        if (!TextUtils.isEmpty(price.item.extend)) {
            try {
                String remarks = new JSONObject(price.item.extend).optString("remarks");
                Log.d(TAG, "show extend remarks " + price.item.extend);
                mDesc.setText(remarks);
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Reports the order only when sEnableCollectV2 is set. The package id is filled only when an
     * order request with a buy target exists, and the result is sent as "1" or "0".
     */
    public void trackOrder(boolean orderResult) {
        if(BusinessConfig.sEnableCollectV2){
            AppICHelper.OrderAction action = new AppICHelper.OrderAction();
            action.orderType = type;
            action.orderProgramId = id_2;
            action.orderId = order_id;
            if(reqCreateOrder != null && reqCreateOrder.buy != null) {
                action.packageId = "" + reqCreateOrder.buy.targetid;
            }
            action.orderResult = orderResult ? "1" : "0";
            Log.i(TAG, "[trackOrder] orderType = " + action.orderType + ",orderProgramId = " + action.orderProgramId + ",orderId = " + action.orderId + ",packageId = " + action.packageId + ",orderResult = " + action.orderResult);
            AppICHelper.me.trackOrder(action);
        }
    }


    /**
     * Layout overrides parsed by Gson from the "package.params" option. Zero means unset, since
     * only positive values are applied; for example, displaySize 0 keeps the default of 4 slots.
     */
    static class PackageParam {
        public int leftMargin;
        public int topMargin;
        public int rightMargin;

        public int displaySize;
        public int xSpace;

        @Override
        public String toString() {
            return "PackageParam{" +
                    "leftMargin=" + leftMargin +
                    ", topMargin=" + topMargin +
                    ", rightMargin=" + rightMargin +
                    ", displaySize=" + displaySize +
                    ", xSpace=" + xSpace +
                    '}';
        }
    }

    /**
     * Stays null in style 1 or when the option is empty; the adapter spacing and mHandler slot
     * count fall back to their defaults then.
     */
    PackageParam packageParam;
}
