/*
 * Runs speech-recognition tasks for one caller while every instance shares one HTTP client. Each
 * instance runs its tasks one at a time on its own single-thread executor. All instances share one
 * static OkHttpClient, guarded by a reference count under the class lock. The constructor takes a
 * reference, and release gives it back and drops the client once no instance holds one. A start
 * call builds a recognizer and a task from the request and configuration, keeps the task so stop
 * or cancel can reach it, and submits it.
 */
package com.tencent.aai.custom.task;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ClientExceptionType;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.task.AudioRecognizer;
import com.tencent.aai.task.config.HttpConfig;
import com.tencent.aai.task.config.UserInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

public final class TaskManager {


    private String TAG = TaskManager.class.getName();

    /**
     * 用户信息
     */
    private UserInfo userInfo;
    /**
     * http 配置
     */
    private HttpConfig httpConfig;
    /**
     * 凭证提供者
     */
    private final AbsCredentialProvider credentialProvider;
    /**
     * Excutors
     */
    private final ExecutorService taskExecutors;

    /**
     * Static, so every instance hands the same client to its tasks; it is built lazily in
     * getOkHttpClient and set to null when the last instance is released.
     */
    private volatile static OkHttpClient okHttpClient;

    /**
     * 共享 OkHttpClient 的引用计数，计数归零时释放客户端
     */
    private volatile static int OkHttpClientCount = 0;


    /**
     * Each construction raises the shared reference count by one, and each release lowers it by
     * one, so the client lives while any instance is unreleased.
     */
    public TaskManager(UserInfo userInfo, HttpConfig httpConfig, AbsCredentialProvider credentialProvider) {
        this.userInfo = userInfo;
        this.httpConfig = httpConfig;
        this.credentialProvider = credentialProvider;
        okHttpClient = getOkHttpClient();
        // A single-thread executor runs submitted tasks one after another in submit order; a task
        // submitted while another runs waits in the queue.
        taskExecutors = Executors.newSingleThreadExecutor();
    }
    /**
     * 获取okhttpClient单例
     */
    private OkHttpClient getOkHttpClient() {
        // The class lock makes the count update and the null check one step, so two instances
        // constructed at once still build only one client.
        synchronized (TaskManager.class) {
            ++OkHttpClientCount;
            if (okHttpClient == null) {
                final OkHttpClient.Builder builder = new OkHttpClient.Builder().followRedirects(false)
                        .followSslRedirects(false)
                        .retryOnConnectionFailure(true)
                        .cache(null)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                // The platform default verifier is fetched on each verify call
                                // rather than once, so a default set later still applies to new
                                // connections.
                                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                                return hv.verify(hostname, session);
                            }
                        });

                // The timeouts of the first instance's HttpConfig apply to every later instance,
                // because the builder runs only while the client is null.
                builder.connectTimeout(httpConfig.getHttpConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(httpConfig.getHttpReadTimeout(), TimeUnit.MILLISECONDS)
                        .writeTimeout(httpConfig.getHttpWriteTimeout(), TimeUnit.MILLISECONDS);
                okHttpClient = builder.build();
            }

            return okHttpClient;
        }
    }
    /**
     * Holds only the most recently started task; each start overwrites it, so stop and cancel
     * reach the latest task and not earlier ones still queued or running.
     */
    AudioRecognizeTask audioRecognizeTask;
    public void startAudioRecognizeRequest(final AudioRecognizeRequest request,
                                           AudioRecognizeResultListener audioRecognizeResultListener,
                                           AudioRecognizeStateListener audioRecognizeStateListener,
                                           AudioRecognizeConfiguration recognizeConfiguration) {
        synchronized (this) {

            // 检查请求
            if (request == null) {
                // The result listener must be non-null, since both early-exit checks report
                // through it; here the request passed back is itself null.
                audioRecognizeResultListener.onFailure(request, new ClientException(ClientExceptionType.AUDIO_RECOGNIZE_REQUEST_NULL), null, null);
                return;
            }
            // 检查音频源
            PcmAudioDataSource dataSource = request.getPcmAudioDataSource();
            if (dataSource == null) {
                audioRecognizeResultListener.onFailure(request, new ClientException(ClientExceptionType.AUDIO_SOURCE_DATA_NULL), null, null);
                return;
            }
            // recognizeConfiguration is read without a null check, so it must be non-null; the
            // data source checked above is handed to the recognizer.
            AudioRecognizer audioRecognizer = new AudioRecognizer.Builder()
                    .audioFlowSilenceTimeOut(recognizeConfiguration.getAudioFlowSilenceTimeOut())
                    .minVolumeCallbackTime(recognizeConfiguration.getMinVolumeCallbackTime())
                    .silentDetectTimeOut(recognizeConfiguration.getSilentDetectTimeOut())
                    .sliceTime(recognizeConfiguration.getSliceTime())
                    .setSilentDetectTimeOutAutoStop(recognizeConfiguration.isSilentDetectTimeOutAutoStop())
                    .pcmAudioDataSource(dataSource)
                    .build();
            audioRecognizeTask = new AudioRecognizeTask(
                    request,
                    recognizeConfiguration,
                    audioRecognizer,
                    userInfo,
                    okHttpClient, credentialProvider);
            audioRecognizeTask.setAudioRecognizeResultListener(audioRecognizeResultListener);
            audioRecognizeTask.setAudioRecognizeStateListener(audioRecognizeStateListener);
            // Returns at once; the task runs later on the executor thread and reports through the
            // two listeners set just before.
            taskExecutors.submit(audioRecognizeTask);
        }
    }

    public boolean stopAudioRecognizeRequest() {
        synchronized (this) {
            if (audioRecognizeTask != null) {
                audioRecognizeTask.stop();
                // Clearing the field makes a second stop, or a later cancel, return false instead
                // of acting on the same task twice.
                audioRecognizeTask = null;
                return true;
            }
            return false;
        }
    }

    public boolean cancelAudioRecognizeRequest() {
        synchronized (this) {
            if (audioRecognizeTask != null) {
                audioRecognizeTask.cancel();
                audioRecognizeTask = null;
                return true;
            }
            return false;
        }
    }

    public void release() {
        synchronized (this) {
            // The current task is cancelled before shutdown; shutdown still lets queued tasks run,
            // but a later start would fail because submit rejects work after shutdown.
            cancelAudioRecognizeRequest();
            taskExecutors.shutdown();
        }
        synchronized (TaskManager.class) {
            --OkHttpClientCount;
            // With two live instances the count is 2: releasing one leaves 1 and keeps the client,
            // releasing the other leaves 0 and nulls it, so the next constructor builds a fresh
            // client with its own timeouts.
            if (okHttpClient != null && OkHttpClientCount < 1) {
                okHttpClient = null;
            }
        }
    }
}
