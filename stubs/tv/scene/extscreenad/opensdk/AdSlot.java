// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk;

/** What a host asks of one ad: its code id, the views it lends, and how the ad shows. */
public class AdSlot {
    private String codeId;
    private String extPackageName;
    private String mediaId;
    private int adCount = 1;
    private boolean mute;
    private boolean display = true;
    private boolean displayCountDown;
    private boolean displayLoading = true;
    private boolean autoRequestFocus = true;
    private ICountDownView countDownView;
    private ILoadingView loadingView;
    private int rules;
    private int leftOrRightMargin;
    private int topOrBottomMargin;

    public String getCodeId() { return codeId; }
    public String getExtPackageName() { return extPackageName; }
    public String getMediaId() { return mediaId; }
    public int getAdCount() { return adCount; }
    public boolean isMute() { return mute; }
    public boolean isDisplay() { return display; }
    public boolean isDisplayCountDown() { return displayCountDown; }
    public boolean isDisplayLoading() { return displayLoading; }
    public boolean isAutoRequestFocus() { return autoRequestFocus; }
    public ICountDownView getCountDownView() { return countDownView; }
    public ILoadingView getLoadingView() { return loadingView; }
    /** Corner of the count-down: 0 top right, 1 top left, 2 bottom left, 3 bottom right. */
    public int getRules() { return rules; }
    public int getLeftOrRightMargin() { return leftOrRightMargin; }
    public int getTopOrBottomMargin() { return topOrBottomMargin; }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String v) { slot.codeId = v; return this; }
        public Builder setExtPackageName(String v) { slot.extPackageName = v; return this; }
        public Builder setMediaId(String v) { slot.mediaId = v; return this; }
        public Builder setAdCount(int v) { slot.adCount = v; return this; }
        public Builder setMute(boolean v) { slot.mute = v; return this; }
        public Builder setDisplay(boolean v) { slot.display = v; return this; }
        public Builder setDisplayCountDown(boolean v) { slot.displayCountDown = v; return this; }
        public Builder setAutoRequestFocus(boolean v) { slot.autoRequestFocus = v; return this; }
        public Builder setCountDownView(ICountDownView v) { slot.countDownView = v; return this; }
        public Builder setLoadingView(ILoadingView v) { slot.loadingView = v; return this; }

        public AdSlot build() {
            return slot;
        }
    }
}
