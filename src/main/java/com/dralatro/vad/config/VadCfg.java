/*
 * Holds the sample rate, frame size and detector mode. Instances are created only by Builder,
 * whose build validates the rate and frame-size pairing. The defaults are 16 kHz, 320 samples and
 * VERY_AGGRESSIVE.
 */
package com.dralatro.vad.config;

public class VadCfg {
    public SampleRate sampleRate;
    public FrameSize frameSize;
    public Mode mode;

    private VadCfg() {}

    /**
     * Each rate accepts exactly one frame size: 8k takes 80 samples (10 ms), 16k takes 320 (20 ms)
     * and 48k takes 960 (20 ms). Any other rate, including null, is rejected, and mode is not
     * checked.
     */
    public static void checkValid(VadCfg cfg) {
        if (cfg.sampleRate == SampleRate.SAMPLE_RATE_8K) {
            if (cfg.frameSize != FrameSize.FRAME_SIZE_80) {
                throw new IllegalArgumentException("8k sample rate only support 80 frame size");
            }
        } else if (cfg.sampleRate == SampleRate.SAMPLE_RATE_16K) {
            if (cfg.frameSize != FrameSize.FRAME_SIZE_320) {
                throw new IllegalArgumentException("16k sample rate only support 320 frame size");
            }
        } else if (cfg.sampleRate == SampleRate.SAMPLE_RATE_48K) {
            if (cfg.frameSize != FrameSize.FRAME_SIZE_960) {
                throw new IllegalArgumentException("48k sample rate only support 960 frame size");
            }
        } else {
            throw new IllegalArgumentException("Invalid sample rate");
        }
    }

    public static class Builder {
        private SampleRate sampleRate = SampleRate.SAMPLE_RATE_16K;
        private FrameSize frameSize = FrameSize.FRAME_SIZE_320;
        private Mode mode = Mode.VERY_AGGRESSIVE;

        public Builder sampleRate(SampleRate sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder frameSize(FrameSize frameSize) {
            this.frameSize = frameSize;
            return this;
        }

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Validation runs after the fields are copied, so an invalid pairing throws
         * IllegalArgumentException before the config is returned.
         */
        public VadCfg build() {
            VadCfg cfg = new VadCfg();

            cfg.sampleRate = sampleRate;
            cfg.frameSize = frameSize;
            cfg.mode = mode;
            checkValid(cfg);

            return cfg;
        }
    }

}
