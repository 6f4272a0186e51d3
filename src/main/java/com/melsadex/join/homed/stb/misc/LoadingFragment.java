/*
 * Displays the startup loading screen and finishes its activity once the timeout, program type and
 * operator task signals allow. Static methods write the screen's settings (background, text, click
 * intent, timeout, minimum time, splash intent) into system shared preferences from the current
 * theme, and onCreateView reads them back to build the view. onResume starts, once per fragment
 * lifetime, a delayed operator loading task, a timeout message and a splash intent. exit can be
 * reached from the timeout, from a ProgramType event held back to the minimum time, or from the
 * loading task callback. loginTaskState records that an exit was requested, and while
 * loadingTaskState is 0, exit waits for the task callback to call it again.
 */
package com.melsadex.join.homed.stb.misc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.IntentUtils;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.InputStream;

public class LoadingFragment extends BaseFragment {
    static final String TAG = LoadingFragment.class.getSimpleName();
    /**
     * Keys into the system shared preferences; APP_LOADING holds the on/off flag, and
     * APP_LOADING_KEY holds the theme image key passed to getImgFile.
     */
    public static final String APP_LOADING = "app.loading";
    public static final String APP_LOADING_KEY = "app.loading.key";
    public static final String APP_LOADING_BG = "app.loading.bg";
    public static final String APP_LOADING_TIMEOUT = "app.loading.timeout";
    public static final String APP_LOADING_MIN = "app.loading.min";
    public static final String APP_LOADING_INTENT = "app.loading.intent";
    public static final String APP_LOADING_TEXT = "app.loading.text";
    public static final String APP_LOADING_CLICK = "app.loading.click";

    /**
     * Set when the fragment object is constructed; onProgramType measures the minimum display time
     * from this moment.
     */
    long startTime = SystemClock.elapsedRealtime();

    /**
     * Every message, whatever its what value, either reschedules itself two seconds later while
     * initStatus is 0 or calls exit; the timeout posted in onResume enters here.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (StbApp.sApp.initStatus == 0) { // wait app init finish
                sendEmptyMessageDelayed(0, 2000);
            } else {
                exit();
            }
        }
    };
    /**
     * It is 0 before the first onResume and after onDestroy, and 1 once bus registration and the
     * delayed tasks are set up.
     */
    int state = 0;
    /**
     * It is -1 until the operator task starts, then takes the value returned by the start call or
     * passed to the callback; 0 makes exit wait.
     */
    volatile int loadingTaskState = -1;
    /**
     * Set to 1 by exit, so a later task callback knows an exit was requested and repeats it.
     */
    volatile int loginTaskState = -1;

    /**
     * 使用 当前启用的 loading shared 更新 splash config
     */
    public static void updateLoadingConfig() {
        // An app or system property may choose the theme image key; an empty value falls back to
        // APP_LOADING.
        String loadingKey = SysUtils.getAppOrSysProp(APP_LOADING_KEY);
        Log.d(TAG, "updateLoadingConfig loadingKey = " + loadingKey);
        updateLoadingConfig(TextUtils.isEmpty(loadingKey) ? APP_LOADING : loadingKey);
    }

    public static void updateLoadingConfig(String appLoadingKey) {
        Log.d(TAG, "updateLoadingConfig appLoadingKey = " + appLoadingKey);
        // The key is saved even when the theme has no matching image.
        SysUtils.setSysSpProp(APP_LOADING_KEY, appLoadingKey);
        SharedPreferences preferences = SysUtils.getSysSp(StbApp.sApp);
        ThemeManager.ImageItem item = ThemeManager.mainTheme.getImgFile(appLoadingKey);
        // With a themed image, its cache file path and all loading settings are stored, with
        // timeout defaulting to 5000 ms and the minimum to 3000 ms. Without one, only APP_LOADING
        // is set to false and the other stored values are left untouched.
        if (item != null) {
            File file = ThemeManager.fileCacheManager.getCacheFile(item.url);
            preferences.edit().putString(APP_LOADING_BG, file.getAbsolutePath())
                    .putBoolean(APP_LOADING, true)
                    .putString(APP_LOADING_TEXT, StringConfig.sAppLoading)
                    .putString(APP_LOADING_CLICK, BusinessConfig.getExtOption("loading.click"))
                    .putInt(APP_LOADING_TIMEOUT, BusinessConfig.getExtNumOption("loading.timeout", 5000).intValue())
                    .putInt(APP_LOADING_MIN, BusinessConfig.getExtNumOption("loading.min", 3000).intValue())
                    .putString(APP_LOADING_INTENT, EntryRouter.getThemeIntentStr("splash"))
                    .apply();
        } else {
            preferences.edit().putBoolean(APP_LOADING, false).apply();
        }
    }

