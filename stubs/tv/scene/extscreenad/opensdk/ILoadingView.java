// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk;

/** A host's own loading view shown while an ad loads (a View). */
public interface ILoadingView {
    void onLoadingStart();

    void onLoadingComplete();
}
