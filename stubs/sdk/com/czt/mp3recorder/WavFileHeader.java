package com.czt.mp3recorder;

/** Stand-in for the mp3recorder fork (no registry serves it); encoding hands on to the served jump3r. */
public class WavFileHeader {
    private final int sampleRate;

    public WavFileHeader(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getmSampleRate() {
        return sampleRate;
    }
}
