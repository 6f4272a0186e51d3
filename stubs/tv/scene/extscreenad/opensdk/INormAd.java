// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk;

import android.view.View;
import android.view.ViewGroup;

public interface INormAd {
    View getAdView();

    boolean hasClick();

    void clickView();

    void startPlay(ViewGroup parent);

    void pauseAdPlay();

    void resumeAdPlay();

    void release();
}
