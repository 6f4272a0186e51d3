package com.ixrerix.dvblive.player.protobuf.rule;

import com.ixrerix.dvblive.base.utils.IntValue;

/**
 * The pt of a play pingback: which playback event it reports.
 */
public enum PlayType implements IntValue {
    START(1),
    PAUSE(2),
    RESUME(3),
    SEEK(4),
    BLOCK(5),
    RESUME_AFTER_BLOCK(6),
    STOP(7),
    COMPLETE(8),
    ERROR(9);

    private final int value;

    PlayType(int value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return value;
    }
}
