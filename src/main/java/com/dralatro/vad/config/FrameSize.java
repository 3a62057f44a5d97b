/*
 * Three fixed frame lengths, each held as its sample count and read through getValue.
 */
package com.dralatro.vad.config;

/**
 * Samples a frame.
 */
public enum FrameSize {
    FRAME_SIZE_80(80), FRAME_SIZE_320(320), FRAME_SIZE_960(960);

    private final int value;

    FrameSize(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
