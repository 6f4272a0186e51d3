package com.melsadex.join.homed.stbportal.ui;

/**
 * A line that handles a digit key itself (0-9), e.g. to open its n-th item.
 */
public interface INumberShortcut {
    /**
     * True when the digit was used.
     */
    boolean onNumberKey(int number);
}
