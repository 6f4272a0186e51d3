// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.ijk.player.huan.depend.proxy;

import dradelor.sdk.support.player.ijk.player.huan.depend.standard.HuanMediaInfo;

import tv.danmaku.ijk.media.player.MediaInfo;

public class ProxyMediaInfo extends HuanMediaInfo {
    public ProxyMediaInfo(MediaInfo info) {
        if (info != null) {
            mMediaPlayerName = info.mMediaPlayerName;
            mVideoDecoder = info.mVideoDecoder;
            mAudioDecoder = info.mAudioDecoder;
        }
    }
}
