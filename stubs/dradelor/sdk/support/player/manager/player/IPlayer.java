// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.manager.player;

import android.view.View;

import java.util.List;

import dradelor.sdk.support.player.manager.aspect.AspectRatio;
import dradelor.sdk.support.player.manager.decode.Decode;
import dradelor.sdk.support.player.manager.definition.Definition;
import dradelor.sdk.support.player.manager.manager.PlayerConfiguration;
import dradelor.sdk.support.player.manager.model.IPlayerDimension;
import dradelor.sdk.support.player.manager.model.IVideoUrl;
import dradelor.sdk.support.player.manager.volume.IPlayerVolume;

public interface IPlayer {
    void init(PlayerConfiguration playerConfiguration);
    void registerPlayerCallback(IPlayerCallback listener);
    void unregisterPlayerCallback(IPlayerCallback listener);
    void play(IVideoUrl playUrl);
    void start(long startPosition);
    void start();
    void pause();
    void resume();
    void reset();
    void stop();
    void release();
    long getDuration();
    long getCurrentPosition();
    long getBufferPercentage();
    int getPlayerWidth();
    int getPlayerHeight();
    View getPlayerView();
    void changeToFullScreen(boolean isFull);
    boolean isPlaying();
    boolean isPaused();
    void setPlayerDimension(IPlayerDimension playerDimension);
    void setPlayerSize(int width, int height);
    IPlayerDimension getPlayerDimension();
    void setPlayRate(float rate);
    float getCurrentPlayRate();
    List<Float> getAllPlayRate();
    void setVolume(IPlayerVolume playerVolume);
    IPlayerVolume getVolume();
    void setDecode(Decode decode);
    Decode getCurrentDecode();
    List<Decode> getDecodeList();
    void seekTo(long position);
    void setAspectRatio(AspectRatio aspectRatio);
    AspectRatio getCurrentAspectRatio();
    List<AspectRatio> getAllAspectRatio();
    void setEnabled(boolean enable);
    boolean isEnabled();
    void setStopped(boolean stop);
    boolean isStopped();
    boolean isFullScreen();
    PlayerType getPlayerType();
    IVideoUrl getPlayUrl();
    List<Definition> getAllDefinition();
    void setDefinition(Definition definition);
    Definition getCurrentDefinition();
}
