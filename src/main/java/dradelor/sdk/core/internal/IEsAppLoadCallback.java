package dradelor.sdk.core.internal;

import com.tencent.mtt.hippy.HippyRootView;

import dradelor.sdk.support.EsException;

/**
 * Told, on the UI thread, when an ES app's view is ready or its load failed. The host that passes
 * it to {@link EsAppLoader} is also its {@link EsHost}.
 */
public interface IEsAppLoadCallback {
    void onViewLoaded(HippyRootView view);

    void onLoadError(EsException e);
}
