/*
 * Builds a JSON crash report from an exception and a map of custom key/value pairs, then passes
 * the string to ReportSender under the given activity class name. createCrashModel turns a
 * throwable into a CrashModel: it uses the first cause if there is one, keeps the printed stack
 * trace, and picks the first frame inside the app's package, or else the top frame. reportCrash
 * takes the class name and full trace from that model, and getInstance shares one lazily created
 * instance.
 */
package crash.report;

import android.content.Context;

import com.data.extanalysis.bean.CrashModel;

import analytics.core.report.ReportSender;
import analytics.core.util.log.Logger2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporter {

    /**
     * A null context returns without sending anything; a null customMap throws at keySet, which
     * only the outer catch handles, so nothing is sent either; a null exception sends only
     * custom_msg.
     */
    public void reportCrash(Context context, Exception exception, HashMap<String, String> customMap, String activityClassName) {
        if (context == null) {
            return;
        }

        try {
            JSONObject rootJsonObject = new JSONObject();


            //add model
            try {
                if (exception != null) {
                    CrashModel crashModel = createCrashModel(context, exception);
                    // When no stack frame was found, the class name and full trace are null, and
                    // Android's JSONObject drops a key put with a null value, so these fields are
                    // left out.
                    rootJsonObject.put("activity_class_name", crashModel.getClassName());
                    rootJsonObject.put("error_msg", crashModel.getFullException());
                }

                Set<String> customSet = customMap.keySet();
                Iterator<String> customIterator = customSet.iterator();

                JSONObject customJsonObject = new JSONObject();
                while (customIterator.hasNext()) {
                    String key = customIterator.next();
                    customJsonObject.put(key, customMap.get(key));
                }

                // The custom map goes in as a string, not a nested object, so {"k":"v"} is stored
                // as the escaped text "{\"k\":\"v\"}".
                String customMessage = customJsonObject.toString();
                rootJsonObject.put("custom_msg", customMessage);
                Logger2.log("the custom String =" + customMessage);

            } catch (JSONException e) {
                // ignored
            }

            // This send also runs after a JSONException in the inner block, carrying whatever
            // fields were added before it; any other exception skips sending.
            ReportSender.getInstance().send(activityClassName, rootJsonObject.toString());
        } catch (Exception e) {
            // ignored
        }

    }

    /**
     * A null throwable yields an empty model; a failure partway keeps whatever fields were already
     * set.
     */
    public final CrashModel createCrashModel(Context context, Throwable t) {
        CrashModel crashModel = new CrashModel();
        if (t == null) {
            return crashModel;
        }

        try {
            crashModel.setEx(t);
            crashModel.setTime(System.currentTimeMillis());

            // Only one level of cause is unwrapped: a RuntimeException wrapping an IOException
            // reports the IOException's message, type and trace.
            Throwable t0 = t.getCause() == null ? t : t.getCause();
            crashModel.setExceptionMsg(t0.getMessage());

            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            t0.printStackTrace(printWriter);
            printWriter.flush();
            Class<? extends Throwable> c = t0.getClass();
            String exceptionName = c.getName();


            StackTraceElement traceElement = null;
            if (t0.getStackTrace() != null && t0.getStackTrace().length != 0) {
                String pkgname = context.getPackageName();
                for (StackTraceElement traceElement2 : t0.getStackTrace()) {
                    // A substring match, so with package com.example.app the frame
                    // com.example.app.ui.MainActivity is chosen over earlier library frames.
                    if (traceElement2.getClassName().contains(pkgname)) {
                        traceElement = traceElement2;
                        break;
                    }
                }

                if (traceElement == null) {
                    traceElement = t0.getStackTrace()[0];
                }
            }
            // With no frames the model keeps the throwable, time and message but gets no location,
            // type or full trace.
            if (traceElement == null) {
                return crashModel;
            }
            crashModel.setLineNumber(traceElement.getLineNumber());
            crashModel.setClassName(traceElement.getClassName());
            crashModel.setFileName(traceElement.getFileName());
            crashModel.setMethodName(traceElement.getMethodName());
            crashModel.setExceptionType(exceptionName);
            crashModel.setFullException(stringWriter.toString());

        } catch (Exception e) {
            // ignored
        }

        return crashModel;
    }

    public static CrashReporter instance;

    /**
     * The null check runs inside the lock, so concurrent first calls still create only one
     * instance.
     */
    public static CrashReporter getInstance() {
        synchronized (CrashReporter.class) {
            if (instance == null) {
                synchronized (CrashReporter.class) {
                    instance = new CrashReporter();
                }
            }
        }
        return instance;
    }
}
