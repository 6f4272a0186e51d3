// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.core.player.media;

import android.content.Context;

/** A video ad's player: subclasses play, this base reports start, error and time-out. */
public abstract class AbsMedia {
    public interface MediaListener {
        void onStart();

        void onError(int what, int extra);
    }

    protected final Context context;
    protected final boolean cachePlay;
    protected MediaListener listener;

    public AbsMedia(Context context, boolean isCachePlay) {
        this.context = context;
        this.cachePlay = isCachePlay;
    }

    public void setMediaListener(MediaListener listener) {
        this.listener = listener;
    }

    public abstract void setTimeOut(int timeOut);

    public abstract void playStart(String url);

    public void onStartPlay() {
        if (listener != null) {
            listener.onStart();
        }
    }

    public void onPlayError(int what, int extra) {
        if (listener != null) {
            listener.onError(what, extra);
        }
    }

    /** Buffering took longer than the time-out. */
    public void onTimeOut() {
        onPlayError(-110, 0);
    }
}
