/*
 * Runs one tree-style option picking session at a time through the shared singleton. An input call
 * records the context, title, listener and option source in instance fields, then gets the root
 * options either from a preset list or from an InputSource, and starts an activity that hosts
 * TreeInputFragment. notifyResult ends a session by clearing every session field and then passing
 * the outcome to the listener. usbBrowse uses the same flow with a file-based source and opens the
 * picked file by its type. getCellInputOptions builds a digit-by-digit option list for entering a
 * phone number.
 */
package com.melsadex.join.homed.stb.input;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.Log;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.cloud.model.treeinput.EnumOption;
import com.melsadex.cloud.model.treeinput.NumberOption;
import com.melsadex.cloud.model.treeinput.Option;
import com.melsadex.cloud.model.treeinput.RespOptionList;
import com.melsadex.google.gson.GsonBuilder;
import com.melsadex.google.gson.reflect.TypeToken;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.PermissionManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.misc.DocUploadFragment;
import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.melsadex.join.homed.stb.stub.StubActivityX;
import com.melsadex.join.homed.stb.util.EnvUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.RuntimeTypeAdapterFactory;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TreeInputManager {
    final static String TAG = TreeInputManager.class.getSimpleName();

    /**
     * Single shared instance. The constructor is private, so every session field below belongs to
     * this one object.
     */
    public static TreeInputManager sMe = new TreeInputManager();
    /**
     * Lowercase extensions that getFileType treats as documents when the MIME type gives no
     * answer.
     */
    List<String> docExt = Arrays.asList("doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf", "md");
    public ServiceHelper sHelper;
    /**
     * Base URL for the cloud source, which appends "/get_options" or "/get_child_options" to it.
     * While it is null, input logs a warning and returns without starting anything.
     */
    public static String apiHost = "http://192.168.30.80/input";
    /**
     * Root options of the running session. It is null between sessions and is set just before the
     * option activity starts.
     */
    public ResultData currentOptions;
    /**
     * Id of the running session, or null when idle. input compares it with the requested id to
     * reject a repeat start for the same id.
     */
    public String contextId;
    public String titleHmtl;
    public Context ctx;
    public InputSource inputSource;
    public InputResultListener listener;

    /**
     * Holds either the option list on success or an error message on failure. Callers tell the two
     * apart by checking whether list is null.
     */
    public static class ResultData {
        public List<Option> list;
        public String msg;

        public ResultData(List<Option> list) {
            this.list = list;
        }

        public ResultData(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Default InputSource that loads options over HTTP through a ServiceHelper. Its options map
     * holds extra settings, such as UI_TYPE, that getOption returns.
     */
    public static class CloudInputSource implements InputSource {
        private com.melsadex.join.protocol.a7.ServiceHelper sHelper;
        private Map<String, String> options;
        private Context ctx;

        public CloudInputSource(com.melsadex.join.protocol.a7.ServiceHelper sHelper, Context ctx) {
            this.sHelper = sHelper;
            // Switches the passed-in helper to JSON, and the setting stays on that helper after
            // this object.
            sHelper.setSerializerType(com.melsadex.join.protocol.a7.ServiceHelper.SerializerType.JSON);
            this.ctx = ctx;
        }

        /**
         * Replaces the whole map. Passing null makes getOption return null for every key.
         */
        public CloudInputSource setOptions(Map<String, String> options) {
            this.options = options;
            return this;
        }

        /**
         * Merges into the existing map, creating it when needed. Keys already present are
         * overwritten, and a null argument changes nothing.
         */
        public CloudInputSource addOptions(Map<String, String> options) {
            if (options != null) {
                if (this.options == null) {
                    this.options = new HashMap<>();
                }
                this.options.putAll(options);
            }
            return this;
        }

        public CloudInputSource addOption(String key, String val) {
            if (options == null) {
                options = new HashMap<>();
            }
            options.put(key, val);
            return this;
        }

        @Override
        public void getRootOptions(String contextId, CallbackT<ResultData> callback) {
            Log.d(TAG, "get options context_id = " + contextId);
            // The root URL is set on the helper right before each request, because the same helper
            // also serves child requests with a different path.
            sHelper.setRootUrl(apiHost + "/get_options");
            RequestParams params = new RequestParams();
            params.put("context_id", contextId);

            // The success flag is ignored. The outcome depends only on whether a response object
            // with a non-null option_list arrived.
            sHelper.callServiceAsync(ctx, params, RespOptionList.class,
                    (success, obj) -> {
                        if (callback == null) {
                            return;
                        }
                        if (obj != null && obj.option_list != null) {
                            callback.onCallback(0, new ResultData(obj.option_list));
                        } else {
                            // Failure reports code -1. The message names the context and shows the
                            // server's msg, or a fixed access-failure text when there was no
                            // response object at all.
                            callback.onCallback(-1, new ResultData(String.format("获取选项 %s 失败: %s", contextId, obj == null ? "访问异常" : obj.msg)));
                        }
                    });
        }

        @Override
        public void getChildOptions(String contextId, EnumOption enumOption, CallbackT<ResultData> callback) {
            // Sends both the parent option id and the context id, so the server can resolve the
            // children within that context.
            sHelper.setRootUrl(apiHost + "/get_child_options");
            RequestParams params = new RequestParams();
            params.put("option_id", enumOption.id);
            params.put("context_id", contextId);
            Log.d(TAG, "getChildOptions option id = " + enumOption.id + ", contextId = " + sMe.contextId);
            sHelper.callServiceAsync(ctx, params, RespOptionList.class,
                    (success, obj) -> {
                        if (callback == null) {
                            return;
                        }
                        if (obj != null && obj.option_list != null) {
                            callback.onCallback(0, new ResultData(obj.option_list));
                        } else {
                            callback.onCallback(-1, new ResultData(String.format("获取选项 %s 失败: %s", contextId, obj == null ? "访问异常" : obj.msg)));
                        }
                    });
        }

        @Override
        public String getOption(String opt) {
            // Returns null when no options were ever set.
            return options != null ? options.get(opt) : null;
        }

        @Override
        public void release() {

        }
    }

    /**
     * Supplies option trees to a session. Besides getOption, callers rely on the root and child
     * loaders reporting through CallbackT with code 0 or -1.
     */
    public interface InputSource {

        /**
         * 获取自定义选项
         *
         * @param opt：选项名
         * @return 选项值
         */
        String getOption(String opt);

        /**
         * 通过 <kbd>context_id</kbd>获取根选项列表
         *
         * @param contextId: 上下文ID，通过上下文ID获取根选项
         * @param callback: 回调，获取完成后通知结果
         */
        void getRootOptions(String contextId, CallbackT<ResultData> callback);

        /**
         * 通过 <kbd>parentId</kbd>获取当前选项列表
         *
         * @param parentId: 当前的选中项
         * @param callback: 回调
         */
        void getChildOptions(String contextId, EnumOption parentId, CallbackT<ResultData> callback);

        /**
         * 释放资源
         */
        void release();

        //定义UI的扩展类型
        String UI_TYPE = "ui_type";
    }

    /**
     * Known context ids that callers can pass to input.
     */
    public interface ContextIDs {
        String ADDRESS = "10000";
        String OPERATOR = "10003";
        String EDU_CLASS = "edu_classroom";
    }

    public interface InputResultListener {
        /**
         * 结果返回，用来结束本次INPUT会话
         */
        void onInputResult(int stat, String resourceName, List<Option> optionList);
    }

    /**
     * Adapts the plain listener so the result also arrives with the app's current activity at the
     * moment of the result, which may be null.
     */
    public static abstract class ExtInputResultListener implements InputResultListener {

        @Override
        public void onInputResult(int stat, String resourceName, List<Option> optionList) {
            onExtInputResult(StbApp.sApp.getCurrentActivity(), stat, resourceName, optionList);
        }

        public abstract void onExtInputResult(Activity activity, int stat, String resourceName, List<Option> optionList);
    }

    /**
     * The helper's Gson picks the Option subclass from the JSON "type" field: "1" gives EnumOption
     * and "2" gives NumberOption. input uses the same Gson to parse its selectList JSON.
     */
    private TreeInputManager() {
        sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.gson = new GsonBuilder()
                .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(Option.class, "type", true)
                        .registerSubtype(EnumOption.class, "1")
                        .registerSubtype(NumberOption.class, "2"))
                .create();
    }

    /**
     * The listener is copied before clearContext nulls the field. It runs after the session is
     * cleared, so it can start a new input; the lock is reentrant, so nesting is allowed.
     */
    public synchronized void notifyResult(int stat, String resourceName, List<Option> optionList) {
        Log.d(TAG, "notifyResult contextId = " + contextId + " state = " + stat + ", data = " + resourceName + ", options = " + optionList);
        InputResultListener l = listener;
        clearContext();
        if (l != null) {
            l.onInputResult(stat, resourceName, optionList);
        }
    }

    /**
     * Resets every session field, after which any context id can start again.
     */
    public synchronized void clearContext() {
        contextId = null;
        currentOptions = null;
        inputSource = null;
        ctx = null;
        titleHmtl = null;
        listener = null;
    }

    /**
     * Only clears the helper's callback handler. The session fields stay set until clearContext or
     * notifyResult runs.
     */
    public void cancelInput() {
        sHelper.clearCallbackHandler();
    }

    /**
     * No preset list is passed, so the options are loaded from the cloud source.
     */
    public void input(String strContextId, String title, String onOkAction, String onCancelAction) {
        input(strContextId, title, onOkAction, onCancelAction, null);
    }

    // usb_browse
    public void usbBrowse(String title) {
        // When storage permission is missing, this only requests it and returns. The caller must
        // invoke usbBrowse again once permission is granted.
        String check = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (PermissionManager.sMe.checkPermission(check) != PackageManager.PERMISSION_GRANTED) {
            PermissionManager.sMe.requestPermission(0, check);
            Log.i(TAG, "usbBrowse request storage permission");
            return;
        }
        String path = EnvUtils.getUSBPath(StbApp.sApp);
        if (TextUtils.isEmpty(path)) {
            Messager.show("未检测到U盘", 3000);
            Log.i(TAG, "usbBrowse no usb path detected");
            return;
        }
        Log.i(TAG, "usbBrowser path = " + path);
        // Uses the fixed id "usb_browse", so a second browse started while one is open is ignored
        // by the duplicate check in input.
        inputSrc(StbApp.sApp, "usb_browse", title, new FileInputSource(path), (state, data, options) -> {
            if (state == 0) {
                //返回输入的结果
                if (options != null && !options.isEmpty()) {
                    // The last option in the returned path holds the choice. An EnumOption is
                    // unwrapped to its current child, whose id is used as the file path.
                    Option opt = options.get(options.size() - 1);
                    if (opt instanceof EnumOption) {
                        opt = ((EnumOption) opt).getCurrentOption();
                    }
                    Log.d(TAG, "last = : " + opt);
                    Uri uri = Uri.fromFile(new File(opt.id));
                    String url = uri.toString();
                    String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    int type = getFileType(mime, ext);
                    Log.d(TAG, "usbBrowse fileType = " + type + ", ext = " + ext + ", mime = " + mime + ", file = " + opt.name);
                    if (type == -1) {
                        Messager.show("不支持的文件类型 " + opt.id, 3000);
                        return;
                    }
                    // Documents and images both open DocUploadFragment in StubActivityX, while
                    // videos go to the hosted direct_play entry with the system player. NEW_TASK
                    // is needed because these start from the application context.
                    if (type == 1 || type == 2) {
                        Intent intent = new Intent(StbApp.sApp, StubActivityX.class);
                        intent.putExtra("fragment", DocUploadFragment.class.getName());
                        intent.putExtra("path", opt.id);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StbApp.sApp.startActivity(intent);
                    } else if (type == 3) {
                        Intent it = EntryRouter.getHostedEntry("direct_play");
                        it.putExtra("useSysPlayer", true);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.putExtra("url", url);
                        StbApp.sApp.startActivity(it);
                    }
                }
            }
        });
    }

    //  -1 不支持类型  1  文档  2   图片  3   视频
    private int getFileType(String mime, String ext) {
        // MIME checks run in order: image, then video, then document substrings. For example
        // "application/pdf" contains "pdf" and gives 1, and "text/plain" starts with "text/" and
        // also gives 1.
        if (mime != null) {
            if (mime.startsWith("image/")) {
                return 2;
            } else if (mime.startsWith("video/")) {
                return 3;
            } else if (mime.contains("word") || mime.contains("excel") || mime.contains("pdf")
                    || mime.contains("officedocument") || mime.startsWith("text/")) {
                return 1;
            }
        }
        //若mime没有获取到
        if (!TextUtils.isEmpty(ext) && docExt.contains(ext.toLowerCase(Locale.ROOT))) {
            return 1;
        }
        return -1;
    }

    /**
     * selectList is a JSON array of options decoded into their subclasses. When it is null or
     * empty, the options are fetched from the cloud source instead.
     */
    public void input(String contextId, String title, String onOkAction, String onCancelAction, String selectList) {
        List<Option> options = null;
        if (!TextUtils.isEmpty(selectList)) {
            options = sHelper.gson.fromJson(selectList, TypeToken.getParameterized(List.class, Option.class).getType());
        }

        input(StbApp.sApp, contextId, title, options, (state, data, optionList) -> {
            Log.d(TAG, "input contextId = " + contextId + ", state =" + state + ", data = " + data);
            // State 0 picks the ok action and any other state picks the cancel action. An empty
            // action means nothing runs.
            String action = state == 0 ? onOkAction : onCancelAction;
            Log.d(TAG, "input intent = " + action);

            if (!TextUtils.isEmpty(action)) {
                // The evaluated value is the last option of the path, or the resourceName string
                // when the path is null or empty. The full path is also passed as "InputList".
                Map<String, Object> extTargets = LocalIntentUtils.getExtTargets(data);
                extTargets.put("InputList", optionList);
                Object value = data;
                if (optionList != null && !optionList.isEmpty()) {
                    value = optionList.get(optionList.size() - 1);
                }
                try {
                    // The action is parsed as a URI and evaluated synchronously. Any exception is
                    // logged and not rethrown to the caller.
                    LocalIntentUtils.syncEvalFuncWithException(StbApp.sApp, Uri.parse(action), value, extTargets);
                } catch (Exception e) {
                    Log.w(TAG, "error to run " + action, e);
                }
            }
        });
    }

    public void input(Context ctx, String contextId, InputResultListener listener) {
        // The title comes from the config key "tree_title_" plus the context id.
        input(ctx, contextId, StringConfig.getExtString("tree_title_" + contextId), null, listener);
    }

    public void input(Context ctx, String contextId, String title, InputResultListener listener) {
        input(ctx, contextId, title, null, listener);
    }

    public void input(Context ctx, String contextId, List<Option> optionList, InputResultListener listener) {
        input(ctx, contextId, StringConfig.getExtString("tree_title_" + contextId), optionList, listener);
    }

    public void input(Context ctx, String contextId, String title, List<Option> optionList, InputResultListener listener) {
        input(ctx, contextId, title, optionList, null, listener);
    }

    /**
     * Passes null for the preset list so that the given source is always queried.
     */
    public void inputSrc(Context ctx, String contextId, String title, InputSource inputSource, InputResultListener listener) {
        input(ctx, contextId, title, null, inputSource, listener);
    }

    /**
     * The overload every other input path ends in. It sets the session state first so that failure
     * paths can reach this listener, then loads the options, then starts the UI.
     */
    public synchronized void input(Context ctx, String contextId, String title, List<Option> optionList, InputSource inputSource, InputResultListener listener) {
        // TextUtils.equals treats two nulls as equal, so a null id while idle returns here. A
        // different id while a session is active overwrites that session instead of being
        // rejected.
        if (TextUtils.equals(this.contextId, contextId)) {
            Log.w(TAG, "duplicate input context " + contextId);
            return;
        }
        if (apiHost == null) {
            Log.w(TAG, "apiHost not set");
            return;
        }
        this.ctx = ctx;
        this.titleHmtl = title;
        this.contextId = contextId;
        this.listener = listener;

        // simple -- 如果已经有了option列表, 直接用.
        if (optionList != null) {
            // A preset list needs no source or network call. The list becomes currentOptions
            // directly.
            this.inputSource = null;
            Log.d(TAG, "use existing options for " + contextId);
            this.currentOptions = new ResultData(optionList);
            // Starts from the current activity. When there is none, the session ends at once
            // through notifyResult with state -1.
            Intent it = new Intent(ctx, StubActivityA.class);
            it.putExtra("fragment", TreeInputFragment.class.getName());
            Activity cur = StbApp.sApp.getCurrentActivity();
            if (cur != null) {
                cur.startActivity(it);
            } else {
                Log.d(TAG, "input current activity is null, notify and clearContext");
                this.notifyResult(-1, "current activity is null", null);
            }
            return;
        }

        // Clears pending callbacks on the shared helper before a new root request is issued.
        sHelper.clearCallbackHandler();
        if (inputSource == null) {
            // 使用默认的cloud方式获取Option原始选项
            inputSource = new CloudInputSource(sHelper, ctx);
        }

        this.inputSource = inputSource;
        // Only the cloud source gets extra options. An id containing '@' sets the UI type to
        // "host", and any theme title-line options are merged in. A caller-supplied
        // CloudInputSource keeps options from earlier calls.
        if (this.inputSource instanceof CloudInputSource) {
            if (contextId != null && contextId.contains("@")) {
                ((CloudInputSource) this.inputSource).addOption(InputSource.UI_TYPE, "host");
            }

            ThemeManager.TitleLine tl = getTitleLine(contextId);
            if (tl != null && tl.options != null) {
                ((CloudInputSource) this.inputSource).addOptions(tl.options);
            }
        }
        // Read after the merge above, so it reflects both the '@' rule and the theme options.
        String uiType = this.inputSource.getOption(InputSource.UI_TYPE); // 自定义UI类型
        Log.d(TAG, "get options context_id = " + contextId + ", uiType = " + uiType);
        // On success the data is stored and the UI is started. The "host" UI type goes through the
        // hosted entry "input_" plus the id with a "_class_" extra; otherwise StubActivityA is
        // used with a "fragment" extra.
        this.inputSource.getRootOptions(contextId, (type, data) -> {
            Log.d(TAG, "callback input contextId = " + contextId + ", type =" + type + ", data = " + data);
            // 是否需要取消and异常?
            if (data.list != null) {
                this.currentOptions = data;
                Intent intent = "host".equals(uiType) ?
                        EntryRouter.getHostedEntry("input_" + contextId)
                        : new Intent(ctx, StubActivityA.class);
                intent.putExtra("host".equals(uiType) ? "_class_" : "fragment", TreeInputFragment.class.getName());
                Activity current = StbApp.sApp.getCurrentActivity();
                if (current != null) {
                    current.startActivity(intent);
                } else {
                    Log.d(TAG, "input current activity is null, clearContext");
                    // Unlike the preset-list path, this clears the session without calling the
                    // listener.
                    this.clearContext();
                }
            } else {
                // A failed load ends the session with state -1 and a message built from the
                // source's msg.
                this.notifyResult(-1, String.format("获取选项 %s 失败: %s", contextId, data.msg), null);
            }
            return 0;
        });
    }

    /**
     * contextID must be non-null. The fallback key is trimmed at '@' or cut to 10 characters:
     * "edu_classroom@x" gives "input_edu_classroom", and "abcdefghijkl" gives "input_abcdefghij".
     * The full key, the fallback key and host "input" are passed to ThemeManager.
     */
    public static ThemeManager.TitleLine getTitleLine(String contextID) {
        String scheme = "input_" + contextID, host = "input";
        int pos = contextID.indexOf('@');
        if (pos != -1) {
            scheme = "input_" + contextID.substring(0, pos);
        } else if (contextID.length() > 10) { // 过长的contextID只取前10位
            scheme = "input_" + contextID.substring(0, 10);
        }
        Log.d(TAG, "prefix = " + scheme);
        return ThemeManager.getTitleLine("input_" + contextID, scheme, host);
    }

    public static void testInputPhone() {
        // Uses a preset list, so no request is made. On state 0 it shows the returned resource
        // name.
        sMe.input(StbApp.sApp, "phone", getCellInputOptions(null), (state, data, options) -> {
            if (state == 0) {
                //返回输入的结果
                Messager.show(data, 3000);
            }
        });
    }

    public static void testInputContext(String contextId, String title) {
        // Goes through the cloud path with an explicit title and shows the resource name on
        // success.
        sMe.input(StbApp.sApp, contextId, title, (state, data, options) -> {
            if (state == 0) {
                //返回输入的结果
                Messager.show(data, 3000);
            }
        });
    }

    /**
     * Builds eleven digits as ten options: the first covers 13–19 for the leading two digits,
     * followed by nine options for 0–9. For example, cur "1381" presets 13, 8 and 1 and leaves the
     * rest unset. Non-digit characters make parseInt throw.
     */
    public static List<Option> getCellInputOptions(String cur) {
        List<Option> optionList = new ArrayList<>();
        NumberOption no = new NumberOption().range(13, 19);
        if (cur != null && cur.length() >= 2) {
            no.current(Integer.parseInt(cur.substring(0, 2)));
        }
        optionList.add(no);
        for (int i = 0; i < 9; i++) {
            NumberOption otherNo = new NumberOption().range(0, 9);
            // The length check guarantees that the character at index i+2 exists before it is
            // parsed.
            if (cur != null && cur.length() > (i + 2)) {
                otherNo.current(Integer.parseInt(cur.substring(i + 2, i + 2 + 1)));
            }
            optionList.add(otherNo);
        }
        return optionList;
    }
}
