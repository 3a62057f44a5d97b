/*
 * Combines RbRecorder and RbVad at 16 kHz with 20 ms frames so that a recording ends on its own.
 * It stops when silence before any speech reaches the front limit, when silence after speech
 * reaches the back limit, or when an optional time limit passes. Frames are analysed on the record
 * thread. The outcome is reported from RbRecorder's main-thread completion as onFrontVad,
 * onBackVad or onComplete, and errors are passed through.
 */
package com.dralatro.vad.record;

import com.dralatro.vad.RbVad;
import com.dralatro.vad.config.FrameSize;
import com.dralatro.vad.config.Mode;
import com.dralatro.vad.config.SampleRate;
import com.dralatro.vad.config.VadCfg;

public class VadRecorder {

    private final RbRecorder recorder;
    private final RbVad vad;

    private AudioCallback mAudioCallback = null;
    /**
     * The limits are in milliseconds. A non-positive timeout disables the time limit.
     */
    private int mFrontVad = 2000;
    private int mBackVad = 2000;
    private int mRecordTimeOut = -1;

    /**
     * isFront stays true until the first confirmed speech; it selects which silence limit applies
     * and which callback fires. hasVad marks a silence-triggered stop.
     */
    private boolean isFront = true;
    private boolean hasVad = false;
    private boolean vadEnable = true;
    private boolean destroyed = false;
    private int recordTime = 0;

    public VadRecorder() {
        VadCfg vadCfg = new VadCfg.Builder()
                .sampleRate(SampleRate.SAMPLE_RATE_16K)
                .frameSize(FrameSize.FRAME_SIZE_320)
                .mode(Mode.VERY_AGGRESSIVE)
                .build();
        vad = new RbVad(vadCfg);
        recorder = new RbRecorder(vadCfg.sampleRate.getValue(), vadCfg.frameSize.getValue());
        recorder.setOnAudioCallback(new RbRecorder.AudioCallback() {
            @Override
            public void onFrame(short[] frame) {
                // Each frame adds 320 × 1000 / 16000 = 20 ms, so a 60000 ms timeout stops after
                // 3000 frames.
                recordTime += vadCfg.frameSize.getValue() * 1000 / vadCfg.sampleRate.getValue();
                if (mRecordTimeOut > 0 && recordTime >= mRecordTimeOut) {
                    stop();
                    return;
                }
                // With the VAD disabled, only the timeout or a manual stop ends recording, and the
                // end is reported through onComplete.
                if (!vadEnable) {
                    return;
                }
                boolean isSpeech;
                // The VAD is freed by destroy() between frames, never in the middle of one.
                synchronized (vad) {
                    if (destroyed) {
                        return;
                    }
                    isSpeech = vad.onFrame(frame);
                }
                if (isFront && isSpeech) {
                    isFront = false;
                }
                // In the front phase, short unconfirmed speech bursts do not clear the silence
                // count. With the default 2000 ms, 100 silent 20 ms frames end the recording.
                if (isFront && vad.getSilenceMS() >= mFrontVad) {
                    hasVad = true;
                    stop();
                } else if (!isFront && vad.getSilenceMS() >= mBackVad) {
                    hasVad = true;
                    stop();
                }
            }

            @Override
            public void onComplete() {
                // Runs on the main thread after the WAV file is finalized. A stop by timeout or
                // stop() leaves hasVad false and reports plain completion.
                if (hasVad) {
                    if (isFront) {
                        notifyFrontVad();
                    } else {
                        notifyBackVad();
                    }
                } else {
                    notifyComplete();
                }
            }

            @Override
            public void onError(int errorCode) {
                notifyError(errorCode);
            }
        });
    }

    public void setVadEnable(boolean enable) {
        vadEnable = enable;
    }

    public void setFrontVad(int frontVad) {
        mFrontVad = frontVad;
    }

    public void setBackVad(int backVad) {
        mBackVad = backVad;
    }

    public void setRecordTimeOut(int recordTimeOut) {
        mRecordTimeOut = recordTimeOut;
    }

    public void setOnAudioCallback(AudioCallback callback) {
        mAudioCallback = callback;
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    public void start(String audioPath) {
        // A start refused while recording leaves the running recording's state alone.
        if (!recorder.isRecording()) {
            isFront = true;
            hasVad = false;
            recordTime = 0;
            vad.reset();
        }
        recorder.start(audioPath);
    }

    /**
     * Asynchronous: the result arrives later through AudioCallback.
     */
    public void stop() {
        recorder.stop();
    }

    /**
     * The VAD is freed once the record thread is done with its current frame.
     */
    public void destroy() {
        stop();
        synchronized (vad) {
            // The flag is set under the same lock that onFrame uses, so any frame that takes the
            // lock afterwards returns without touching the freed handle.
            destroyed = true;
            vad.destroy();
        }
    }

    private void notifyFrontVad() {
        if (mAudioCallback != null) {
            mAudioCallback.onFrontVad();
        }
    }

    private void notifyBackVad() {
        if (mAudioCallback != null) {
            mAudioCallback.onBackVad();
        }
    }

    private void notifyComplete() {
        if (mAudioCallback != null) {
            mAudioCallback.onComplete();
        }
    }

    private void notifyError(int errorCode) {
        if (mAudioCallback != null) {
            mAudioCallback.onError(errorCode);
        }
    }

    public interface AudioCallback {
        void onFrontVad();

        void onBackVad();

        void onComplete();

        void onError(int errorCode);
    }

}
