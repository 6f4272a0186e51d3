/*
 * Shows a TV login-and-payment screen that pauses live playback. It shows either a login panel
 * with three QR login options or a pay panel with a product grid and a payment QR code, chosen
 * from the pending product list and login flag held statically by OperatorAppImpl. Focusing a
 * login option asks LoginManager for a QR URL, and focusing a product or pay button asks
 * PayManager for an order; QRCodeEncoder turns the URL into a bitmap. A repeating MSG_CHECK_LOGIN
 * message on mHandler polls the login state, then the pending order, and restarts live play once
 * the order reports status "0". requestVersion drops stale order replies, and onHide removes
 * queued polls.
 */
package com.melsadex.join.homed.operator.jscn;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class JSCNLoginPayFragment extends BaseFragment {

    /**
     * Polls the login state, and the order state once logged in.
     */
    private static final int MSG_CHECK_LOGIN = 1;

    /**
     * Root container whose background onShow switches between the purchased and not-purchased
     * drawables.
     */
    FrameLayout mainView;
    /**
     *  login view
     */
    SelectorRelativeLayout loginSl;
    ImageView loginQrView;
    RelativeLayout loginWx;
    RelativeLayout loginZfb;
    RelativeLayout loginPhone;
    TextView loginTips;
    TextView loginQuestion;
    TextView loginAgree;


    /**
     *  pay view
     */
    SelectorRelativeLayout paySl;
    WeightGridLayout payGrid;
    TextView payAmount;
    ImageView payQrView;
    RelativeLayout payWxRight;
    RelativeLayout payZfbRight;
    ImageView payIconWx;
    ImageView payIconZfb;
    TextView payWxTxt;
    TextView payZfbTxt;
    TextView payCode;
    TextView payAgreement;



    /**
     * Formats prices stored in hundredths as two decimals, e.g. 990 / 100f gives "9.90".
     */
    DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Products of the current adapter, set by the ProductAdapter constructor and read by onKeyDown
     * and onUnhandledDirection to find the selected product's index; null until a list is shown.
     */
    List<JsProduct> jsProductList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.live_frag_login_pay, root, false);
        initView(container);
        return container;
    }

    /**
     * Binds the views, builds focus-state backgrounds and text colors, and wires the listeners.
     * Focusing a login option fetches that option's QR code, and focusing a pay button fetches a
     * new order for the selected product with that button's pay type.
     */
    private void initView(ViewGroup container) {
        mainView = container.findViewById(R.id.main_view);
        loginSl = container.findViewById(R.id.login_select);
        loginQrView = container.findViewById(R.id.qrView);
        loginWx = container.findViewById(R.id.rl_wx);
        loginZfb = container.findViewById(R.id.rl_zfb);
        loginPhone = container.findViewById(R.id.rl_phone);
        loginTips = container.findViewById(R.id.tv_login_tips);
        loginQuestion = container.findViewById(R.id.tv_question);
        loginAgree = container.findViewById(R.id.tv_agree);

        Drawable pinkDrawable = getResources().getDrawable(R.drawable.jscn_login_wx_shape);
        Drawable whiteDrawable = getResources().getDrawable(R.drawable.jscn_login_wx_focus_shape);
        // Each login option gets a state list from ResUtils built from the focus shape in the
        // first two slots and the plain shape in the last.
        loginWx.setBackground(ResUtils.getDrawableList(whiteDrawable, whiteDrawable, pinkDrawable));
        loginZfb.setBackground(ResUtils.getDrawableList(whiteDrawable, whiteDrawable, pinkDrawable));
        loginPhone.setBackground(ResUtils.getDrawableList(whiteDrawable, whiteDrawable, pinkDrawable));

        loginWx.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "loginWx hasFocus: " + hasFocus);
                if (hasFocus) {
                    // Type 1 is sent as "1" by getLoginQrCode; each focus gain issues a new
                    // request and posts another delayed login check.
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

        paySl = container.findViewById(R.id.pay_select);
        payGrid = container.findViewById(R.id.grid_pay);
        payAmount = container.findViewById(R.id.tv_pay_amount);
        payQrView = container.findViewById(R.id.iv_pay_ercode);
        payWxRight = container.findViewById(R.id.rl_pay_wx);
        payZfbRight = container.findViewById(R.id.rl_pay_zfb);
        payWxRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                android.util.Log.d(TAG, "onFocusChange: payWxRight ReqFocus : " + hasFocus);
                // Runs on focus loss as well as gain, because hasFocus is not checked; bumping
                // requestVersion first makes any reply still pending for the earlier request be
                // ignored.
                requestVersion.incrementAndGet();
                // Pay type 1 here and 2 for the other button; nothing happens until a product has
                // been focused, since selectProduct returns on null.
                selectProduct(selectedProduct,1);
            }
        });
        payZfbRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: payZfbRight ReqFocus: " + hasFocus);
                requestVersion.incrementAndGet();
                selectProduct(selectedProduct, 2);
            }
        });

        // Both pay buttons use the focus background color in the first two state slots and white
        // in the last.
        payWxRight.setBackground(ResUtils.getDrawableList(
                getResources().getColor(R.color.jscn_wx_focus_bg),
                getResources().getColor(R.color.jscn_wx_focus_bg),
                getResources().getColor(dradelor.sdk.support.ad.R.color.white)));

        payZfbRight.setBackground(ResUtils.getDrawableList(
                getResources().getColor(R.color.jscn_wx_focus_bg),
                getResources().getColor(R.color.jscn_wx_focus_bg),
                getResources().getColor(dradelor.sdk.support.ad.R.color.white)));

        payIconWx = container.findViewById(R.id.iv_pay_wx_icon);
        payIconZfb = container.findViewById(R.id.iv_pay_zfb_icon);
        Drawable defaultWx = getResources().getDrawable(R.drawable.jscn_purchased_wx_focus);
        Drawable focusWx = getResources().getDrawable(R.drawable.jscn_purchased_wx_default);
        Drawable focusZfb = getResources().getDrawable(R.drawable.jscn_purchased_zfb_focus);
        Drawable defaultZfb = getResources().getDrawable(R.drawable.jscn_purchased_zfb_default1);
        payIconWx.setBackground(ResUtils.getDrawableList(focusWx, focusWx, defaultWx));
        payIconZfb.setBackground(ResUtils.getDrawableList(focusZfb, focusZfb, defaultZfb));

        payWxTxt = container.findViewById(R.id.tv_pay_wx);
        payWxTxt.setText(R.string.jscn_wx);
        // Label text is white in the first two states and black in the last, matching the pay
        // button backgrounds above.
        payWxTxt.setTextColor(ResUtils.getColorList(getResources().getColor(dradelor.sdk.support.ad.R.color.white),
                getResources().getColor(dradelor.sdk.support.ad.R.color.white), getResources().getColor(dradelor.sdk.support.ad.R.color.black)));

        payZfbTxt = container.findViewById(R.id.tv_pay_zfb);
        payZfbTxt.setText(R.string.jscn_zfb);
        payZfbTxt.setTextColor(ResUtils.getColorList(getResources().getColor(dradelor.sdk.support.ad.R.color.white),
                getResources().getColor(dradelor.sdk.support.ad.R.color.white), getResources().getColor(dradelor.sdk.support.ad.R.color.black)));
        payCode = container.findViewById(R.id.tv_pay_code);
        payAgreement = container.findViewById(R.id.tv_pay_agreement);
        payAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bundled asset page through openBrowser, as the login agreement link
                // below does.
                openBrowser("file:///android_asset/html/vipAgreement.html");
            }
        });

        loginAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser("file:///android_asset/html/userAgreement.html");
            }
        });
    }

    /**
     * Asks the host to show the URL in its webview target: builds a "host.OPEN" intent with
     * "_target_" and "url" extras and starts it from the app's current activity through
     * IntentUtils.sIntentHandler.
     */
    private void openBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction("host.OPEN");
        intent.putExtra("_target_", "webview");
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Log.d(TAG, "openBrowser " + intent.toUri(0));
        IntentUtils.sIntentHandler.startActivity(StbApp.sApp.getCurrentActivity(), intent);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for Otto events on the UI thread; this is paired with the unregister in
        // onDestroy, so no events arrive after destruction.
        OttoUtils.registerOnUiThread(this);
    }

    @Override
    public void onDestroy() {
        OttoUtils.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onExtraProgramType(StbApp.ExtraProgramType pt) {
        Log.d(TAG, "onExtraProgramType retry live play");
        getLiveActivity().getStationManager().startLivePlay();
    }

    @Override
    public void onShow() {

        getLiveActivity().getStationManager().stopLivePlay();
        PayAuthInfo.PayDataBean<JsProduct> pd = OperatorAppImpl.sPendingProduct;
        Log.d(TAG, "onShow pd = " + pd + " ,isThirdLogin = " + OperatorAppImpl.isThirdLogin);
        // A pending product list shows the pay panel with the products on the not-purchased
        // background.
        if (pd != null && pd.getProductList() != null) {
            loginSl.setVisibility(View.GONE);
            mainView.setBackgroundResource(R.drawable.jscn_not_purchased_bg);
            paySl.setVisibility(View.VISIBLE);
            showProductList(pd.getProductList());
        } else if (!OperatorAppImpl.isThirdLogin) {
            //登录
            mainView.setBackgroundResource(R.drawable.jscn_purchased_bg);
            Log.d(TAG, "onShow login");
            loginSl.setVisibility(View.VISIBLE);
            paySl.setVisibility(View.GONE);
            // The focus listener fires only on a focus change, so the explicit request below still
            // runs when the phone option already had focus; it also starts the login poll.
            loginPhone.requestFocus();
            getLoginQrCode(4);
        } else {
            // Logged in but no pending list: both panels are hidden and a message shows for 3000
            // ms; no poll is started.
            Log.d(TAG, "onShow no Product list");
            loginSl.setVisibility(View.GONE);
            paySl.setVisibility(View.GONE);
            mainView.setBackgroundResource(R.drawable.jscn_not_purchased_bg);
            Messager.show("无对应套餐列表", 3000);
        }

    }

    /**
     * Requests a login QR URL with the stored token and the network area (null when there is no
     * net info), then renders it at 460 dp on a white background. Types map 1 to "1", 4 to "4" and
     * anything else to "2", so 2 and 3 both send "2".
     */
    private void getLoginQrCode(int payType) {
        Log.d(TAG, "getLoginQrCode: payType = " + payType);
        LoginManager.getInstance().getLoginQR(OperatorAppImpl.mUserAuthInfo.getToken(),
                payType == 1 ? "1" : payType == 4 ? "4" : "2",
                OperatorAppImpl.mNetInfo != null ? OperatorAppImpl.mNetInfo.getArea() : null,
                new GetLoginQRCodeListener() {
                    @Override
                    public void onGetLoginQRCode(String url, String code, String desc) {
                        Log.d(TAG, "onGetLoginQRCode url=" + url + ", code = " + code + ", desc=" + desc);
                        try {
                            loginQrView.setBackgroundColor(Color.WHITE);
                            // An encoding failure is only logged and the previous QR image stays
                            // on screen.
                            loginQrView.setImageBitmap(new QRCodeEncoder(url, SysUtils.dp2px(460)).encodeAsBitmap());
                        } catch (WriterException e) {
                            Log.w(TAG, e);
                        }
                    }
                });
        // Posted right away rather than from the callback, so polling starts even if the QR
        // request never answers.
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, 2000);
    }

    /**
     * Installs a new ProductAdapter and gives the grid focus; a null or empty list leaves the grid
     * unchanged.
     */
    private void showProductList(ArrayList<JsProduct> productList) {
        Log.d(TAG, "showProductList: size = " + (productList != null ? productList.size() : -1));
        if (productList != null && productList.size() > 0) {
            payGrid.setAdapter(new ProductAdapter(productList));
            payGrid.requestFocus();
        }
    }

    @Override
    public void handleFragmentMessage(Message msg) {
        if (msg.what == MSG_CHECK_LOGIN) {
            Log.d(TAG, "checkLoginState " + OperatorAppImpl.isThirdLogin);
            if (!OperatorAppImpl.isThirdLogin) {
                OperatorAppImpl.checkLoginState();
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, 2000);
            } else if (pendingOrderInfo != null) {
                UserAuthInfo authInfo = OperatorAppImpl.mUserAuthInfo;
                UserInfo userInfo = OperatorAppImpl.mUserInfo;
                LinkedHashSet<String> orderIdSet = new LinkedHashSet<>();
                // The set holds one id, that of the most recently accepted order.
                orderIdSet.add(pendingOrderInfo.getOrderInfo().getOrderId());
                PayManager.getInstance().queryOrder(authInfo.getToken(),
                        userInfo.getUid(),
                        orderIdSet,
                        new QueryOrderListener() {
                            @Override
                            public void onPayResult(ArrayList<PayResultInfo> arrayList, String code, String desc) {
                                Log.d(TAG, "onPayResult code = " + code + ", desc=" + desc);
                                if (arrayList != null && arrayList.size() > 0) {

                                    // Only the first result is inspected; the return below skips
                                    // the repost, which ends the poll.
                                    PayResultInfo payResultInfo = arrayList.get(0);
                                    Log.d(TAG, "payResultInfo = " + payResultInfo);
                                    if ("0".equals(payResultInfo.getStatus())) {
                                        //支付成功
                                        getLiveActivity().getStationManager().startLivePlay();
                                        return;
                                    }
                                }

                                //支付未成功，继续轮询
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, 5000);
                            }
                        });
            }

        }
        super.handleFragmentMessage(msg);
    }

    /**
     * Remembers the product, creates an account order for it with the pay type, the user's phone
     * and the pending media id and name, and shows the order's QR code. Callers bump
     * requestVersion before calling. For example, focusing product A reads version 3, then
     * focusing a pay button reads 4, so A's late reply sees 4, not 3, and is dropped.
     */
    private void selectProduct(JsProduct jsProduct, final int payType) {
        if (jsProduct == null) {
            return;
        }

        selectedProduct = jsProduct;
        UserAuthInfo authInfo = OperatorAppImpl.mUserAuthInfo;
        UserInfo userInfo = OperatorAppImpl.mUserInfo;

        final int ver = requestVersion.get();
        Log.d(TAG, "selectProduct: getAccountOrder payType = " + payType);
        PayManager.getInstance().getAccountOrder(
                authInfo.getToken(), userInfo.getUid(),  payType,
                userInfo.getPhone(),jsProduct.getProductId(),
                OperatorAppImpl.sPendingMediaId,
                OperatorAppImpl.sPendingMediaName,
                new GetAccountOrderListener() {
                    @Override
                    public void onGetLoginQRCode(AccountOrderInfo accountOrderInfo, String code, String desc) {
                        Log.d(TAG, "selectProduct onGetLoginQRCode info=" + accountOrderInfo + ", code = " + code + ", desc=" + desc);
                        if (accountOrderInfo != null && requestVersion.get() == ver) {
                            // Becomes the order polled by handleFragmentMessage; each accepted
                            // reply replaces it.
                            pendingOrderInfo = accountOrderInfo;
                            AccountOrderInfo.OrderInfoBean bean = accountOrderInfo.getOrderInfo();
                            Log.d(TAG, "selectProduct order qr url = " + bean.getQrCode());

                            try {
                                payQrView.setImageBitmap(new QRCodeEncoder(bean.getQrCode(), SysUtils.dp2px(460)).encodeAsBitmap());
                                // Posted only after the QR renders, so an encoding failure
                                // schedules no order poll from this reply.
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, 5000);
                            } catch (WriterException e) {
                                Log.w(TAG, e);
                            }
                        }
                    }
                });
    }

    /**
     * Counter bumped before each selectProduct call; a reply is applied only if the counter has
     * not moved since its request was made.
     */
    AtomicInteger requestVersion = new AtomicInteger();

    /**
     * Fills payGrid cells with products and steers focus. Focusing a cell selects its product with
     * pay type 1, RIGHT moves to the first pay button, and DOWN from the last selected product
     * moves to payCode. The grid is vertical with looping turned off.
     */
    class ProductAdapter extends ArrayLoopWeightGridAdapter<JsProduct> implements View.OnFocusChangeListener, View.OnKeyListener {

        public ProductAdapter(List<JsProduct> objects) {
            super(4);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            // Publishes the list to the fragment so key handling can look up indices.
            jsProductList = objects;
            setItems(objects);
        }


        @Override
        public void bindData(View convertView, int position) {
            // Fills name, description and a price string with its unit characters drawn smaller at
            // 20 dp.
            JsProduct jsProduct = getItem(position);
            TextView itemName = convertView.findViewById(R.id.tv_pay_item_name);
            TextView itemDesc = convertView.findViewById(R.id.tv_pay_item_desc);
            TextView itemAmount = convertView.findViewById(R.id.tv_pay_item_amount);
            itemName.setText(jsProduct.productName);
            itemDesc.setText(jsProduct.productDesc);

            Log.d(TAG, "bindData productName = "  + jsProduct.productName + ", price = " + jsProduct.price + ", originalPrice = " + jsProduct.originalPrice);
            // Discounted case. For price 990 and original 1990, pos is "9.90元/" (6 chars) and xue
            // is "19.90元" (6 chars). The span 4..6 shrinks "元/", the strike covers 6..11
            // ("19.90"), and 11..12 shrinks the last "元".
            if (jsProduct.price != jsProduct.originalPrice) {
                String pos = df.format(jsProduct.price / 100f) + "元/";
                String xue = df.format(jsProduct.originalPrice / 100f) + "元";
                SpannableString ss = new SpannableString(pos + xue);
                AbsoluteSizeSpan span = new AbsoluteSizeSpan(SysUtils.dp2px(20));
                ss.setSpan(span, pos.length() - 2, pos.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // end1 stops one character before the end, so the strikethrough leaves out the
                // trailing unit character.
                int end1 = pos.length() + xue.length() - 1;
                int end2 = pos.length() + xue.length();
                ss.setSpan(new StrikethroughSpan(), pos.length(), end1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                span = new AbsoluteSizeSpan(SysUtils.dp2px(20));
                ss.setSpan(span, end1, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                itemAmount.setText(ss);
            } else {
                // Same price: 990 gives "9.90元" and only the last character is shrunk.
                String posStr = df.format(jsProduct.price / 100f) + "元";
                SpannableString ss = new SpannableString(posStr);
                AbsoluteSizeSpan span = new AbsoluteSizeSpan(SysUtils.dp2px(20));
                ss.setSpan(span, posStr.length() - 1, posStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                itemAmount.setText(ss);
            }
            // The tag lets onFocusChange recover the product from the focused cell.
            convertView.setTag(jsProduct);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View parentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_product_item, parent, false);
            TextView itemName = parentView.findViewById(R.id.tv_pay_item_name);
            TextView itemDesc = parentView.findViewById(R.id.tv_pay_item_desc);
            TextView itemAmount = parentView.findViewById(R.id.tv_pay_item_amount);

            setItemTextColor(itemName);
            setItemTextColor(itemDesc);
            setItemTextColor(itemAmount);
            // Each cell reports focus to the adapter, which triggers product selection.
            parentView.setOnFocusChangeListener(this);
            return parentView;
        }

        private void setItemTextColor(TextView tv) {
            tv.setTextColor(ResUtils.getColorList(JSCNLoginPayFragment.this.getResources().getColor(R.color.jscn_pay_item_txt_focus),
                    JSCNLoginPayFragment.this.getResources().getColor(R.color.jscn_pay_item_txt_focus),
                    JSCNLoginPayFragment.this.getResources().getColor(dradelor.sdk.support.ad.R.color.white))
            );
        }

        @Override
        public boolean onUnhandledDirection(int direction) {

            if (direction == View.FOCUS_RIGHT) {
                payWxRight.requestFocus();
                return true;
            }
            // Leaves downward to payCode only when the selected product is the last in the list.
            if (direction == View.FOCUS_DOWN
                    && jsProductList.indexOf(selectedProduct) == jsProductList.size() - 1) {
                payCode.requestFocus();
                return true;
            }

            // Up and down are consumed even when super does not handle them, so vertical moves
            // never leave the grid apart from the case above.
            return super.onUnhandledDirection(direction) || direction == View.FOCUS_DOWN || direction == View.FOCUS_UP;
        }

        @Override
        public int getYSpace() {
            return SysUtils.dp2px(5);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            JsProduct jsProduct = (JsProduct) v.getTag();
            if (hasFocus) {
                Log.d(TAG, "onFocusChange: price = " + jsProduct.price + " ,productPeriod = " + jsProduct.productPeriod + " ," +
                        "originalPrice = " + jsProduct.originalPrice);
                // Stored so that LEFT from the first pay button can return focus to this cell.
                selectIndex = payGrid.getOriginPositionFor(v);
                // For price 990 the text ends in "9.90元".
                payAmount.setText("扫码付款" + df.format(jsProduct.price / 100f) + "元");
                requestVersion.incrementAndGet();
                selectProduct(jsProduct, 1);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d(TAG, "onKey: keyCode = " + keyCode);

            return false;
        }
    }

    /**
     * Origin position in payGrid of the last focused product cell; 0 until a cell gains focus.
     */
    int selectIndex = 0;

    /**
     * Null until a product cell gains focus; the pay buttons reuse it with their own pay types.
     */
    JsProduct selectedProduct;
    /**
     * Last accepted order; once non-null, a logged-in poll queries this order instead of stopping.
     */
    AccountOrderInfo pendingOrderInfo;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: keyCode = " + keyCode);
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down do nothing while either pay button has focus.
                if (payWxRight.hasFocus() || payZfbRight.hasFocus()) {
                    return true;
                }
                changeFocus(keyCode);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // LEFT from the first pay button returns focus to the last focused product cell,
                // or to the grid when no attached child holds that position.
                if (paySl.getVisibility() == View.VISIBLE && payWxRight.hasFocus()) {
                    if (payGrid != null && jsProductList != null && jsProductList.size() > 0) {
                        // selectIdx is only logged; the focus target comes from selectIndex.
                        int selectIdx = jsProductList.indexOf(selectedProduct);
                        View view = payGrid.getChildByOriginPosition(selectIndex);
                        Log.d(TAG, "onKeyDown: index = " + selectIdx + " selectIndex= " + selectIndex + " selectIndex view = " + view);
                        if (view != null) {
                            view.requestFocus();
                        } else {
                            payGrid.requestFocus();
                        }
                        return true;
                    }

                }
                changeFocus(keyCode);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The keyCode test always holds inside this case, so RIGHT moves focus unless the
                // agreement link has focus, and it is always consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !payAgreement.hasFocus()) {
                    changeFocus(keyCode);
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
            // Enter and center are reported as handled and do nothing here.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onHide() {
        Log.d(TAG, "onHide: ");
        // Removes queued polls; a query already in flight can still post a new check when it
        // answers.
        mHandler.removeMessages(MSG_CHECK_LOGIN);
        super.onHide();
    }
}
