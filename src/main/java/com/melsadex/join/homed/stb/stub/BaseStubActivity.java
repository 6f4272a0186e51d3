/*
 * Hosts one fragment in the window's content area, chosen by intent extras when the activity is
 * created and again on each new intent. handleIntent takes one of two paths. If a dex URL is
 * given, it loads an app item asynchronously, may show a loading screen while waiting, then shows
 * the item's entry fragment or finishes on failure. Otherwise it creates a named fragment class
 * directly. getCurrentFragment then lets back presses, keys, window focus, permission results and
 * multiscreen pull requests reach that fragment first, after an app-wide dialog handler has had
 * first claim on every key event.
 */
package com.melsadex.join.homed.stb.stub;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;

import com.melsadex.join.homed.lib.data.websocket.WSMessage;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.multiscreen.IMultiScreenInterface;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.HiddenApiReflection;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.topway.homed.live.Messager;

import ipanel.join.widget.FrameLayout;

import java.lang.reflect.Method;

public class BaseStubActivity extends ClientActivity implements IMultiScreenInterface {
    /**
     * Resolved from the runtime class, so each subclass logs under its own simple name, for
     * example StubActivityK rather than BaseStubActivity.
     */
    public String tag = getClass().getSimpleName();
    /**
     * Intent extra holding the fully qualified fragment class name, used only when no dex URL is
     * present.
     */
    static final String EXTRA_FRAGMENT = "fragment";
    /**
     * Intent extra with the loading-screen text; AppLoadingFragment reads the same key as the
     * literal "loading_msg".
     */
    static final String EXTRA_LOADING = "loading_msg";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the framework restores no earlier
        // fragments, so the fragment is rebuilt from the intent by handleIntent below.
        super.onCreate(null);
        Log.d(tag,"onCreate state ="+ savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void finish() {
        Log.d(tag,"finish");
        super.finish();
    }

    @Override
    public void recreate() {
        Log.d(tag,"recreate");
        super.recreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(tag,"onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The dialog handler sees every key event before anything else; when it consumes one,
        // neither this activity's onKeyDown/onKeyUp nor the fragment receives it.
        if (StbApp.sApp.mOpApp.dialogDispatchKeyEvent(event)) {
            Log.d(tag, "dialogDispatchKeyEvent consumed " + event + ", for stub " + this);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        Log.d(tag, "dispatchGenericMotionEvent " + ev);
        // Hover focus is on unless the host.hover_focus option is set to something other than its
        // default of 1, and only hover-move events are examined.
        if (BusinessConfig.getExtIntOption("host.hover_focus", 1) == 1
                && ev.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
            // check if needs the view focused
            View view = BeanFactory.sMe.findFocusableView(getWindow().getDecorView(), ev.getX(), ev.getY());
            Log.d(tag, "dispatchGenericMotionEvent findFocusableView result=" + view);
            // Focus is requested only when neither the view nor any child already holds it, so
            // repeated moves over the same view add no requests; the event always continues to
            // super.
            if (view != null && !view.isFocused() && !view.hasFocus()) {
                boolean ret = view.requestFocus();
                Log.d(tag, "dispatchGenericMotionEvent requestFocus result=" + ret);
            }
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "onDestroy isChangingConfigurations=" + isChangingConfigurations());
        super.onDestroy();
    }

    /**
     * Left empty, so this persistable overload stores nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(tag, "onNewIntent");
        // Replacing the stored intent keeps getIntent matched to the fragment that handleIntent
        // now shows.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Shows the fragment named by the intent, loading it from a dex app item when one is given.
     * While the app item loads, the optional loading message is shown.
     * @param intent
     */
    private void handleIntent(Intent intent) {
        Log.d(tag,"handleIntent intent="+intent.toUri(0));
        String fCls = intent.getStringExtra(EXTRA_FRAGMENT);
        // A non-empty _dex_ extra takes priority and the fragment extra is then ignored; if both
        // are empty, nothing is shown.
        String dexUrl = intent.getStringExtra("_dex_");
        if (!TextUtils.isEmpty(dexUrl)) {
            final String loadingMsg = intent.getStringExtra(EXTRA_LOADING);
            DexManager.sMe.loadAppItem(this, dexUrl, new DexManager.ProgressAppItemResultListener() {
                @Override
                public void onStageProgress(int stage, int stageProgress) {
                    String TAG = BaseStubActivity.this.getClass().getSimpleName();
                    Log.d(TAG, "onStageProgress stage=" + stage + ", stageProgress=" + stageProgress);
                    // The loading screen appears only when stage 2 reports progress 0 and a
                    // message was given; stage 2 at 0 shows it, while stage 2 at 50 or stage 1 at
                    // 0 does not.
                    if (stage == 2 && stageProgress == 0 && !TextUtils.isEmpty(loadingMsg)) {
                        // The transaction is posted to the UI thread, where fragment transactions
                        // must run.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppLoadingFragment frag = new AppLoadingFragment();
                                Bundle args = new Bundle();
                                args.putString(EXTRA_LOADING, loadingMsg);
                                frag.setArguments(args);
                                // commitAllowingStateLoss avoids the IllegalStateException that
                                // commit throws once the activity's state has been saved, since
                                // this callback can arrive at any time.
                                getFragmentManager().beginTransaction().replace(android.R.id.content, frag).commitAllowingStateLoss();
                            }
                        });
                    }
                }

                @Override
                public void onAppItemLoaded(final boolean success, final DexManager.AppItem item, final ClassLoader classLoader) {
                    runOnUiThread(() -> {
                        if (success) {
                            try {
                                // The entry class is loaded through the item's own class loader
                                // and needs a public no-argument constructor; a non-Fragment type
                                // or failed construction is caught and falls through to the
                                // failure path.
                                Fragment frag = (Fragment) classLoader.loadClass(item.entry).newInstance();
                                // Arguments are the extras of the intent that started this load,
                                // so the fragment also sees _dex_ and loading_msg.
                                frag.setArguments(intent.getExtras());
                                getFragmentManager().beginTransaction().replace(android.R.id.content, frag).commitAllowingStateLoss();
                                return;
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        // Reached when loading failed or the fragment could not be created: a
                        // failure message is shown and the activity closes.
                        Messager.show("应用加载失败", 3000);
                        finish();
                    });
                }
            });
        } else if(!TextUtils.isEmpty(fCls)) {
            try {
                // The named class is resolved through DexManager, and the fragment receives all
                // intent extras as arguments.
                Fragment frag = (Fragment) DexManager.loadClass(fCls).newInstance();
                frag.setArguments(intent.getExtras());
                getFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
                // Executing pending transactions attaches the fragment before handleIntent
                // returns, so getCurrentFragment finds it at once.
                getFragmentManager().executePendingTransactions();
            } catch (Throwable t) {
                // A failure here is only logged; the activity stays open with empty content.
                t.printStackTrace();
                Log.d(tag,"handleIntent t = "+t);
            }
        }
    }

    /**
     * Returns the fragment filling the content area, or null before one is attached; every
     * forwarding method below depends on it.
     */
    Fragment getCurrentFragment() {
        Fragment frag = getFragmentManager().findFragmentById(android.R.id.content);
        return  frag;
    }

    /**
     * Placeholder shown while a dex app item loads: size-40 white text centered over an otherwise
     * empty FrameLayout.
     */
    public static class AppLoadingFragment extends BaseFragment {
        FrameLayout root;
        TextView textView;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The root starts empty; the text is built in onActivityCreated, once getActivity is
            // available to the builder.
            root = new FrameLayout(inflater.getContext());
            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            String msg = "应用加载中";
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Keeps the default text when the argument is missing.
                msg = bundle.getString("loading_msg", msg);
            }
            textView = (TextView) new LayoutBuilder.TextBuilder(getActivity(), root, TextView.class, true)
                    .size(40.0F).text(msg).color(Color.WHITE)
                    .layout(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT).layoutGravity(Gravity.CENTER)
                    .getView();
            textView.requestLayout();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // A BaseFragment gets first refusal; returning true skips the activity's default back
        // handling, such as finishing.
        Fragment frag = getCurrentFragment();
        if (frag instanceof BaseFragment && ((BaseFragment) frag).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment frag = getCurrentFragment();
        // As with back presses, a true return from the fragment consumes the key; fragments of
        // other types never see it.
        if (frag instanceof BaseFragment && ((BaseFragment) frag).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Fragment frag = getCurrentFragment();
        if (frag instanceof BaseFragment && ((BaseFragment) frag).onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment frag = getCurrentFragment();
        if (frag != null) {
            try {
                // Unlike the other forwards, any Fragment type receives the result, found
                // reflectively and made accessible; super is not called, and a lookup or
                // invocation error is only logged as a warning.
                Method method = HiddenApiReflection.findMethod(frag, "onRequestPermissionsResult", int.class, String[].class, int[].class);
                method.setAccessible(true);
                method.invoke(frag, requestCode, permissions, grantResults);
            } catch (Exception e) {
                Log.w(tag, "failed to send onRequestPermissionsResult to " + frag + ", " + e.getLocalizedMessage());
            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The fragment is notified before the activity's own handling runs.
        Fragment frag = getCurrentFragment();
        if (frag instanceof BaseFragment) {
            ((BaseFragment) frag).onWindowFocusChanged(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void handlePullRequest(WSMessage replyMessage) {
        Fragment frag = getCurrentFragment();
        // Pull requests reach only a fragment implementing IMultiScreenInterface; otherwise they
        // are dropped.
        if (frag instanceof IMultiScreenInterface) {
            ((IMultiScreenInterface) frag).handlePullRequest(replyMessage);
        }
    }
}
