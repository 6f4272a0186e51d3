package ipanel.join.widget;

import android.net.Uri;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.FuncIntentUtils;

import ipanel.join.configuration.Bind;
import ipanel.join.configuration.View;

/**
 * Runs the action that a configured view binds to an event: the bind named after the event holds
 * an intent URI or a "func://" call, run with the view as its target.
 */
public class ActionUtils {
    private static final String TAG = ActionUtils.class.getSimpleName();

    /**
     * @return true when an action was bound and ran
     */
    public static boolean handleAction(android.view.View view, View data, String eventType) {
        Bind b = data != null ? data.getBindByName(eventType) : null;
        String action = b != null ? b.getValue().getvalue() : null;
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        Log.d(TAG, "handleAction " + eventType + " -> " + action);
        return FuncIntentUtils.runIntentUri(view.getContext(), Uri.parse(action.trim()), view);
    }
}