    /**
     * 如果当前未设置主题，则设置一个默认loading bg
     *
     * @return true 设置了
     */
    public static boolean maybeSetDefaultLoadingBg(String url, int timeout) {
        SharedPreferences preferences = SysUtils.getSysSp(StbApp.sApp);
        // Writes only when APP_LOADING has never been set, so any value from updateLoadingConfig,
        // true or false, takes precedence over this default.
        if (!preferences.contains(APP_LOADING)) {
            preferences.edit().putString(APP_LOADING_BG, url)
                    .putBoolean(APP_LOADING, true)
                    .putInt(APP_LOADING_TIMEOUT, timeout)
                    .apply();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        SharedPreferences preferences = SysUtils.getSysSp(ctx);
        // create loading view
        FrameLayout root = new FrameLayout(inflater.getContext());
        String path = preferences.getString(APP_LOADING_BG, null);
        Log.d(TAG, "path = " + path);
        if (!TextUtils.isEmpty(path) && path.startsWith("asset://")) { // from asset
            AssetManager am = ctx.getAssets();
            InputStream is = null;
            try {
                is = am.open(path.replaceFirst("^asset:///?", ""));
                root.setBackground(new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeStream(is)));
            } catch (Exception e) {
                // A missing or unreadable asset leaves the frame without a background, but the
                // text is still added below.
                Log.w(TAG, "failed to load asset image from " + path, e);
            } finally {
                IOUtils.closeSilently(is);
            }
        } else if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            root.setBackground(new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeFile(path)));
        } else {
            // Without a usable path, the screen falls back to a two-color diagonal gradient with
            // the app icon centered and a 100 dp bottom margin.
            Log.d(TAG, "load app icon, invalid path " + path);
            GradientDrawable gd = new GradientDrawable();  //创建drawable
            gd.setOrientation(GradientDrawable.Orientation.TL_BR);
            gd.setColors(new int[]{0xff4f66a2, 0xff1b3451});
            root.setBackgroundDrawable(gd);
            PackageManager pm = ctx.getPackageManager();
            ImageView icon = new ImageView(ctx);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // If the package lookup fails, the icon view simply stays empty.
            try {
                icon.setImageDrawable(pm.getApplicationIcon(ctx.getPackageName()));
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SysUtils.dp2px(120), SysUtils.dp2px(120));
            lp.gravity = Gravity.CENTER;
            lp.bottomMargin = SysUtils.dp2px(100);
            root.addView(icon, lp);
        }
        TextView textView = new TextView(ctx);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = SysUtils.dp2px(152);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        // The text falls back to StringConfig.sAppLoading when no value was saved.
        String text = preferences.getString(APP_LOADING_TEXT, StringConfig.sAppLoading);
        textView.setText(text);
        root.addView(textView, lp);
        return root;
    }

    public void exit() {
        Log.d(TAG, "exit loadingTaskState = " + loadingTaskState + ", loginTaskState = " +
                loginTaskState);
        // Recorded before the check below, so a task that is still running sees the request and
        // calls exit again from its callback.
        loginTaskState = 1; // exit loading
        // 0 means the operator task is still working; -1 or any other value lets the activity
        // close.
        if (loadingTaskState == 0) return; // wait custom loading task add finish
        Activity activity = getActivity();
        // Guards against a detached fragment or an activity already finishing, since exit can run
        // from several paths.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and plain Escape are swallowed so the user cannot leave the loading screen.
        if (keyCode == KeyEvent.KEYCODE_BACK || (keyCode == KeyEvent.KEYCODE_ESCAPE &&
                !event.isAltPressed() && !event.isMetaPressed())) { // ignore
            return true;
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            Log.d(TAG, "block number keys " + keyCode);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Center or Enter runs the saved click URI if there is one; on failure, the key falls
            // through to the base class.
            String click = SysUtils.getSysSpProp(APP_LOADING_CLICK);
            if (!TextUtils.isEmpty(click)) {
                try {
                    LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(click), getActivity());
                    return true; // block event due intent handled
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume state = " + state);
        super.onResume();
        // Setup runs once per fragment lifetime, and state is reset only in onDestroy.
        if (state != 0) return;
        state = 1;
        OttoUtils.registerOnUiThread(this);
        // One second after the first resume, the app is told loading is ready and the operator
        // task starts; its start value and each callback value update loadingTaskState.
        handler.postDelayed(() -> {
            StbApp.sApp.notifyLoadingReady();
            StbApp.sApp.mOpApp.onLoadingReady();
            loadingTaskState = StbApp.sApp.mOpApp.startLoadingTask((type, data) -> {
                loadingTaskState = data;
                Log.d(TAG, "loadingTaskState = " + data);
                // The task reported after an exit was already requested, so the exit is retried
                // now with the new state.
                if (loginTaskState == 1) { // waiting custom loading active exit
                    exit();
                }
                return 0;
            });
        }, 1000);
        // Skipped when a timeout message is already queued; the timeout then reaches the handler,
        // which exits unless the app is still initializing.
        if (!handler.hasMessages(1)) {
            int timeout = SysUtils.getSysSp(StbApp.sApp).getInt(APP_LOADING_TIMEOUT, 5000);
            Log.d(TAG, "onResume 1 loading timeout = " + timeout);
            handler.sendEmptyMessageDelayed(1, timeout);
            // One second after resume, the saved splash intent is launched from this activity if
            // one exists.
            handler.postDelayed(() -> {
                String splash = SysUtils.getSysSp(StbApp.sApp).getString(APP_LOADING_INTENT, null);
                Log.d(TAG, "start splash " + splash);
                if (splash != null) {
                    try {
                        IntentUtils.runIntentUri(getActivity(), Uri.parse(splash));
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Unregisters from the bus only if onResume registered, and drops all pending handler work
        // so no exit or splash runs after destroy.
        if (state == 1) {
            OttoUtils.getBus().unregister(this);
        }
        handler.removeCallbacksAndMessages(null);
        state = 0;
        StbApp.sApp.mOpApp.onLoadingFinish();
        super.onDestroy();
    }

    @Subscribe
    public void onProgramType(ProgramType pt) {
        // keep the loading screen at least the configured minimum time
        long delta = SystemClock.elapsedRealtime() - startTime;
        int min = SysUtils.getSysSp(StbApp.sApp).getInt(APP_LOADING_MIN, 3000);
        Log.d(TAG, "onProgramType delta = " + delta + ", min = " + min);
        // Example: with min 3000 and an event 1200 ms after creation, exit is posted 1800 ms
        // later; an event at 3500 ms exits at once.
        if (delta < min) {
            handler.postDelayed(() -> {
                Log.d(TAG, "finish on program type");
                exit();
            }, min - delta);
        } else {
            exit();
        }
    }

}
