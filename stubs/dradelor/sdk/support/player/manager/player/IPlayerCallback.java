// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.manager.player;

import dradelor.sdk.support.player.manager.volume.IPlayerVolume;

public interface IPlayerCallback {
    void onPlayerStatusChanged(PlayerStatus status);

    void onPlayerError(PlayerError error);

    void onPlayerVolumeChanged(IPlayerVolume volume);
}
