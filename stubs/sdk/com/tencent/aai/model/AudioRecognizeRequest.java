package com.tencent.aai.model;

import com.tencent.aai.audio.data.PcmAudioDataSource;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class AudioRecognizeRequest {
    private final PcmAudioDataSource source;

    public AudioRecognizeRequest(PcmAudioDataSource source) {
        this.source = source;
    }

    public PcmAudioDataSource getPcmAudioDataSource() {
        return source;
    }
}
