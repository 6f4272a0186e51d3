// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.net.bean;

public enum AdStyle {
    OPENSCREEN(1), PATCH(2), POINT(3);

    public final Integer value;

    AdStyle(int value) {
        this.value = value;
    }
}
