/*
 * Shows any Fragment inside a dialog by creating it from a class name, and hosts it in the
 * dialog's content view through the child fragment manager. The newInstance arguments drive
 * everything. onCreate reads the retain flag and restores a saved inner fragment. onCreateDialog
 * creates the inner fragment by reflection if there is none yet. onCreateView then commits it into
 * a fresh container. Unless retention is requested, onDestroyView and onDestroy remove the inner
 * fragment again, and a back press from React dismisses the dialog.
 */
package com.melsadex.join.rn;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.StbApp;

/**
 * 以 DialogFragment 的形式包装并显示任意 Fragment
 */
public class FragmentDialogWrapper extends DialogFragment implements DefaultHardwareBackBtnHandler {


    /**
     * Inner fragment; it is either created reflectively in onCreateDialog or restored in onCreate
     * from the saved state under the key wrapped_fragment.
     */
    private Fragment mWrappedFragment;

    private static final String ARG_RETAIN_FRAGMENT = "retain_fragment";
    /**
     * Stays false until onCreate reads the argument; it decides whether the teardown methods
     * remove the inner fragment.
     */
    private boolean mRetainFragmentInstance = false;

    static final String TAG = "FragmentDialogWrapper";

    private static final String ARG_FRAGMENT_CLASS = "fragment_class";
    private static final String ARG_FRAGMENT_ARGS = "fragment_args";
    private static final String ARG_THEME_RES_ID = "theme_res_id";

    /**
     * 创建 FragmentDialogWrapper 实例
     *
     * @param fragmentClassName       Fragment 类名
     * @param fragmentArgs            Fragment 参数
     * @param themeResId              主题资源 ID
     * @param retainFragmentInstance  是否保留 Fragment 实例
     * @return FragmentDialogWrapper 实例
     */
    public static FragmentDialogWrapper newInstance(String fragmentClassName,
                                                    Bundle fragmentArgs,
                                                    int themeResId,
                                                    boolean retainFragmentInstance) {
        // Everything is stored as fragment arguments rather than fields, so the framework can
        // recreate the wrapper with the same class name, inner arguments, theme and retain flag.
        FragmentDialogWrapper wrapper = new FragmentDialogWrapper();

        Bundle args = new Bundle();
        args.putString(ARG_FRAGMENT_CLASS, fragmentClassName);
        args.putBundle(ARG_FRAGMENT_ARGS, fragmentArgs);
        args.putInt(ARG_THEME_RES_ID, themeResId);
        args.putBoolean(ARG_RETAIN_FRAGMENT, retainFragmentInstance);

        wrapper.setArguments(args);
        return wrapper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mRetainFragmentInstance = args.getBoolean(ARG_RETAIN_FRAGMENT, false);
        }

        // 如果配置了 retain instance，设置 DialogFragment 的 retain 属性
        if (mRetainFragmentInstance) {
            setRetainInstance(true);
        }

        // Pairs with onSaveInstanceState, which stores the inner fragment under the same key only
        // while it is added.
        if (savedInstanceState != null) {
            mWrappedFragment = getChildFragmentManager().getFragment(savedInstanceState, "wrapped_fragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // 如果需要创建 Fragment 实例（retain 模式下可能已经存在）
        if (mWrappedFragment == null && args != null) {
            try {
                String fragmentClassName = args.getString(ARG_FRAGMENT_CLASS);
                if (fragmentClassName != null) {
                    Class<?> fragmentClass = Class.forName(fragmentClassName);
                    // Class.newInstance needs an accessible no-argument constructor. A missing
                    // class or constructor, or a class that is not a Fragment, ends in the
                    // RuntimeException below.
                    mWrappedFragment = (Fragment) fragmentClass.newInstance();

                    Bundle fragmentArgs = args.getBundle(ARG_FRAGMENT_ARGS);
                    if (fragmentArgs != null) {
                        // The inner fragment gets the caller's bundle as its own arguments, so it
                        // reads them as if it had been added directly.
                        mWrappedFragment.setArguments(fragmentArgs);
                    }

                    // 设置依赖关系
                    if (mWrappedFragment instanceof ReactOverlayFragment) {
                        ((ReactOverlayFragment) mWrappedFragment).dialogFragment = this;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Failed to create fragment", e);
            }
        }

        // A theme id of 0 comes from getThemeResourceId when no theme was given.
        BaseDialog dialog = new BaseDialog(getContext(), getThemeResourceId());
        // getBoolean returns false for a missing key, and newInstance does not put _global_, so
        // the window change happens only if this key is present in the argument bundle.
        if (args != null && args.getBoolean("_global_")) {
            StbApp.maybeSetWindowGlobal(dialog.getWindow());
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        Log.d(TAG, "onCreateView " + context + ", this = " + this);
        // 创建容器
        FrameLayout fragmentContainer = new FrameLayout(context);
        // A generated id lets the replace below target this container without clashing with other
        // view ids; an inner fragment that is still added keeps its old container id, so reuse it.
        if (mWrappedFragment != null && mWrappedFragment.isAdded() && mWrappedFragment.getId() != 0) {
            fragmentContainer.setId(mWrappedFragment.getId());
        } else {
            fragmentContainer.setId(View.generateViewId());
        }

        // 使用 childFragmentManager 来添加 Fragment
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // commitNow runs the replace synchronously, so the inner fragment has created its view
        // inside the container before the container is returned and attached to the dialog.
        transaction.replace(fragmentContainer.getId(), mWrappedFragment);
        // 同步提交，确保 Fragment 立即创建
        transaction.commitNow();

        return fragmentContainer;
    }

    @Override
    public void onDestroyView() {

        // Removing with commitNowAllowingStateLoss avoids the exception a normal commit would
        // throw if this runs after the state has been saved.
        if (!mRetainFragmentInstance && getDialog() != null && mWrappedFragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(mWrappedFragment);
            transaction.commitNowAllowingStateLoss();
        }

        // For a retained wrapper, clearing the dismiss message keeps the dialog's dismissal while
        // its view is torn down from being reported back to this fragment as a user dismissal.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存子fragment的引用
        if (mWrappedFragment != null && mWrappedFragment.isAdded()) {
            getChildFragmentManager().putFragment(outState, "wrapped_fragment", mWrappedFragment);
        }
    }

    @Override
    public void onDestroy() {
        // 如果不需要保留实例，手动清理 Fragment
        if (!mRetainFragmentInstance) {
            // The isAdded check skips the removal when onDestroyView has already taken the
            // fragment out.
            if (mWrappedFragment != null && mWrappedFragment.isAdded()) {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(mWrappedFragment);
                transaction.commitNowAllowingStateLoss();
            }
        }
        super.onDestroy();
    }

    public Fragment getWrappedFragment() {
        return mWrappedFragment;
    }

    /**
     * Returns the stored theme id, or 0 when the key is absent.
     */
    private int getThemeResourceId() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_THEME_RES_ID)) {
            return args.getInt(ARG_THEME_RES_ID);
        }
        return 0; // 使用默认主题
    }


    /**
     * 手动移除内部 Fragment
     * 仅在需要提前移除 Fragment 时使用
     */
    public void removeFragment() {
        if (mWrappedFragment != null && mWrappedFragment.isAdded()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(mWrappedFragment);
            transaction.commitNowAllowingStateLoss();
            // Clearing the reference lets a later onCreateDialog build a fresh instance from the
            // class name, and it turns the teardown removals into no-ops.
            mWrappedFragment = null;
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // React calls this once its JS side declines the back press, so the default back action
        // here closes the whole dialog.
        dismiss();// 关闭对话框
    }
}
