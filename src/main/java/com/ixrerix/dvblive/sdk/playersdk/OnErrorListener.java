package com.ixrerix.dvblive.sdk.playersdk;

public interface OnErrorListener {
    /**
     * @param errorCode e.g. "600201-04C001"
     */
    void onError(IPlayerCore playerCore, String errorCode);
}
