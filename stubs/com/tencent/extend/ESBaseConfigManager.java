// Stand-in for the Hippy extension's view settings (no registry serves it): whether focused views
// shake at an edge, and the focus border type.
package com.tencent.extend;

public class ESBaseConfigManager {
    protected boolean shakeSelf;
    protected boolean listShakeSelf;
    protected int focusBorderType;

    public boolean IsShakeSelf() {
        return shakeSelf;
    }

    public boolean IsListShakeSelf() {
        return listShakeSelf;
    }

    public int getFocusBorderType() {
        return focusBorderType;
    }
}
