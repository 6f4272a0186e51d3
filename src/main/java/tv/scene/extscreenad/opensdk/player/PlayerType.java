package tv.scene.extscreenad.opensdk.player;

/**
 * 播放器类型
 */
public class PlayerType {
    /**
     * Android SDK自带的播放器
     */
    public static final int ANDROID_PLAYER_TYPE = 0;

    /**
     * Ijk播放器
     */
    public static final int IJK_PLAYER_TYPE = 1;


    /**
     * 其他播放器
     **/
    public static final int OTHER_PLAYER_TYPE = 2;


}
