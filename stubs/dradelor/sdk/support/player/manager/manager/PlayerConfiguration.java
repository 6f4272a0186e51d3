// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.manager.manager;

import android.content.Context;

import dradelor.sdk.support.player.manager.model.IPlayerDimension;
import dradelor.sdk.support.player.manager.volume.IPlayerVolume;

public class PlayerConfiguration {
    private final Context context;
    private IPlayerVolume playerVolume;
    private IPlayerDimension playerDimension;
    private boolean fullScreen;

    public PlayerConfiguration(Context context, IPlayerVolume playerVolume, IPlayerDimension playerDimension) {
        this.context = context;
        this.playerVolume = playerVolume;
        this.playerDimension = playerDimension;
    }

    public Context getContext() { return context; }
    public IPlayerVolume getPlayerVolume() { return playerVolume; }
    public IPlayerDimension getPlayerDimension() { return playerDimension; }
    public void setPlayerDimension(IPlayerDimension d) { playerDimension = d; }
    public boolean isFullScreen() { return fullScreen; }
    public void setFullScreen(boolean full) { fullScreen = full; }
}
