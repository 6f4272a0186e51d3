package tv.scene.extscreenad.opensdk.view.ad;

import android.content.Context;

/**
 * A count-down ad that plays a video; a click pauses it.
 */
public abstract class PlayableAdView extends CountDownAdView {
    public PlayableAdView(Context context) {
        super(context);
    }
}
