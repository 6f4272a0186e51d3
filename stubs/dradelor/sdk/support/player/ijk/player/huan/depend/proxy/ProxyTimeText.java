// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.ijk.player.huan.depend.proxy;

import android.graphics.Rect;

import dradelor.sdk.support.player.ijk.player.huan.depend.standard.HuanTimedText;

import tv.danmaku.ijk.media.player.IjkTimedText;

public class ProxyTimeText implements HuanTimedText {
    private final IjkTimedText text;

    public ProxyTimeText(IjkTimedText text) {
        this.text = text;
    }

    @Override
    public Rect getBounds() {
        return text == null ? null : text.getBounds();
    }

    @Override
    public String getText() {
        return text == null ? null : text.getText();
    }
}
