// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.basecallback;

import android.view.ViewGroup;

import tv.scene.extscreenad.opensdk.AdSlot;

public interface INormAdFactory {
    void loadAd(AdSlot slot, AbsAdListener listener);

    void loadPoint(ViewGroup parent, AdSlot slot, TVPlayCallback playCallback, AbsAdListener listener);

    void releasePoint();
}
