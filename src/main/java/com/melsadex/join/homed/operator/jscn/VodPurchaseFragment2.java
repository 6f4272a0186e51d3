/*
 * Runs a TV screen that asks the viewer to log in or pay for a video on demand, then closes once
 * that is done. onResume calls onShow, which reads shared state held in OperatorAppImpl. If a
 * pending product list exists, it shows the pay panel; if the user is logged in with nothing to
 * buy, it finishes; otherwise it shows the login panel with a login QR code. Focus changes request
 * login or order QR codes, and a repeating MSG_CHECK_LOGIN message polls login state and then
 * order status until payment succeeds or the screen pauses.
 */
package com.melsadex.join.homed.operator.jscn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.ixrerix.dvblive.login.LoginManager;
import com.ixrerix.dvblive.login.entity.UserAuthInfo;
import com.ixrerix.dvblive.login.entity.UserInfo;
import com.ixrerix.dvblive.login.listener.GetLoginQRCodeListener;
import com.ixrerix.dvblive.pay.PayManager;
import com.ixrerix.dvblive.pay.entity.AccountOrderInfo;
import com.ixrerix.dvblive.pay.entity.JsProduct;
import com.ixrerix.dvblive.pay.entity.PayAuthInfo;
import com.ixrerix.dvblive.pay.entity.PayResultInfo;
import com.ixrerix.dvblive.pay.listener.GetAccountOrderListener;
import com.ixrerix.dvblive.pay.listener.QueryOrderListener;
import com.google.zxing.WriterException;
import com.melsadex.join.homed.operator.OperatorAppImpl;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment that swaps between a login panel (loginSl) and a pay panel (paySl) inside root, and
 * drives both with D-pad focus rather than clicks.
 */
public class VodPurchaseFragment2 extends BaseFragment {
    final String TAG = VodPurchaseFragment2.class.getSimpleName();
    ImageView tipContent;
    FrameLayout root;
    SelectorRelativeLayout loginSl, paySl;
    ImageView loginQrView, payQrView;
    RelativeLayout loginWx, loginZfb, loginPhone;
    TextView loginTips;

    TextView payAmount;
    WeightGridLayout payGrid;
    RelativeLayout payWxRight, payZfbRight;
    ImageView payIconWx, payIconZfb;
    TextView payWxTxt, payZfbTxt, tvLoginQues, tvLoginAgree, tvPlayCode, tvPlayAgreement;
    ProductAdapter productAdapter;
    JsProduct selectedProduct;
    List<JsProduct> jsProductList;
    /**
     * Formats prices, which are kept in hundredths, with exactly two decimals: 1990 / 100f gives
     * "19.90".
     */
    DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Only logged in the order callback; stale order replies are filtered with requestVersion
     * instead.
     */
    int version = 0;
    /**
     * Launch source from the activity intent's "from" extra; -2 means the extra was absent, and
     * onResume then finishes the activity.
     */
    int from;

