// Stand-in for ijkplayer (tv.danmaku.ijk.media:ijkplayer-java, served by no registry; its native
// decoders are not built here): the members HuanMediaPlayer calls.
// Without ijk's native library this plays through the platform player; the options set are kept
// only to be read back.
package tv.danmaku.ijk.media.player;

import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer extends AndroidMediaPlayer {
    public static final int IJK_LOG_ERROR = 6;
    public static final int SDL_FCC_RV32 = 0x32335652;
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Map<String, Object> options = new HashMap<>();

    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public Object getOption(int category, String name) {
        return options.get(category + ":" + name);
    }
}
