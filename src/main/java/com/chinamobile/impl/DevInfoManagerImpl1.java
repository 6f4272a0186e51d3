/*
 * Adapts a platform DevInfoManager to the asynchronous SWDevInfoManager interface. Each request
 * runs the blocking DevInfoManager call as a task on the shared ThreadManager pool. The result is
 * handed to the listener on that worker thread, not on the caller's thread. The caller's package
 * name is captured once and only used in log lines.
 */
package com.chinamobile.impl;

import android.app.DevInfoManager;
import android.content.Context;

import com.chinamobile.GetValueListener;
import com.chinamobile.Logger;
import com.chinamobile.SWDevInfoManager;
import com.chinamobile.ThreadManager;
import com.chinamobile.UpdateListener;

/**
 * 对外接口实现类，基于系统 DevInfoManager 服务的实现
 */
public class DevInfoManagerImpl1 extends SWDevInfoManager {
    private final Logger LOGGER = Logger.getLogger("DevInfoManagerImpl1");
    // 调用者的包名
    private final String mCaller;
    private final DevInfoManager mDevInfoManager;

    public DevInfoManagerImpl1(Context context, DevInfoManager devInfoManager) {
        mCaller = context.getPackageName();
        LOGGER.info("Init: caller=" + mCaller);
        mDevInfoManager = devInfoManager;
    }

    @Override
    public void getValue(final String name, final GetValueListener listener) {
        // A null listener drops the request entirely: no task is queued and the service is never
        // called.
        if (listener != null) {
            // Built before queuing, so the start line and the later value line carry the same
            // caller and name.
            final String eventInfo = "Get value: caller=" + mCaller + ", name=" + name;
            LOGGER.info(eventInfo + " => start");
            ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    String value = mDevInfoManager.getValue(name);
                    LOGGER.info(eventInfo + " => value=" + value);
                    listener.onResponse(value);
                }
            });
        }
    }

    @Override
    public void update(final String name, final String value, final int attribute, final UpdateListener listener) {
        // As in getValue, a null listener means the update is never sent to the service, so
        // nothing is written.
        if (listener != null) {
            final String eventInfo = "Update: caller=" + mCaller + ", name=" + name + ", value=" + value;
            LOGGER.info(eventInfo + " => start");
            ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    int result = mDevInfoManager.update(name, value, attribute);
                    LOGGER.info(eventInfo + " => result=" + result);
                    listener.onResponse(result);
                }
            });
        }
    }
}
