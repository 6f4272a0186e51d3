// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.net.bean;

/** One key/value extension of an ad, as the ad server sends it. */
public class AdExt {
    public String key;
    public String value;
}
