// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.manager.player;

public class PlayerError {
    public final PlayerType playerType;
    public final String message;
    public final int code;

    public PlayerError(PlayerType playerType, String message, int code) {
        this.playerType = playerType;
        this.message = message;
        this.code = code;
    }
}
