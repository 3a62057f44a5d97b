/*
 * Three sample rates in hertz, 8000, 16000 and 48000, each read through getValue.
 */
package com.dralatro.vad.config;

/**
 * Samples a second.
 */
public enum SampleRate {
    SAMPLE_RATE_8K(8000), SAMPLE_RATE_16K(16000), SAMPLE_RATE_48K(48000);

    private final int value;

    SampleRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
