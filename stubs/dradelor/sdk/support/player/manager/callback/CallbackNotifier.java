// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.manager.callback;

import java.util.List;

import dradelor.sdk.support.player.manager.player.IPlayerCallback;
import dradelor.sdk.support.player.manager.player.PlayerError;
import dradelor.sdk.support.player.manager.player.PlayerStatus;
import dradelor.sdk.support.player.manager.volume.IPlayerVolume;

public class CallbackNotifier {
    public static void notifyPlayerStatusChanged(List<IPlayerCallback> listeners, PlayerStatus status) {
        for (IPlayerCallback l : listeners) {
            l.onPlayerStatusChanged(status);
        }
    }

    public static void notifyPlayerErrorChanged(List<IPlayerCallback> listeners, PlayerError error) {
        for (IPlayerCallback l : listeners) {
            l.onPlayerError(error);
        }
    }

    public static void notifyPlayerVolumeChanged(List<IPlayerCallback> listeners, IPlayerVolume volume) {
        for (IPlayerCallback l : listeners) {
            l.onPlayerVolumeChanged(volume);
        }
    }
}
