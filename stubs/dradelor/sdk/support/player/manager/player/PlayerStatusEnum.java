// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.manager.player;

public enum PlayerStatusEnum {
    PLAYER_STATE_INITIALIZE_SUCCESS, PLAYER_STATE_INITIALIZE_ERROR, PLAYER_STATE_PREPARING, PLAYER_STATE_PREPARED,
    PLAYER_STATE_PLAYING, PLAYER_STATE_PAUSED, PLAYER_STATE_PLAYBACK_COMPLETED, PLAYER_STATE_BEFORE_STOP,
    PLAYER_STATE_STOP, PLAYER_STATE_AD_SKIP, PLAYER_STATE_PLAYER_CLICKABLE, PLAYER_STATE_PLAYER_VIEW_CHANGED
}
