// Stand-in for ijkplayer (tv.danmaku.ijk.media:ijkplayer-java, served by no registry; its native
// decoders are not built here): the members HuanMediaPlayer calls.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
