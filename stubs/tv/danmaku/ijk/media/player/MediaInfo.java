// Stand-in for ijkplayer (tv.danmaku.ijk.media:ijkplayer-java, served by no registry; its native
// decoders are not built here): the members HuanMediaPlayer calls.
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public String mMediaPlayerName;
    public String mVideoDecoder;
    public String mAudioDecoder;
}
