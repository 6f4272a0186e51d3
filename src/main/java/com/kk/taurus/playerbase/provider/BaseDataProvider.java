package com.kk.taurus.playerbase.provider;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.kk.taurus.playerbase.entity.DataSource;

/**
 * Base data provider: a subclass resolves the source in handleSourceData(DataSource) and reports
 * through notifyDataStart(this) when it starts, notifyDataSuccess(this, source) when the source is
 * ready, or notifyError. Reports reach the listener on the main looper.
 */
public abstract class BaseDataProvider implements IDataProvider {

    public interface OnProviderListener {
        void onProviderDataStart(BaseDataProvider provider);

        void onProviderDataSuccess(BaseDataProvider provider, DataSource dataSource);

        void onProviderError(BaseDataProvider provider, int eventCode, Bundle bundle);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnProviderListener listener;
    private boolean started;

    public void setOnProviderListener(OnProviderListener listener) {
        this.listener = listener;
    }

    /**
     * Resolves dataSource, or hands it on as it is.
     */
    public abstract void handleSourceData(DataSource dataSource);

    /**
     * Whether resolving has started.
     */
    public synchronized boolean isStarted() {
        return started;
    }

    public void notifyDataStart(final BaseDataProvider provider) {
        synchronized (this) {
            started = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onProviderDataStart(provider);
            }
        });
    }

    public void notifyDataSuccess(final BaseDataProvider provider, final DataSource dataSource) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !isCanceled()) listener.onProviderDataSuccess(provider, dataSource);
            }
        });
    }

    public void notifyError(final int eventCode, final Bundle bundle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !isCanceled()) listener.onProviderError(BaseDataProvider.this, eventCode, bundle);
            }
        });
    }

    public abstract boolean isCanceled();

    /**
     * c() and e() are answered by subclasses; nothing in this library reads them.
     */
    public abstract int c();

    public abstract boolean e();

    /**
     * Cancels resolving.
     */
    public abstract void cancel();
}
