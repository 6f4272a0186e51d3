// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.ijk.player.huan.depend.proxy;

import dradelor.sdk.support.player.ijk.player.huan.depend.standard.IHuanTrackInfo;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class ProxyTrackInfo implements IHuanTrackInfo {
    private final ITrackInfo info;

    public ProxyTrackInfo(ITrackInfo info) {
        this.info = info;
    }

    @Override
    public int getTrackType() {
        return info.getTrackType();
    }

    @Override
    public String getLanguage() {
        return info.getLanguage();
    }

    @Override
    public String getInfoInline() {
        return info.getInfoInline();
    }
}
