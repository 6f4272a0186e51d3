// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.basecallback;

public interface TVPlayCallback {
    /** Play position of the host's video, for point ads. */
    int getPlayTime();
}
