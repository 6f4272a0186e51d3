/*
 * Integer option of type 2 whose value string is current; the setters return this so calls can be
 * chained.
 */
package com.melsadex.cloud.model.treeinput;

public class NumberOption extends Option {
    public NumberOption() {
        super.type = 2;
    }

    public int min, max, current;
    public int step = 1;

    @Override
    public String getValue() {
        return String.valueOf(current);
    }

    public NumberOption range(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public NumberOption max(int step) {
        this.step = step;
        return this;
    }

    /**
     * Clamps against min and max as they are when called, so call range first: after range(0, 10),
     * current(15) stores 10, and before any range call every value becomes 0.
     */
    public NumberOption current(int current) {
        this.current = Math.max(min, Math.min(max, current));
        return this;
    }
}
