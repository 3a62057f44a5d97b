package com.tencent.aai.model;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class AudioRecognizeResult {
    private final String text;

    public AudioRecognizeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
