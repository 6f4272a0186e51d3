// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.basecallback;

import android.view.View;

import tv.scene.extscreenad.opensdk.INormAd;

public abstract class AbsAdListener {
    public void onLoadAd(INormAd ad) { }
    public void onStart(View adView) { }
    public void onUpdate(int countDownTime, int totalTime, int canExitTime) { }
    public void onSkip() { }
    public void onComplete(View adView) { }
    public void onAdClicked(View adView) { }
    public void onTimeout() { }
    public abstract void onError(int errorCode, String errorMessage);
}
