package com.dralatro.vad.config;

/**
 * How readily a frame is taken for silence (the detector's modes run from 0 to 3).
 */
public enum Mode {
    /**
     * Only mode 3, the top of the 0 to 3 range, is offered.
     */
    VERY_AGGRESSIVE(3);

    private final int value;

    Mode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
