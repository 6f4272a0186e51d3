/*
 * Four video types, each carrying a fixed number from 1 to 4 that intValue() returns; ordinal()
 * counts from 0 instead.
 */
package com.ixrerix.dvblive.player.protobuf.rule;

import com.ixrerix.dvblive.base.utils.IntValue;

/**
 * The vt of a play pingback.
 */
public enum VideoType implements IntValue {
    LIVE(1),
    TIME_SHIFT(2),
    PLAYBACK(3),
    VOD_PAY(4);

    private final int value;

    VideoType(int value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return value;
    }
}
