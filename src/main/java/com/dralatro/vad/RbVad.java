/*
 * Wraps a native voice-activity detector. Native code classifies each audio frame as speech or
 * not, and Java smooths the result by counting milliseconds of speech and silence. The constructor
 * creates the native handle and sets its mode. onFrame is called once per frame and reset between
 * recordings. destroy frees the handle and should come last.
 */
package com.dralatro.vad;

import com.dralatro.vad.config.VadCfg;

public class RbVad {
    private static final int SPEECH_DURATION = 50;
    private static final int SILENCE_DURATION = 0;

    private final VadJni vadJni;
    private final long nativeHandle;
    private final int mSampleRate;
    private final int mFrameSize;
    private final int mFrameMS;

    private int speechMS = 0;
    private int silenceMS = 0;

    public RbVad(VadCfg cfg) {
        mSampleRate = cfg.sampleRate.getValue();
        mFrameSize = cfg.frameSize.getValue();

        // Gives the frame length in ms. For example, 320 samples at 16000 Hz is 320 / 16 = 20 ms,
        // and 80 samples at 8 kHz is 10 ms.
        mFrameMS = mFrameSize / (mSampleRate / 1000);
        vadJni = new VadJni();
        nativeHandle = vadJni.nativeInit();
        vadJni.nativeSetMode(nativeHandle, cfg.mode.getValue());
    }

    public void reset() {
        speechMS = 0;
        silenceMS = 0;
    }

    /**
     * The count grows over consecutive non-speech frames. It is cleared only by reset or once
     * speech is confirmed; unconfirmed speech frames leave it unchanged.
     */
    public int getSilenceMS() {
        return silenceMS;
    }

    public boolean onFrame(short[] audioData) {
        return isContinuousSpeech(predict(audioData));
    }

    private boolean predict(short[] audioData) {
        return vadJni.nativeIsSpeech(nativeHandle, mSampleRate, mFrameSize, audioData);
    }

    // Accumulates speech/silence time; speech counts only once it lasts longer than SPEECH_DURATION.
    private boolean isContinuousSpeech(boolean isCurSpeech) {
        if (isCurSpeech) {
            this.speechMS += mFrameMS;
            // With 20 ms frames, the first two speech frames reach 20 and 40 ms and return false.
            // The third reaches 60 > 50 and returns true.
            if (this.speechMS > SPEECH_DURATION) {
                this.silenceMS = 0;
                return true;
            } else {
                return false;
            }
        } else {
            this.silenceMS += mFrameMS;
            // With SILENCE_DURATION at 0, a single silent frame exceeds it whenever mFrameMS is
            // positive, so it resets the speech count and returns false.
            if (this.silenceMS > SILENCE_DURATION) {
                this.speechMS = 0;
                return false;
            } else {
                return this.speechMS > SPEECH_DURATION;
            }
        }
    }

    /**
     * The handle must not reach predict after this; VadRecorder's destroyed flag enforces that.
     */
    public void destroy() {
        vadJni.nativeDestroy(nativeHandle);
    }

}
