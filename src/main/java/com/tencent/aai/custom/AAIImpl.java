/*
 * Implements the AAI speech-recognition interface by passing all work to one TaskManager. That
 * manager is built at construction from the user credentials, timeouts taken from
 * ClientConfiguration, and the credential provider. Each start overload fills in a default
 * AudioRecognizeConfiguration when none is given. It then cancels any running recognition before
 * handing the request to the task manager. stopAudioRecognize and cancelAudioRecognize return the
 * task manager's result unchanged. release frees the shared realtime helper first and the task
 * manager second.
 */
package com.tencent.aai.custom;

import com.tencent.aai.AAI;
import com.tencent.aai.asr.QcloudAsrRealtimeUtils;
import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.config.ClientConfiguration;
import com.tencent.aai.custom.task.TaskManager;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.task.config.HttpConfig;
import com.tencent.aai.task.config.UserInfo;

public class AAIImpl implements AAI {
    private final TaskManager taskManager;

    public AAIImpl(int appId, int sdkAppId, String credentialId, String credentialKey, String secretId, AbsCredentialProvider credentialProvider) {
        UserInfo userInfo = new UserInfo(appId, sdkAppId, credentialId, credentialKey, secretId);
        // The returned instance is discarded, so this is called only to set up the shared realtime
        // helper before the task manager exists. release frees that helper again.
        QcloudAsrRealtimeUtils.getInstance();
        // The connect, read and write timeouts are read from ClientConfiguration once, here at
        // construction, and passed to every request through the task manager.
        HttpConfig httpConfig = new HttpConfig(ClientConfiguration.getAudioRecognizeConnectTimeout(), ClientConfiguration.getAudioRecognizeReadTimeout(), ClientConfiguration.getAudioRecognizeWriteTimeout());
        this.taskManager = new TaskManager(userInfo, httpConfig, credentialProvider);
    }

    @Override
    public void startAudioRecognize(AudioRecognizeRequest audioRecognizeRequest, AudioRecognizeResultListener audioRecognizeResultListener) {
        // The two-argument form uses a default configuration and passes no state listener.
        startAudioRecognize(audioRecognizeRequest, audioRecognizeResultListener, new AudioRecognizeConfiguration.Builder().build());
    }

    @Override
    public void startAudioRecognize(AudioRecognizeRequest audioRecognizeRequest, AudioRecognizeResultListener audioRecognizeResultListener, AudioRecognizeConfiguration audioRecognizeConfiguration) {
        if (audioRecognizeConfiguration == null) {
            audioRecognizeConfiguration = new AudioRecognizeConfiguration.Builder().build();
        }
        // Cancels any recognition that is already running, so the new request doesn't overlap an
        // earlier one on the same task manager.
        cancelAudioRecognize();
        // Passes null for the state listener, so this overload reports results only and no state
        // changes.
        this.taskManager.startAudioRecognizeRequest(audioRecognizeRequest, audioRecognizeResultListener, null, audioRecognizeConfiguration);
    }

    @Override
    public void startAudioRecognize(AudioRecognizeRequest audioRecognizeRequest, AudioRecognizeResultListener audioRecognizeResultListener, AudioRecognizeStateListener audioRecognizeStateListener, AudioRecognizeConfiguration audioRecognizeConfiguration) {
        if (audioRecognizeConfiguration == null) {
            audioRecognizeConfiguration = new AudioRecognizeConfiguration.Builder().build();
        }
        cancelAudioRecognize();
        this.taskManager.startAudioRecognizeRequest(audioRecognizeRequest, audioRecognizeResultListener, audioRecognizeStateListener, audioRecognizeConfiguration);
    }

    @Override
    public boolean stopAudioRecognize() {
        return this.taskManager.stopAudioRecognizeRequest();
    }

    @Override
    public boolean cancelAudioRecognize() {
        return this.taskManager.cancelAudioRecognizeRequest();
    }

    @Override
    public void release() {
        // The static helper is released before the task manager. A later AAIImpl sets it up again
        // through getInstance in its constructor.
        QcloudAsrRealtimeUtils.release();
        this.taskManager.release();
    }
}
