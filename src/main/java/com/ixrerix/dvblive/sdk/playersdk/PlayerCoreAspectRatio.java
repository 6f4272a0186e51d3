package com.ixrerix.dvblive.sdk.playersdk;

/** Aspect Fit Scale Settings.  */
public interface PlayerCoreAspectRatio {

    /**
     * Plain int constants with no range check; values run 0 to 2.
     */
    int FILL = 0;
    int KEEP = 1;
    int KEEP_WITHOUT_CUTOUT = 2;

}
