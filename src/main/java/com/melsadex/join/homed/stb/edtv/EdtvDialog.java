/*
 * Shows a full-screen translucent dialog whose WebView hosts either an interaction's template page
 * or a given URL with a notices payload. The page calls back through a JavaScript bridge that
 * exposes device and interaction properties, key forwarding, closing, program launch and function
 * evaluation. show() arms a 5 s load timeout and loads the URL. onPageFinished replaces that with
 * an idle timeout (configured value, else 60 s) that every key event restarts, and either timeout
 * dismisses the dialog. A load timeout or an error-like page title increments
 * interaction.display.showtimes before dismissing. dismiss() destroys the WebView and, while EDTV
 * is disabled, releases EdtvManager's reference to this dialog.
 */
package com.melsadex.join.homed.stb.edtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.JSONUtil;

import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.edtv.RespInteraction;
import com.melsadex.join.homed.lib.data.edtv.RespInteractionInfo;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EdtvDialog extends BaseDialog {
    static final String TAG = EdtvDialog.class.getSimpleName();

    WebView mWebView;
    WebViewClient webViewClient;
    String url;
    RespInteraction.Interaction interaction;
    RespInteractionInfo interactionInfo;
    int scene;
    long displayTime;
    /**
     * Values the page stored through setProp. getProp checks this map first, so a stored key
     * shadows a built-in Prop of the same name. EdtvPageDisplayFlag set to "1" stops the idle
     * timeout from closing the dialog.
     */
    public Map<String, String> propMap = new HashMap<>();
    /**
     * Name of a JS function the page registered. While it is set, BACK and MENU go to it instead
     * of native handling, and it is cleared on every page start.
     */
    String keyEventFunction = null;

    /**
     * Keys getProp resolves with Prop.valueOf, so the page must send these exact, case-sensitive
     * names. Names without a case in getProp, such as httpDnsIp, yield an empty string.
     */
    public enum Prop {
        token,
        deviceid,
        deviceno,
        display,
        interaction,
        interaction_info,
        devicetype,
        relationId,
        slaveAddr,
        edtvAddr,
        interactionId,
        httpDnsIp,
        tag_rule,
    }

    /**
     * Handles the timeout messages on the main thread. The load timeout falls through into the
     * idle branch, but the msg.what check applies EdtvPageDisplayFlag only to the idle timeout, so
     * a load timeout always dismisses.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handle message what = " + msg.what);
            switch (msg.what) {
                case MSG_PAGE_LOAD_TIMEOUT:
                    if (interaction != null && interaction.display != null) {
                        Log.d(TAG, "MSG_PAGE_LOAD_TIMEOUT resume showtimes");
                        // Adds one to showtimes because the page did not finish loading within
                        // PAGE_LOAD_TIMEOUT.
                        interaction.display.showtimes++;
                    }
                    //no break, dismiss dialog
                case MSG_PAGE_IDLE_TIMEOUT:
                    if (msg.what == MSG_PAGE_IDLE_TIMEOUT) {
                        String prop = propMap.get("EdtvPageDisplayFlag");
                        Log.d(TAG, "handle message prop = " + prop);
                        if (TextUtils.equals("1", prop))
                            break;
                    }
                    dismiss();
                    break;
            }
        }
    };

    /**
     * URL-based variant that delegates with scene 0, an empty Interaction and no interactionInfo.
     * It sets url only after the delegated constructor returns, and also passes the notices JSON
     * to the page as noticesParam.
     */
    public EdtvDialog(Context context, String _url, String notices)
    {
        this(context, 0, new RespInteraction.Interaction(), null, notices);
        dlgId("dlg_edtv");
        url = StbApp.sApp.mOpApp.hookApiUrl(_url);
        propMap.put("noticesParam", notices);
    }

    public EdtvDialog(Context context, int _scene, RespInteraction.Interaction _interaction, RespInteractionInfo _interactionInfo)
    {
        this(context, _scene, _interaction, _interactionInfo, null);
    }

    /**
     * Focus is decided in order: first the op hook (focusable when commonOp 124 returns null),
     * then content.isFocus from interactionInfo or, when that is absent, from the notices JSON.
     * "1" means focusable and any other value means not. A non-focusable window gets
     * FLAG_NOT_FOCUSABLE and so receives no key input.
     */
    public EdtvDialog(Context context, int _scene, RespInteraction.Interaction _interaction, RespInteractionInfo _interactionInfo, String noticesParam) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        if (HomedDataManager.isSystemUser())
            SysUtils.hookWebView();
        StbApp.fakeScreenSWDP(getContext(), 1280);

        scene = _scene;
        interaction = _interaction;
        interactionInfo = _interactionInfo;
        boolean isFocus = StbApp.sApp.mOpApp.commonOp(124, noticesParam) == null;
        if (interactionInfo != null) {
            // The page path is appended as is, so a base like .../x/ yields
            // .../x/template/index_stb.html.
            url = interactionInfo.template_url + "template/index_stb.html";
            url = StbApp.sApp.mOpApp.hookApiUrl(url);
            if (_interactionInfo.content instanceof Map) {
                Map<String, Object> contentMap = (Map<String, Object>) _interactionInfo.content;
                if (contentMap.containsKey("isFocus")) {
                    isFocus = "1".equals(contentMap.get("isFocus").toString());
                    Log.d(TAG, "interaction focusable = " + isFocus);
                }
            }
        } else if (noticesParam != null) {
            try {
                JSONObject root = new JSONObject(noticesParam);
                Object prop = SysUtils.readObjectValue(root, "content.isFocus");
                Log.d(TAG, "noticesParam content.isFocus = " + prop);
                if (prop != null)
                    isFocus = "1".equals(prop.toString());
            } catch (Exception ex) {
            }
        }
        StbApp.maybeSetWindowGlobal(getWindow());
        if (!isFocus) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        // Each key event first restarts the idle timeout, and then the op hook may consume it.
        // BACK and MENU go to the page's JS callback when one is registered. Otherwise BACK on
        // key-down goes back in history, or dismisses when there is no history. MENU without a
        // callback, and all other keys, get the normal WebView handling.
        mWebView = new WebView(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Key events can still arrive after destroyWebView has nulled the field.
                if (mWebView == null) {
                    return false;
                }
                Log.d(TAG, "dispatchKeyEvent: keyCode=" + event.getKeyCode() + ", action=" + event.getAction());
                uiHandler.removeMessages(MSG_PAGE_IDLE_TIMEOUT);
                uiHandler.sendEmptyMessageDelayed(MSG_PAGE_IDLE_TIMEOUT,
                        BusinessConfig.sEdtvPageIdleTimeout > 0 ? BusinessConfig.sEdtvPageIdleTimeout : PAGE_IDLE_TIMEOUT);
                if (StbApp.sApp.mOpApp.dialogDispatchKeyEvent(event)) {
                    Log.d(TAG, "dialogDispatchKeyEvent return true");
                    return true;
                }
                if (isDirectKey(event.getKeyCode())) {
                    if (dispatchKeyToJS(event))
                        return true;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                            return true;
                        } else {
                            dismiss();
                            return true;
                        }
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };
        initWebView();
        setContentView(mWebView);
        mWebView.setFocusable(true);
    }

    /**
     * Configures the WebView with JavaScript, DOM storage and no cache, and leaves it INVISIBLE.
     * onPageFinished reveals it after a delay, so nothing shows before the first load completes.
     */
    protected void initWebView() {
        StbApp.sApp.mOpApp.onWebViewInit(mWebView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        if (SharedImageFetcher.sDensityDelta > 1) {
            mWebView.setInitialScale(StbApp.dp2px(100));
        }
        mWebView.setWebViewClient(webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading url=" + url);
                if (url != null && url.startsWith("intent://")) {
                    openApk(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                Log.d(TAG, "onUnhandledKeyEvent event=" + event + ", focus=" + getCurrentFocus());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceiveError errorCode = " + errorCode + ", description=" + description + ", url=" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted url = " + url);
                //页面刷新后清理注册的js方法
                keyEventFunction = null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished url = " + url + ";sEdtvPageIdleTimeout = " + BusinessConfig.sEdtvPageIdleTimeout);
                // The page finished in time, so the load timeout is cancelled and the idle
                // countdown starts. A configured value of 0 or less falls back to 60000 ms.
                uiHandler.removeMessages(MSG_PAGE_LOAD_TIMEOUT);
                uiHandler.removeMessages(MSG_PAGE_IDLE_TIMEOUT);
                uiHandler.sendEmptyMessageDelayed(MSG_PAGE_IDLE_TIMEOUT,
                        BusinessConfig.sEdtvPageIdleTimeout > 0 ? BusinessConfig.sEdtvPageIdleTimeout : PAGE_IDLE_TIMEOUT);
                view.setBackgroundColor(Color.TRANSPARENT);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // Only the first finish while hidden reveals the view. The delay comes from the
                // edtv.dialog.visible_delay option (200 ms by default), and focus is requested
                // once the view is visible.
                if (view.getVisibility() != View.VISIBLE) {
                    String key = "edtv.dialog.visible_delay";
                    int visibleDelay = BusinessConfig.getExtIntOption(key, 200);
                    Log.i(TAG, key + " = " + visibleDelay);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                            view.requestLayout();
                            view.requestFocus();
                        }
                    }, visibleDelay);
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(TAG, "onReceivedTitle title = " + title);
                // A title containing 404, 500 or Error counts as a failed load: showtimes is
                // incremented and the dialog closes. The match is by substring, so any title
                // containing these strings triggers it.
                if (title != null && (title.contains("404") || title.contains("500") ||
                        title.contains("Error"))) {
                    if (interaction != null && interaction.display != null) {
                        interaction.display.showtimes++;
                    }
                    dismiss();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "[console]: " + consoleMessage.messageLevel()
                        + " [" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()
                        + "] " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.setBackgroundResource(android.R.color.transparent);
        // Exposes the bridge to page JS under the global name EDTVBridge.
        mWebView.addJavascriptInterface(new EDTVBridge(), "EDTVBridge");
    }

    /**
     * Failures to resolve or start the intent are logged and swallowed.
     */
    protected void openApk(String url)
    {
        Context ctx = getContext();
        try {
            IntentUtils.runIntentUri(ctx, Uri.parse(url));
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * For BACK key-down this builds a call like cb('{"code":4,"action":0}'), with the JSON inside
     * single quotes. It returns true whenever a callback is registered and the call is issued, so
     * the page then fully owns BACK and MENU.
     */
    boolean dispatchKeyToJS(KeyEvent event)
    {
        if (keyEventFunction != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", event.getKeyCode());
                jsonObject.put("action", event.getAction());
                String json = jsonObject.toString();
                Log.d(TAG, "dispatchKeyToJS json:" + json);
                String js = keyEventFunction + "('" + json + "')";
                // evaluateJavascript is available only from KitKat, so older versions fall back to
                // a javascript: URL.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    mWebView.loadUrl("javascript:" + js);
                } else {
                    mWebView.evaluateJavascript(js, null);
                }
                return true;
            } catch (Exception ex) {
                Log.w(TAG, "dispatchKeyToJS error", ex);
            }
        }
        return false;
    }

    boolean isDirectKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                return false;
        }
    }

    /**
     * Handler message codes and their delays in ms. The idle delay is used only when
     * BusinessConfig.sEdtvPageIdleTimeout is not positive.
     */
    static final int MSG_PAGE_LOAD_TIMEOUT = 1;
    static final int PAGE_LOAD_TIMEOUT = 5000;
    static final int MSG_PAGE_IDLE_TIMEOUT = 2;
    static final int PAGE_IDLE_TIMEOUT = 60000;

    /**
     * Clears pending timeouts from any earlier show, arms the 5 s load timeout, resumes the
     * WebView timers, empties its cache and loads url. Any exception is only printed, so the
     * caller sees no error.
     */
    @Override
    public void show() {
        try {
            uiHandler.removeCallbacksAndMessages(null);
            super.show();
            uiHandler.sendEmptyMessageDelayed(MSG_PAGE_LOAD_TIMEOUT, PAGE_LOAD_TIMEOUT);
            mWebView.resumeTimers();
            mWebView.onResume();
            mWebView.clearCache(true);
            Log.d(TAG, "show url = " + url);
            mWebView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels all timeouts, then destroys the WebView right away when on the main thread, or posts
     * the destruction to it otherwise, before closing the dialog. When EDTV is turned off and this
     * is EdtvManager's current dialog, both the dialog reference and the manager singleton are
     * cleared.
     */
    @Override
    public void dismiss() {
        Log.d(TAG, "dismiss " + interaction.title);
        uiHandler.removeCallbacksAndMessages(null);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroyWebView();
        } else {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    destroyWebView();
                }
            });
        }
        super.dismiss();
        Log.d(TAG, ("dismiss " + BusinessConfig.sEnableEdtv) + (EdtvManager.sMe == null ? ", sMe is null" : ", currentDialog = " + EdtvManager.sMe.currentDialog + ", this = " + this));
        if (!BusinessConfig.sEnableEdtv) {
            if (EdtvManager.sMe != null && EdtvManager.sMe.currentDialog == this) {
                Log.d(TAG, "sEnableEdtv false, clear edtv ref");
                EdtvManager.sMe.currentDialog = null;
                EdtvManager.sMe = null;
            }
        }
    }

    /**
     * Calling destroyWebView again here is harmless, because it nulls the field after the first
     * destroy.
     */
    @Override
    public void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow " + interaction.title);
        destroyWebView();
        super.onDetachedFromWindow();
    }

    public void destroyWebView() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * WebView calls these JavascriptInterface methods on a background thread, not the UI thread,
     * which is why openProgram posts its launch to the view.
     */
    class EDTVBridge {
        @JavascriptInterface
        public String getProp(String key) {
            try {
                Log.d(TAG, "JS getProp key=" + key);
                if (propMap.containsKey(key))
                    return propMap.get(key);
                // not an enum name, so it has to be handled before Prop.valueOf
                if ("display.showtimes".equals(key) && interaction != null && interaction.display != null) {
                    return interaction.display.showtimes + "";
                }
                Prop prop = Prop.valueOf(key.trim());
                switch (prop) {
                    case token:
                        return HomedDataManager.getToken();
                    case deviceid:
                        return HomedDataManager.getDeviceId();
                    case deviceno:
                        return HomedDataManager.getDeviceNo();
                    case display:
                        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                        // Returned as "width,height" in pixels, for example "1280,720".
                        return dm.widthPixels + "," + dm.heightPixels;
                    case interaction:
                        return HomedDataManager.gson.toJson(interaction);
                    case interactionId:
                        return "" + interaction.interaction_id;
                    case relationId:
                        if (interaction.relation_id > 0)
                            return interaction.relation_id + "";
                        break;
                    case edtvAddr:
                        return HomedConf.getEdtvHost();
                    case slaveAddr:
                        return HomedConf.HOST_SLAVE;
                    case interaction_info:
                        if (interactionInfo == null)
                            return "";
                        return HomedDataManager.gson.toJson(interactionInfo);
                    case devicetype:
                        return "Android STB smarttv2ProxyAp_jscn";
                    case tag_rule:
                        return StaticResources.sTagRule;
                }
            } catch (Exception ex) {
                Log.d(TAG, "JS error in getProp", ex);
            }
            return "";
        }

        @JavascriptInterface
        public void setProp(String key, String value) {
            Log.d(TAG, "setProp key=" + key + ", value=" + value);
            if ("display.showtimes".equals(key)) {
                if (interaction != null && interaction.display != null) {
                    Log.d(TAG, "set interaction.display.showtimes from " + interaction.display.showtimes + " to " + value);
                    interaction.display.showtimes = Integer.parseInt(value);
                }
            } else {
                propMap.put(key, value);
            }
        }

        @JavascriptInterface
        public String getSysProp(String key) {
            Object extVal = BusinessConfig.getExtFuncVal("EDTV_" + key);
            if (extVal != null)
                return extVal.toString();
            String prop = SystemProperties.get(key);
            Log.d(TAG, "getSysProp key=" + key + ", value=" + prop);
            return prop;
        }

        @JavascriptInterface
        public void setKeyEventCallback(final String callbackFunction) {
            Log.d(TAG, "setKeyEventCallback: " + callbackFunction);
            keyEventFunction = callbackFunction;
        }

        @JavascriptInterface
        public void close() {
            Log.d(TAG, "JS close");
            EdtvDialog.this.dismiss();
        }

        @JavascriptInterface
        public void openProgram(String json) {
            Log.d(TAG, "openProgram json=" + json);
            try {
                Program program = HomedDataManager.gson.fromJson(json, Program.class);
                Context context = mWebView.getContext();
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        HomedDataManager.launch(context, program);
                    }
                });
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
        }

        @JavascriptInterface
        public String evalFunc(String funcUri) {
            try {
                Log.d(TAG, "evalFunc url = " + funcUri);
                Uri uri = Uri.parse(funcUri);
                Object ret = LocalIntentUtils.evalFuncWithException(getContext(), uri, mWebView, LocalIntentUtils.getExtTargets(EdtvDialog.this), null);
                if (ret != null) {
                    String retString;
                    if (JSONUtil.isPrimitive(ret.getClass()))
                        retString = String.valueOf(ret);
                    else
                        retString = HomedDataManager.gson.toJson(ret);
                    Log.d(TAG, "evalFunc ret = " + retString);
                    return retString;
                }
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
            return null;
        }
    }
}
