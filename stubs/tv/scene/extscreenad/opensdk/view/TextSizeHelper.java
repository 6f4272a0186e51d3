// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.view;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/** Scales the text of an ad view to its size, unless the size is fixed. */
public class TextSizeHelper {
    private final View view;
    private final boolean fixedSize;
    private final float defaultTextSize;

    public TextSizeHelper(Context context, View view, JSONObject adParams, boolean fixedSize, float defaultTextSize) {
        this.view = view;
        this.fixedSize = fixedSize;
        this.defaultTextSize = defaultTextSize;
    }

    /** The default size scaled by the view's height against a 720-line screen. */
    public float getTextSize() {
        if (fixedSize || view.getHeight() <= 0) {
            return defaultTextSize;
        }
        return defaultTextSize * view.getHeight() / view.getResources().getDisplayMetrics().heightPixels;
    }
}
