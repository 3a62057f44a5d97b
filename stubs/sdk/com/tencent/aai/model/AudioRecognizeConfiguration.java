package com.tencent.aai.model;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class AudioRecognizeConfiguration {
    private final int sliceTime;

    private AudioRecognizeConfiguration(Builder builder) {
        sliceTime = builder.sliceTime;
    }

    public int getAudioFlowSilenceTimeOut() {
        return 5000;
    }

    public int getMinVolumeCallbackTime() {
        return 80;
    }

    public boolean getSilentDetectTimeOut() {
        return false;
    }

    /** Milliseconds of audio sent in each request. */
    public int getSliceTime() {
        return sliceTime;
    }

    public boolean isSilentDetectTimeOutAutoStop() {
        return false;
    }

    public static class Builder {
        private int sliceTime = 200;

        public AudioRecognizeConfiguration build() {
            return new AudioRecognizeConfiguration(this);
        }
    }
}
