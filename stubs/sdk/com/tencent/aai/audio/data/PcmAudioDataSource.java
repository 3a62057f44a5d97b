package com.tencent.aai.audio.data;

import com.tencent.aai.exception.ClientException;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public interface PcmAudioDataSource {
    void start() throws ClientException;

    /** Up to length samples of 16 kHz mono PCM; 0 while none is ready, -1 once the audio has ended. */
    int read(short[] buffer, int length);

    void stop();
}
