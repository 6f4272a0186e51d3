// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.ui.click;

import android.view.View;

public class ClickDispatcher {
    public interface OnClickCallback {
        void onClick(View v);
    }
}
