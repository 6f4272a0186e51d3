// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.manager.model;

public class ADPositionType {
    public static final String AD_POSITION_TYPE_NORMAL = "normal";
    public static final String AD_POSITION_TYPE_POINT = "point";
}
