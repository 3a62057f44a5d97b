package com.tencent.aai;

import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public interface AAI {
    void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener);

    void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                             AudioRecognizeConfiguration configuration);

    void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                             AudioRecognizeStateListener stateListener, AudioRecognizeConfiguration configuration);

    boolean stopAudioRecognize();

    boolean cancelAudioRecognize();

    void release();
}
