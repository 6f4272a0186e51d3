/*
 * Gives callers one shared SWDevInfoManager that reads and updates device information. At creation
 * it picks either a wrapper around the system DevInfoManager service or, when that lookup returns
 * null, a remote-service implementation. getInstance and the deprecated getDevInfoManager both
 * register a broadcast receiver on first use. That receiver rebuilds the shared instance whenever
 * the init action arrives. The static fields devInfoManager and mInstance are shared by these
 * paths, and the creation paths write them under the class lock.
 */
package com.chinamobile;

import android.app.DevInfoManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.chinamobile.impl.DevInfoManagerImpl;
import com.chinamobile.impl.DevInfoManagerImpl1;
import com.chinamobile.impl.DevInfoManagerImpl2;

/**
 * 对外接口实现类
 */
public abstract class SWDevInfoManager {
    private static String TAG = SWDevInfoManager.class.getSimpleName();
    private static final String init_action = "com.aspire.terminal.update.combo.action.INIT_DEVINFOMANAGER_JAR";
    /**
     * Set by getInstance and the receiver to the raw system-service lookup, which may be null.
     * getDevInfoManager fills it with DevInfoManagerImpl only while it is still null.
     */
    private static DevInfoManager devInfoManager = null;
    private static InitReceiver mReceiver;

    private static class InitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "接收到重新初始化广播,进行重新初始化");
            // Rebuilds the instance unconditionally. A caller that kept the earlier object still
            // holds it, while later getInstance calls return the new one.
            synchronized (SWDevInfoManager.class) {
                devInfoManager = (DevInfoManager) context.getSystemService("data");
                if (devInfoManager != null) {
                    mInstance = new DevInfoManagerImpl1(context, devInfoManager);
                } else {
                    mInstance = new DevInfoManagerImpl2(context);
                }
            }
        }

    }

    /**
     * 获取后台实现类服务
     *
     * @param context Context类
     * @return DevInfoManager
     */
    @Deprecated
    public static DevInfoManager getDevInfoManager(Context context) {
        initReceiver(context);
        if (devInfoManager == null) {
            synchronized (SWDevInfoManager.class) {
                if (devInfoManager == null)
                    devInfoManager = (DevInfoManager) context.getSystemService("data");
                // Falls back to the content-provider implementation, so this path ends with a
                // non-null value.
                if (devInfoManager == null)
                    devInfoManager = new DevInfoManagerImpl(context);
            }
        }
        return devInfoManager;
    }

    private static void initReceiver(Context context) {
        // Registration happens only while mReceiver is null, using the Context of the first
        // caller. clearInstance does not reset mReceiver, so the receiver stays registered.
        if (mReceiver == null) {
            mReceiver = new InitReceiver();
            IntentFilter filter = new IntentFilter();
            // Highest priority, so among ordered receivers of this action this one runs first.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(init_action);
            // The action comes from the terminal-management app, so the receiver is exported;
            // from Android 13 on the flag must be given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(mReceiver, filter);
            }
        }
    }

    private static SWDevInfoManager mInstance;

    /**
     * 获得设备信息管理类实例
     *
     * @param context Context
     * @return SWDevInfoManager 设备信息管理类实例
     */
    public static SWDevInfoManager getInstance(Context context) {
        // Called on every request, but only the first call registers anything.
        initReceiver(context);
        if (mInstance == null) {
            synchronized (SWDevInfoManager.class) {
                if (mInstance == null) {
                    // A null lookup selects DevInfoManagerImpl2, which binds to a remote service
                    // instead of using the system one.
                    devInfoManager = (DevInfoManager) context.getSystemService("data");
                    if (devInfoManager != null) {
                        mInstance = new DevInfoManagerImpl1(context, devInfoManager);
                    } else {
                        mInstance = new DevInfoManagerImpl2(context);
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * Only drops the reference. The next getInstance repeats the service lookup and creates a new
     * implementation.
     */
    public static void clearInstance() {
        mInstance = null;
    }

    /**
     * 获取设备信息
     *
     * @param name     设备信息名称
     * @param listener 查询回调
     */
    public abstract void getValue(String name, GetValueListener listener);

    /**
     * 更新设备信息
     *
     * @param name      设备信息名称
     * @param value     设备信息的值
     * @param attribute 设备信息的属性
     * @param listener  更新回调
     */
    public abstract void update(String name, String value, int attribute, UpdateListener listener);
}
