package com.melsadex.join.homed.stb.user.jx.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly: messages that arrive after the owner is gone are dropped.
 */
public abstract class WeakRefrenceHandler extends Handler {
    private final WeakReference<Object> mOwner;

    public WeakRefrenceHandler(Object owner) {
        super(Looper.getMainLooper());
        mOwner = new WeakReference<>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        if (mOwner.get() != null) {
            handleMessages(msg);
        }
    }

    public void handleMessages(Message msg) {
    }
}
