package com.tencent.aai.task;

import com.tencent.aai.audio.data.PcmAudioDataSource;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class AudioRecognizer {
    private final int sliceTime;
    private final PcmAudioDataSource source;

    private AudioRecognizer(Builder builder) {
        sliceTime = builder.sliceTime;
        source = builder.source;
    }

    public int getSliceTime() {
        return sliceTime;
    }

    public PcmAudioDataSource getPcmAudioDataSource() {
        return source;
    }

    public static class Builder {
        private int sliceTime;
        private PcmAudioDataSource source;

        public Builder audioFlowSilenceTimeOut(int millis) {
            return this;
        }

        public Builder minVolumeCallbackTime(int millis) {
            return this;
        }

        public Builder silentDetectTimeOut(boolean detect) {
            return this;
        }

        public Builder sliceTime(int millis) {
            sliceTime = millis;
            return this;
        }

        public Builder setSilentDetectTimeOutAutoStop(boolean stop) {
            return this;
        }

        public Builder pcmAudioDataSource(PcmAudioDataSource source) {
            this.source = source;
            return this;
        }

        public AudioRecognizer build() {
            return new AudioRecognizer(this);
        }
    }
}
