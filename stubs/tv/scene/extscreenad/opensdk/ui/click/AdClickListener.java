// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.ui.click;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import tv.scene.extscreenad.net.bean.AdExt;
import tv.scene.extscreenad.opensdk.AdSlot;

/** Opens an ad's click target (the URI in its extension "CLICK_URL") and tells the callback. */
public class AdClickListener implements View.OnClickListener {
    private final Context context;
    private final AdExt adExt;
    private ClickDispatcher.OnClickCallback callback;

    public AdClickListener(Context context, AdExt adExt, AdSlot slot) {
        this.context = context;
        this.adExt = adExt;
    }

    public void setClickCallback(ClickDispatcher.OnClickCallback callback) {
        this.callback = callback;
    }

    public boolean isClickEnabled() {
        return adExt != null && !TextUtils.isEmpty(adExt.value);
    }

    public void dispatchClick(View v) {
        onClick(v);
    }

    @Override
    public void onClick(View v) {
        if (!isClickEnabled()) {
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adExt.value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
        if (callback != null) {
            callback.onClick(v);
        }
    }
}
