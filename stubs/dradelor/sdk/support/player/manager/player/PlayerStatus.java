// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.manager.player;

import java.util.HashMap;
import java.util.Map;

public class PlayerStatus {
    public PlayerType playerType;
    public PlayerStatusEnum status;
    public final Map<String, Object> data = new HashMap<>();

    public PlayerStatus(PlayerType playerType) {
        this.playerType = playerType;
    }

    public void putData(String key, Object value) {
        data.put(key, value);
    }
}