    /**
     * Last order returned by selectProduct; handleUiMsg queries payment status for its order id
     * once the user is logged in.
     */
    AccountOrderInfo pendingOrderInfo;
    /**
     * Bumped before every order request so that a reply to an older request can be recognised and
     * ignored.
     */
    AtomicInteger         requestVersion = new AtomicInteger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vod_frag_login_pay, container, false);

        // Views are bound and listeners attached before "from" is read, so "from" is still unset
        // here; it is only read on resume.
        initView(v);
        from = getActivity().getIntent().getIntExtra("from", -2);
        Log.d(TAG, "onCreateView: from = " + from);
        return v;

    }

    private void initView(View container) {
        tipContent = container.findViewById(R.id.iv_tips_content);
        root = (FrameLayout) container.findViewById(R.id.fl_root);
        // The main panel starts hidden; onShow makes it visible and picks which sub-panel to show.
        root.setVisibility(View.GONE);
        loginSl = (SelectorRelativeLayout) container.findViewById(R.id.login_select);
        loginQrView = (ImageView) container.findViewById(R.id.qrView);
        loginWx = (RelativeLayout) container.findViewById(R.id.rl_wx);
        loginZfb = (RelativeLayout) container.findViewById(R.id.rl_zfb);
        loginPhone = (RelativeLayout) container.findViewById(R.id.rl_phone);
        loginTips = (TextView) container.findViewById(R.id.tv_login_tips);

        Drawable drawable = getResources().getDrawable(R.drawable.jscn_login_wx_shape);
        Drawable drawableFocus = getResources().getDrawable(R.drawable.jscn_login_wx_focus_shape);
        // Each login option gets a state-list background built from the focus shape and the plain
        // shape.
        loginWx.setBackground(ResUtils.getDrawableList(drawableFocus, drawableFocus, drawable));
        loginZfb.setBackground(ResUtils.getDrawableList(drawableFocus, drawableFocus, drawable));
        loginPhone.setBackground(ResUtils.getDrawableList(drawableFocus, drawableFocus, drawable));

        paySl = (SelectorRelativeLayout) container.findViewById(R.id.pay_select);
        payGrid = (WeightGridLayout) container.findViewById(R.id.grid_pay);
        payAmount = (TextView) container.findViewById(R.id.tv_pay_amount);
        payQrView = (ImageView) container.findViewById(R.id.iv_pay_ercode);
        payWxRight = (RelativeLayout) container.findViewById(R.id.rl_pay_wx);
        payZfbRight = (RelativeLayout) container.findViewById(R.id.rl_pay_zfb);


        final int payItemFocusColor = getResources().getColor(R.color.jscn_wx_focus_bg);
        final int payItemDefColor = getResources().getColor(dradelor.sdk.support.ad.R.color.white);

        // Both pay-method rows share one focus colour and one default colour.
        payWxRight.setBackground(ResUtils.getDrawableList(payItemFocusColor, payItemFocusColor, payItemDefColor));
        payZfbRight.setBackground(ResUtils.getDrawableList(payItemFocusColor, payItemFocusColor, payItemDefColor));

        payIconWx = container.findViewById(R.id.iv_pay_wx_icon);
        payIconZfb = container.findViewById(R.id.iv_pay_zfb_icon);

        final Drawable wxIconFocus = getResources().getDrawable(R.drawable.jscn_purchased_wx_focus);
        final Drawable wxIcnDef = getResources().getDrawable(R.drawable.jscn_purchased_wx_default);

        final Drawable zfbIconFocus = getResources().getDrawable(R.drawable.jscn_purchased_zfb_focus);
        final Drawable zfbIcnDef = getResources().getDrawable(R.drawable.jscn_purchased_zfb_default1);
        // The WeChat and Alipay icons pass their drawables to getDrawableList in opposite orders.
        payIconWx.setBackground(ResUtils.getDrawableList(wxIcnDef, wxIcnDef, wxIconFocus));
        payIconZfb.setBackground(ResUtils.getDrawableList(zfbIconFocus, zfbIconFocus, zfbIcnDef));

        final int payTxtWhite = getResources().getColor(dradelor.sdk.support.ad.R.color.white);
        final int payTxtBlack = getResources().getColor(dradelor.sdk.support.ad.R.color.black);
        payWxTxt = (TextView) container.findViewById(R.id.tv_pay_wx);
        payWxTxt.setText(R.string.jscn_wx);
        payWxTxt.setTextColor(ResUtils.getColorList(payTxtWhite,
                payTxtWhite, payTxtBlack));
        payZfbTxt = (TextView) container.findViewById(R.id.tv_pay_zfb);
        payZfbTxt.setText(R.string.jscn_zfb);
        payZfbTxt.setTextColor(ResUtils.getColorList(payTxtWhite,
                payTxtWhite, payTxtBlack));


        tvPlayCode = (TextView) container.findViewById(R.id.tv_pay_code);
        tvPlayAgreement = (TextView) container.findViewById(R.id.tv_agreement);

        tvLoginQues = (TextView) container.findViewById(R.id.tv_question);
        tvLoginAgree = (TextView) container.findViewById(R.id.tv_agree);

        // Listeners are attached only after every view field above is assigned, because the
        // handlers use those fields.
        setupView();
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers with the Otto bus on the UI thread so that onExtraProgramType runs on the main
        // thread; onDestroy undoes the registration.
        OttoUtils.registerOnUiThread(this);
    }

    @Override
    public void onDestroy() {
        OttoUtils.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public  void  onExtraProgramType(StbApp.ExtraProgramType pt) {
        Log.d(TAG, "onExtraProgramType retry live play");
        exit();
    }

    /**
     * Finishes the host activity; the null check covers calls made after the fragment is detached,
     * such as late network callbacks.
     */
    void exit() {
        Activity a = getActivity();
        if (a != null) {
            a.finish();
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        // A missing "from" extra (-2) finishes the activity, but onShow below still runs during
        // this resume.
        if (from == -2) {
            exit();
        }

        onShow();
    }

    /**
     * Shows a themed full-screen tip image in place of the panel. The image name depends on
     * whether the user is logged in, and nothing is loaded if the current theme has no such image.
     */
    private void  showTips() {
        root.setVisibility(View.GONE);
        tipContent.setVisibility(View.VISIBLE);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        tipContent.setVisibility(View.VISIBLE);

        ThemeManager.ImageItem item;
        if (!OperatorAppImpl.isThirdLogin) {
            item = theme.getImgFile("channel_list_no_login_bg");
        } else {
            item = theme.getImgFile("channel_list_no_purchased_bg");
        }


        if (item != null) {
            theme.loadImage(tipContent, item, ThemeManager.sImageFetcher);
        }
    }

    /**
     * Picks the panel each time the screen is shown. A pending product list takes priority over
     * login state. A logged-in user with nothing to buy finishes the activity. Otherwise the login
     * panel opens with phone login focused and its QR code requested.
     */
    public void onShow() {
        tipContent.setVisibility(View.GONE);
        root.setVisibility(View.VISIBLE);

        PayAuthInfo.PayDataBean<JsProduct> pd = OperatorAppImpl.sPendingProduct;
        Log.d(TAG, "onShow pd = " + pd + " ,isThirdLogin = " + OperatorAppImpl.isThirdLogin);
        if (pd != null && pd.getProductList() != null ){
            loginSl.setVisibility(View.INVISIBLE);
            paySl.setVisibility(View.VISIBLE);
            showProductList(pd.getProductList());
            // Background shown when there is something to buy; both other branches use
            // jscn_purchased_bg.
            root.setBackgroundResource(R.drawable.jscn_not_purchased_bg);
        } else if (OperatorAppImpl.isThirdLogin){
            root.setBackgroundResource(R.drawable.jscn_purchased_bg);
            loginSl.setVisibility(View.INVISIBLE);
            paySl.setVisibility(View.INVISIBLE);
            exit();
            return;
        } else {
            root.setBackgroundResource(R.drawable.jscn_purchased_bg);
            Log.d(TAG, "onShow login");
            loginSl.setVisibility(View.VISIBLE);
            paySl.setVisibility(View.INVISIBLE);
            loginPhone.requestFocus();
            // Type 4 matches the phone option, which is the one that was just focused.
            getLoginQrCode(4);
        }
    }

    /**
     * Requests a login QR code for the given method and starts login polling. 1 and 4 are sent as
     * "1" and "4"; any other value, such as 2 from the Alipay option, is sent as "2". The call
     * returns at once, with no request and no polling, when there is no auth info.
     */
    private void getLoginQrCode(int payType) {
        if (OperatorAppImpl.mUserAuthInfo == null) {
            return;
        }
        // The network area is sent only when network info is present; otherwise null is passed.
        LoginManager.getInstance().getLoginQR(OperatorAppImpl.mUserAuthInfo.getToken(), payType == 1 ? "1" : ( payType == 4 ? "4" : "2"), OperatorAppImpl.mNetInfo != null ? OperatorAppImpl.mNetInfo.getArea() : null, new GetLoginQRCodeListener() {
            @Override
            public void onGetLoginQRCode(String url, String code, String desc) {
                Log.d(TAG, "onGetLoginQRCode url=" + url + ", code = " + code + ", desc=" + desc);

                try {
                    loginQrView.setBackgroundColor(Color.WHITE);
                    // Encodes the returned URL into a square bitmap of 460dp; an encoding failure
                    // is logged and the previous image stays.
                    loginQrView.setImageBitmap(new QRCodeEncoder(url, SysUtils.dp2px(460)).encodeAsBitmap());
                } catch (WriterException e) {
                    Log.w(TAG, e);
                }
            }
        });
        // Login polling starts 2 s later, whether or not the QR request succeeds.
        mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, 2000);
    }

    /**
     * An empty list leaves the grid untouched. Otherwise the first call creates the adapter and
     * later calls only replace its items, and the grid takes focus so that a product gets focus
     * and triggers an order request.
     */
    private void showProductList(ArrayList<JsProduct> jsProducts) {
        if (jsProducts.size() > 0) {


            if (this.productAdapter == null) {
                this.productAdapter = new ProductAdapter(jsProducts);
                payGrid.setAdapter(productAdapter);

            } else {
                productAdapter.setJsProducts(jsProducts);
            }
            payGrid.requestFocus();
        }
    }



    /**
     * Asks for an order for the product and pay type, and shows its payment QR code. auth, user
     * and product are dereferenced directly, so all must be non-null. ver records the request
     * version when the request is sent, so a reply is only shown if no newer request started in
     * the meantime.
     */
    private void selectProduct(JsProduct product, int payType) {
        UserAuthInfo auth = OperatorAppImpl.mUserAuthInfo;
        UserInfo user = OperatorAppImpl.mUserInfo;
        final int ver = requestVersion.get();
        Log.d(TAG, "selectProduct payType = " + payType + " ,product name = " + product.productName);
        PayManager.getInstance().getAccountOrder(auth.getToken(),user.getUid(), payType,
                user.getPhone(), product.getProductId(), OperatorAppImpl.sPendingMediaId,
                OperatorAppImpl.sPendingMediaName,
                new GetAccountOrderListener() {
                    @Override
                    public void onGetLoginQRCode(AccountOrderInfo info, String code, String desc) {
                        Log.d(TAG, "selectProduct  info=" + info + ", code = " + code + ", desc=" + desc +
                        " ,version = " + version);
                        // Stale-reply guard, for example: focusing product A sets the version to 1
                        // and sends a request with ver=1; focusing the WeChat row sets it to 2. If
                        // A's reply then arrives, get() is 2, which is not 1, so it is dropped and
                        // cannot overwrite the newer QR code or pendingOrderInfo.
                        if (info != null && requestVersion.get() == ver) {
                            pendingOrderInfo = info;
                            AccountOrderInfo.OrderInfoBean obi = info.getOrderInfo();
                            Log.d(TAG, "selectProduct order qr url = " + obi.getQrCode());
                            try {
                                payQrView.setImageBitmap(new QRCodeEncoder(obi.getQrCode(), SysUtils.dp2px(460)).encodeAsBitmap());
                                // Payment polling starts 5 s after the QR code is shown; if
                                // encoding fails, no poll is scheduled.
                                mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, 5000);
                            } catch (WriterException e) {
                                Log.w(TAG, e);
                            }
                        }
                    }
                }
        );
    }

    /**
     * One message code serves both polling phases: login checks every 2 s while logged out, then
     * order checks every 5 s.
     */
    private static final int MSG_CHECK_LOGIN = 1;
    @Override
    protected void handleUiMsg(Message msg) {
        if (msg.what == MSG_CHECK_LOGIN) {
            Log.d(TAG, "checkLoginState " +OperatorAppImpl.isThirdLogin);
            if (!OperatorAppImpl.isThirdLogin) {
                // checkLoginState is expected to update OperatorAppImpl.isThirdLogin, which the
                // next tick reads.
                OperatorAppImpl.checkLoginState();
                mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, 2000);
            } else {
                if (from != 1) {
                    if (pendingOrderInfo != null) {
                        UserAuthInfo auth = OperatorAppImpl.mUserAuthInfo;
                        UserInfo u = OperatorAppImpl.mUserInfo;
                        // queryOrder takes a set of order ids; only the current pending order is
                        // sent.
                        LinkedHashSet<String> orderId = new LinkedHashSet<String>();
                        orderId.add(pendingOrderInfo.getOrderInfo().getOrderId());

                        PayManager.getInstance().queryOrder(auth.getToken(),u.getUid(),
                                orderId, new QueryOrderListener() {
                                    @Override
                                    public void onPayResult(ArrayList<PayResultInfo> payResultInfos, String code, String desc) {
                                        Log.d(TAG, "onPayResult code = " + code + ", desc=" + desc);
                                        PayResultInfo payResultInfo;
                                        // Only the first result is read; status "0" finishes the
                                        // screen. An empty list or any other status polls again in
                                        // 5 s.
                                        if (payResultInfos.size() > 0 ) {
                                            payResultInfo = payResultInfos.get(0);
                                            Log.d(TAG, "payResultInfo = " + payResultInfo);
                                            if ("0".equals(payResultInfo.getStatus())) {
                                                exit();
                                                return;
                                            }

                                        }
                                        mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, 5000);
                                    }
                                });

                    }
                } else {
                    getActivity().moveTaskToBack(true);
                }
            }
        }
    }

    /**
     * Wires the listeners. Focusing a login option fetches that method's QR code and tip text.
     * Clicking an agreement opens a local HTML page. Focus on a pay-method row requests a new
     * order for the selected product.
     */
    private void setupView() {
        loginWx.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "loginWx hasFocus: " + hasFocus);
                if (hasFocus) {
                    // Type 1 is the WeChat option here; the codes match those sent by
                    // getLoginQrCode and selectProduct.
                    getLoginQrCode(1);
                    loginTips.setText(R.string.jscn_wx_login_txt);
                }
            }
        });

        loginZfb.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "loginZfb hasFocus: " + hasFocus);
                if (hasFocus) {
                    getLoginQrCode(2);
                    loginTips.setText(R.string.jscn_zfb_login_txt);

                }
            }
        });

        loginPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "loginPhone hasFocus: " + hasFocus);
                if (hasFocus) {
                    getLoginQrCode(4);
                    loginTips.setText(R.string.jscn_phone_login_txt);

                }
            }
        });

        tvLoginQues.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: tvLoginQues");
            }
        });

        tvLoginAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: tvLoginAgree");
                // The page is loaded from the app's bundled assets.
                openBrowser("file:///android_asset/html/userAgreement.html");
            }
        });

        tvPlayCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: tvPlayCode");
            }
        });

        tvPlayAgreement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: tvPlayAgreement");
                openBrowser("file:///android_asset/html/vipAgreement.html");
            }
        });

        payWxRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: payWxRight hasFocus : " + hasFocus);
                // There is no hasFocus check, so both gaining and losing focus bump the version
                // and send a WeChat order request for selectedProduct.
                requestVersion.incrementAndGet();
               selectProduct(selectedProduct, 1);
            }
        });

        payZfbRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: payZfbRight hasFocus: " + hasFocus);
                requestVersion.incrementAndGet();
                // Same as the WeChat row, but with pay type 2.
                selectProduct(selectedProduct, 2);
            }
        });
    }

    /**
     * Opens a URL through a custom "host.OPEN" intent aimed at a webview target, sent through the
     * shared intent handler from the current activity. NEW_TASK lets it start outside an
     * activity-task context.
     */
    private void openBrowser(String url) {
        Intent i = new Intent();
        i.setAction("host.OPEN");
        i.putExtra("_target_", "webview");
        i.putExtra("url", url);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "openBrowser " + i.toUri(0));
        IntentUtils.sIntentHandler.startActivity(StbApp.sApp.getCurrentActivity(), i);
    }

    /**
     * Grid adapter for the products. It lays items out vertically without looping, renders prices,
     * and also acts as each item's focus and key listener. Focusing an item becomes the product
     * selection.
     */
    class ProductAdapter extends ArrayLoopWeightGridAdapter<JsProduct> implements View.OnFocusChangeListener, View.OnKeyListener {

        public ProductAdapter(List<JsProduct> jsProducts) {
            super(4);
            this.setOrientation(ORIENTATION_VERTICAL);
            // With looping off, moving past the first or last product reaches onUnhandledDirection
            // instead of wrapping.
            this.setEnableLoop(false);
            setJsProducts(jsProducts);
        }

        protected void setJsProducts(List<JsProduct> jsProducts) {
            // Also stores the list in the fragment, because key handling and onUnhandledDirection
            // look up selectedProduct's index in it.
            jsProductList = jsProducts;
            setItems(jsProducts);
        }

        @Override
        public void bindData(View convertView, int position) {
            JsProduct jsProduct = getItem(position);
            final TextView itemName = (TextView)convertView.findViewById(R.id.tv_pay_item_name);
            final TextView itemDesc = (TextView)convertView.findViewById(R.id.tv_pay_item_desc);
            final TextView itemAmount = (TextView)convertView.findViewById(R.id.tv_pay_item_amount);

            itemName.setText(jsProduct.productName);
            itemDesc.setText(jsProduct.productDesc);

            Log.d(TAG, "bindData productName = " + jsProduct.productName + ", price = " + jsProduct.price + ", originalPrice = " + jsProduct.originalPrice);

            // Prices differ: shows "price元/original元", with the original struck through and each 元
            // drawn at 20dp. For price 1990 and original 2990, pr is "19.90元/" (7 chars), so
            // indices 5–7 ("元/") are resized. The full text has 13 chars, so the strikethrough
            // covers 7–12 ("29.90") and the last 元 at 12–13 is resized.
            if (jsProduct.price != jsProduct.originalPrice) {
                final String pr = df.format(jsProduct.price / 100f) + "元/";
                final String ori = df.format(jsProduct.originalPrice / 100f) + "元";
                final Spannable sp = new SpannableString(pr + ori);
                sp.setSpan(new AbsoluteSizeSpan(SysUtils.dp2px(20)), pr.length() - 2, pr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int crossStart = sp.length()-1;
                final int crossEnd = sp.length();

                sp.setSpan(new StrikethroughSpan(), pr.length(), crossStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                sp.setSpan(new AbsoluteSizeSpan(SysUtils.dp2px(20)),crossStart, crossEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                itemAmount.setText(sp);
            } else {
                // Equal prices: one amount, only the final 元 resized; 1990 becomes "19.90元".
                final Spannable sp = new SpannableString(df.format(jsProduct.price / 100f) + "元");
                sp.setSpan(new AbsoluteSizeSpan(SysUtils.dp2px(20)), sp.length() - 1, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                itemAmount.setText(sp);
            }

            // The tag carries the product to onFocusChange, which reads it back from the focused
            // view.
            convertView.setTag(jsProduct);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            // Text colours and listeners are set once per created view; bindData only changes the
            // text.
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_product_item, parent, false);
            final TextView itemName = (TextView)v.findViewById(R.id.tv_pay_item_name);
            final TextView itemDesc = (TextView)v.findViewById(R.id.tv_pay_item_desc);
            final TextView itemAmount = (TextView)v.findViewById(R.id.tv_pay_item_amount);
            setItemTextColor(itemName);
            setItemTextColor(itemDesc);
            setItemTextColor(itemAmount);
            v.setOnFocusChangeListener(this);
            v.setOnKeyListener(this);
            return v;
        }

        private void setItemTextColor(TextView tv) {
            final int focusColor = VodPurchaseFragment2.this.getResources().getColor(R.color.jscn_pay_item_txt_focus);
            final int defColor = VodPurchaseFragment2.this.getResources().getColor(dradelor.sdk.support.ad.R.color.white);
            tv.setTextColor(ResUtils.getColorList(focusColor, focusColor,defColor));
        }

        @Override
        public boolean onUnhandledDirection(int direction) {

            Log.d(TAG, "onUnhandledDirection: selectedProduct index = " + jsProductList.indexOf(selectedProduct));

            if (direction == View.FOCUS_RIGHT) {
                payWxRight.requestFocus();
                return true;
            }

            // indexOf is compared with getCount() - 1, so this holds only when selectedProduct is
            // the last item, for example index 3 of 4.
            if (direction == View.FOCUS_DOWN && jsProductList.indexOf(selectedProduct) == getCount() - 1) {
                tvPlayCode.requestFocus();
                return true;
            }
            return super.onUnhandledDirection(direction) || direction == View.FOCUS_DOWN || direction == View.FOCUS_UP;
        }
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            JsProduct jsProduct = (JsProduct) v.getTag();
            if (hasFocus) {
                Log.d(TAG, "onFocusChange: price = " + jsProduct.price + " ,productPeriod = " + jsProduct.productPeriod +
                  " ,originalPrice = " + jsProduct.originalPrice + " ,productName = " + jsProduct.productName);
                payAmount.setText("扫码付款" + df.format(jsProduct.price / 100f) + "元");
                selectedProduct = jsProduct;
                requestVersion.incrementAndGet();
                selectProduct(jsProduct, 1);
            }

        }

        @Override
        public int getYSpace() {
            // Vertical gap between product rows.
            return  SysUtils.dp2px(5);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d(TAG, "onKey: keyCode = " + keyCode);
            // Returning false leaves every key to the normal focus search and onKeyDown.
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: keyCode = " + keyCode);
        switch (keyCode) {
            // Up falls through to the down case on purpose, so both are handled the same way.
            case KeyEvent.KEYCODE_DPAD_UP:

            case  KeyEvent.KEYCODE_DPAD_DOWN:
                if (payWxRight.hasFocus() || payZfbRight.hasFocus()) {
                    return true;
                }
                break;
            case  KeyEvent.KEYCODE_DPAD_LEFT:
                if (loginSl.getVisibility() == View.VISIBLE) {
                    if (tvLoginAgree.hasFocus()) {
                        tvLoginQues.requestFocus();
                    }

                } else if (paySl.getVisibility() == View.VISIBLE) {
                    if (payZfbRight.hasFocus()) {
                        payWxRight.requestFocus();

                    } else if (payWxRight.hasFocus()) {
                       // Going left from the WeChat row returns focus to the grid child at the
                       // selected product's index.
                       if (jsProductList != null && jsProductList.size() > 0) {
                           final int index = jsProductList.indexOf(selectedProduct);
                           payGrid.getChildAt(index).requestFocus();
                       }

                    } else if (tvPlayAgreement.hasFocus()) {
                        tvPlayCode.requestFocus();
                    }
                }
                return true;

            case  KeyEvent.KEYCODE_DPAD_RIGHT:
                // If the tip image is showing, pressing right dismisses it by showing the panel
                // again.
                if (tipContent.getVisibility() == View.VISIBLE) {
                    onShow();
                } else if (loginSl.getVisibility() == View.VISIBLE) {
                    if (tvLoginQues.hasFocus()) {
                        tvLoginAgree.requestFocus();
                    }

                } else if (paySl.getVisibility() == View.VISIBLE) {
                    if (tvPlayCode.hasFocus()) {
                        tvPlayAgreement.requestFocus();
                    } else if (!tvPlayAgreement.hasFocus() && payWxRight.hasFocus()) {
                        payZfbRight.requestFocus();
                    }
                }
                 return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Removes all pending checks, ending both polling loops while hidden; onResume starts them
        // again through onShow.
        mUiHandler.removeMessages(MSG_CHECK_LOGIN);
        super.onPause();
    }
}
