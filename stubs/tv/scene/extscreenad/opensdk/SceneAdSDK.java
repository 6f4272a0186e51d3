// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
// The ad service is not rebuilt: every ad request ends in onError, as when no ad is served.
package tv.scene.extscreenad.opensdk;

import android.content.Context;
import android.view.ViewGroup;

import tv.scene.extscreenad.opensdk.basecallback.AbsAdListener;
import tv.scene.extscreenad.opensdk.basecallback.INormAdFactory;
import tv.scene.extscreenad.opensdk.basecallback.TVPlayCallback;

public class SceneAdSDK {
    public static final int ERROR_NO_AD = 20001;

    public static class AdManager {
        public INormAdFactory createAdFactory(Context context) {
            return new INormAdFactory() {
                @Override
                public void loadAd(AdSlot slot, AbsAdListener listener) {
                    listener.onError(ERROR_NO_AD, "no ad");
                }

                @Override
                public void loadPoint(ViewGroup parent, AdSlot slot, TVPlayCallback playCallback, AbsAdListener listener) {
                    listener.onError(ERROR_NO_AD, "no ad");
                }

                @Override
                public void releasePoint() {
                }
            };
        }
    }

    private static final AdManager sAdManager = new AdManager();
    private static String sAppKey;

    public static void init(Context context, String appKey) {
        sAppKey = appKey;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static AdManager getAdManager() {
        return sAdManager;
    }
}
