/*
 * Shows an indeterminate spinner that the ad SDK toggles: visible when loading starts, gone when
 * it completes.
 */
package dradelor.sdk.support.ad;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import tv.scene.extscreenad.opensdk.ILoadingView;

/**
 * The spinner shown while an ad loads.
 */
public class LoadingView extends ProgressBar implements ILoadingView {
    public LoadingView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    @Override
    public void onLoadingStart() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingComplete() {
        // GONE rather than INVISIBLE, so the spinner takes no room after loading.
        setVisibility(View.GONE);
    }
}
