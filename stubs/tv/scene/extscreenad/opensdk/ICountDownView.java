// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk;

/** A host's own count-down view shown over an ad (a View). */
public interface ICountDownView {
    void onUpdate(int countDownTime, int totalTime, int canExitTime);
}
