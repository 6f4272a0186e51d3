/*
 * Declares what a page host supplies to SDK code: its Context, engine context, data, bundle loader
 * and working directory, plus UI event dispatch, data storage and closing.
 */
package dradelor.sdk.core.internal;

import android.content.Context;

import com.tencent.mtt.hippy.HippyEngineContext;

import dradelor.sdk.core.EsData;

import java.io.File;

public interface EsHost {
    void finish();

    Context getContext();

    void sendUIEvent(int code, String eventName, Object param);

    void putData(String key, Object data);

    File getEsDir();

    HippyEngineContext getEngineContext();

    EsData getEsData();

    EsAppLoader getEsBundle();
}
