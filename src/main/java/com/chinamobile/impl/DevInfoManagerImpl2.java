/*
 * Serves SWDevInfoManager requests over a bound remote service when the system DevInfoManager is
 * unavailable. The constructor fixes the target component from the installed packages. getValue
 * and update then either reuse a held DevInfoRemoteService proxy, or bind first and issue the
 * request from onServiceConnected. Each request runs on the ThreadManager pool and reports to its
 * listener on that worker thread, with null or -1 when the remote call throws. Both methods share
 * the proxy field: the first connection sets it, and a disconnection clears it so the next request
 * binds again.
 */
package com.chinamobile.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.aspire.jshdc.soft.terminal.DevInfoRemoteService;
import com.chinamobile.GetValueListener;
import com.chinamobile.Logger;
import com.chinamobile.SWDevInfoManager;
import com.chinamobile.ThreadManager;
import com.chinamobile.UpdateListener;

import java.util.List;

/**
 * 对外接口实现类，基于远程服务的实现
 */
public class DevInfoManagerImpl2 extends SWDevInfoManager {
    private final Logger LOGGER = Logger.getLogger("DevInfoManagerImpl2");
    // 调用者的包名
    private final String mCaller;
    // 获取上下文(避免内存泄露)
    private final Context mContext;
    // 启动 Service 用的 Intent
    private final Intent mIntent;
    // 远程服务
    private DevInfoRemoteService mDevInfoRemoteService;

    public DevInfoManagerImpl2(Context context) {
        mCaller = context.getPackageName();
        LOGGER.info("Init: caller=" + mCaller);
        // The application context is used for binding, so bindings do not depend on the lifetime
        // of the caller's component.
        mContext = context.getApplicationContext();
        mIntent = new Intent();
        // Both branches name the same service class and only the hosting package differs. The
        // choice is made once here, so a package installed later is not picked up by this
        // instance.
        if (!isInstallPackage(context, "com.aspirecn.combo.soft")) {
            LOGGER.info("Init: start packageName=" + "com.aspire.jshdc.soft.terminal");
            mIntent.setComponent(new ComponentName("com.aspire.jshdc.soft.terminal", "com.aspire.jshdc.soft.terminal.service.DevInfoService"));
        } else {
            LOGGER.info("Init: start packageName=" + "com.aspirecn.combo.soft");
            mIntent.setComponent(new ComponentName("com.aspirecn.combo.soft", "com.aspire.jshdc.soft.terminal.service.DevInfoService"));
        }
    }

    /********************************************************
     *@Description:  检测包名是否存在
     *@Param: [context, packageName]
     *@return: boolean  true 存在  否则不存在
     **********************************************************/
    private boolean isInstallPackage(Context context, String packageName) {
        PackageManager pManager = context.getPackageManager();

        // Lists every installed package and compares exact names, returning true at the first
        // match.
        List<PackageInfo> pinfo = pManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void getValue(final String name, final GetValueListener listener) {
        // A null listener means nothing is bound and no request is sent.
        if (listener != null) {
            final String eventInfo = "Get value: caller=" + mCaller + ", name=" + name;
            // While no service is held, each call binds again with its own ServiceConnection.
            // Several calls made before the first connection each bind; the first callback sets
            // the shared field and later ones unbind their own connection and use that field.
            // The task runs only from onServiceConnected, so if
            // binding never connects, the listener is never called.
            if (mDevInfoRemoteService == null) {
                LOGGER.info(eventInfo + " => bind service");
                // BIND_AUTO_CREATE starts the service if it is not running, so the bind alone is
                // enough to reach it.
                mContext.bindService(mIntent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        LOGGER.info(eventInfo + " => service connected");
                        if (mDevInfoRemoteService != null) {
                            mContext.unbindService(this);
                        } else {
                            // asInterface turns the raw binder into the typed proxy that getValue
                            // and update then share.
                            mDevInfoRemoteService = DevInfoRemoteService.Stub.asInterface(iBinder);
                        }
                        LOGGER.info(eventInfo + " => start-1");
                        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stays null when the remote call throws, so the listener gets
                                // null both for an absent value and for a failure.
                                String value = null;
                                try {
                                    value = mDevInfoRemoteService.getValue(name);
                                    LOGGER.info(eventInfo + " => value-1=" + value);
                                } catch (Exception e) {
                                    LOGGER.error(eventInfo + " => get value error-1", e);
                                }
                                listener.onResponse(value);
                            }
                        });
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        LOGGER.info(eventInfo + " => service disconnected");
                        // Releases this connection and clears the shared field, so the next
                        // request of either kind takes the bind branch.
                        mContext.unbindService(this);
                        mDevInfoRemoteService = null;
                    }
                }, Context.BIND_AUTO_CREATE);
            } else {
                // Reuses the held proxy directly. A remote call that throws is caught below and
                // reported to the listener as null.
                LOGGER.info(eventInfo + " => start-2");
                ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        String value = null;
                        try {
                            value = mDevInfoRemoteService.getValue(name);
                            LOGGER.info(eventInfo + " => value-2=" + value);
                        } catch (Exception e) {
                            LOGGER.error(eventInfo + " => get value error-2", e);
                        }
                        listener.onResponse(value);
                    }
                });
            }
        }
    }

    @Override
    public void update(final String name, final String value, final int attribute, final UpdateListener listener) {
        if (listener != null) {
            final String eventInfo = "Update: caller=" + mCaller + ", name=" + name + ", value=" + value;
            // Binds the same way getValue does. While the field is null, both methods can bind at
            // once, and they share whichever proxy connects first.
            if (mDevInfoRemoteService == null) {
                LOGGER.info(eventInfo + " => bind service");
                mContext.bindService(mIntent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        LOGGER.info(eventInfo + " => service connected");
                        if (mDevInfoRemoteService != null) {
                            mContext.unbindService(this);
                        } else {
                            mDevInfoRemoteService = DevInfoRemoteService.Stub.asInterface(iBinder);
                        }
                        LOGGER.info(eventInfo + " => start-1");
                        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                            @Override
                            public void run() {
                                // -1 is what the listener receives when the remote update throws,
                                // whether this call bound first or reused the proxy.
                                int result = -1;
                                try {
                                    result = mDevInfoRemoteService.update(name, value, attribute);
                                    LOGGER.info(eventInfo + " => result-1=" + result);
                                } catch (Exception e) {
                                    LOGGER.error(eventInfo + " => update error-1", e);
                                }
                                listener.onResponse(result);
                            }
                        });
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        LOGGER.info(eventInfo + " => service disconnected");
                        mContext.unbindService(this);
                        // Clearing here sends the next getValue or update back through bindService
                        // with a fresh connection.
                        mDevInfoRemoteService = null;
                    }
                }, Context.BIND_AUTO_CREATE);
            } else {
                LOGGER.info(eventInfo + " => start-2");
                ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same failure result as the bind path: -1 unless the remote update
                        // returns normally.
                        int result = -1;
                        try {
                            result = mDevInfoRemoteService.update(name, value, attribute);
                            LOGGER.info(eventInfo + " => result-2=" + result);
                        } catch (Exception e) {
                            LOGGER.error(eventInfo + " => update error-2", e);
                        }
                        listener.onResponse(result);
                    }
                });
            }
        }
    }
}
