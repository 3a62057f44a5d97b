/*
 * Streams one recording to the recognition service in numbered slices. run packs each sample read
 * from the recognizer's PCM source into little-endian bytes, posts each full slice through send
 * and reports its text. The loop ends when the source reports its end or cancel sets the flag.
 * Unless cancelled, the remaining bytes then go out as the end slice. All posts share one voice id
 * and a rising sequence number. The result listener must be set before run, because it is called
 * without a null check; the state listener may stay null.
 */
package com.tencent.aai.custom.task;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.config.ClientConfiguration;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ClientExceptionType;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;
import com.tencent.aai.task.AudioRecognizer;
import com.tencent.aai.task.config.UserInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One real-time recognition: reads the audio source, posts it slice by slice to the recognition
 * service and reports the text so far of each slice; once the audio has ended (stop) it posts the
 * last slice and reports the whole text. cancel ends it without a result.
 */
public class AudioRecognizeTask implements Runnable {
    private static final MediaType PCM = MediaType.parse("application/octet-stream");

    private final AudioRecognizeRequest request;
    private final AudioRecognizer recognizer;
    private final UserInfo userInfo;
    private final OkHttpClient client;
    /**
     * Made once per task and sent with every slice, so all posts of this recording carry the same
     * id.
     */
    private final String voiceId = UUID.randomUUID().toString();
    private AudioRecognizeResultListener resultListener;
    private AudioRecognizeStateListener stateListener;
    private volatile boolean cancelled;

    public AudioRecognizeTask(AudioRecognizeRequest request, AudioRecognizeConfiguration configuration,
                              AudioRecognizer recognizer, UserInfo userInfo, OkHttpClient client,
                              AbsCredentialProvider credentialProvider) {
        this.request = request;
        this.recognizer = recognizer;
        this.userInfo = userInfo;
        this.client = client;
    }

    public void setAudioRecognizeResultListener(AudioRecognizeResultListener listener) {
        resultListener = listener;
    }

    public void setAudioRecognizeStateListener(AudioRecognizeStateListener listener) {
        stateListener = listener;
    }

    /** Stops the audio source; the audio left is sent and the whole text reported. */
    public void stop() {
        recognizer.getPcmAudioDataSource().stop();
    }

    /**
     * The flag is set before the source stops, so the loop and the error handlers already see it
     * when the read ends or fails.
     */
    public void cancel() {
        cancelled = true;
        recognizer.getPcmAudioDataSource().stop();
    }

    @Override
    public void run() {
        PcmAudioDataSource source = recognizer.getPcmAudioDataSource();
        // Sixteen samples per millisecond of slice time, with at least 20 ms: a slice time of 40
        // gives 640 samples (1280 bytes), and 0 or 10 gives 320.
        int sliceSamples = 16 * Math.max(recognizer.getSliceTime(), 20);
        short[] buffer = new short[sliceSamples];
        ByteArrayOutputStream slice = new ByteArrayOutputStream();
        int seq = 0;
        try {
            source.start();
            if (stateListener != null) stateListener.onStartRecord(request);
            // A read of zero means no audio yet, so the loop waits 10 ms and tries again; a
            // negative count or the flag ends it.
            for (int count; !cancelled && (count = source.read(buffer, buffer.length)) >= 0; ) {
                if (count == 0) {
                    Thread.sleep(10);
                    continue;
                }
                // ByteArrayOutputStream.write keeps the low eight bits, so each sample goes out
                // low byte first: 0x1234 becomes 0x34, 0x12.
                for (int i = 0; i < count; i++) {
                    slice.write(buffer[i]);
                    slice.write(buffer[i] >> 8);
                }
                // The size is checked only after a whole read, so with sliceSamples 320, reads of
                // 300 and then 320 post 620 samples at once.
                if (slice.size() >= sliceSamples * 2) {
                    String text = send(slice.toByteArray(), seq, false);
                    resultListener.onSliceSuccess(request, new AudioRecognizeResult(text), seq++);
                    slice.reset();
                }
            }
            if (stateListener != null) stateListener.onStopRecord(request);
            if (cancelled) return;
            // The end slice is posted even when empty, as when the last read filled a slice
            // exactly, and it takes the number after the last sent slice.
            String text = send(slice.toByteArray(), seq, true);
            resultListener.onSegmentSuccess(request, new AudioRecognizeResult(text), seq);
            resultListener.onSuccess(request, text);
        } catch (ServerException e) {
            // Errors after cancel are dropped, since stopping the source is how cancel ends the
            // loop.
            if (!cancelled) resultListener.onFailure(request, null, e, e.getMessage());
        } catch (ClientException e) {
            if (!cancelled) resultListener.onFailure(request, e, null, null);
        } catch (IOException | InterruptedException e) {
            if (!cancelled) {
                resultListener.onFailure(request,
                        new ClientException(ClientExceptionType.AUDIO_RECOGNIZE_NETWORK_ERROR), null, null);
            }
        } finally {
            source.stop();
        }
    }

    /** Posts one slice of 16-bit little-endian PCM; returns the text recognised so far. */
    private String send(byte[] pcm, int seq, boolean end) throws IOException, ServerException {
        String url = ClientConfiguration.getServerUrl() + "slice?appid=" + userInfo.getAppId()
                + "&voice_id=" + voiceId + "&seq=" + seq + "&end=" + (end ? 1 : 0);
        Request post = new Request.Builder().url(url).post(RequestBody.create(PCM, pcm)).build();
        try (Response response = client.newCall(post).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            try {
                JSONObject json = new JSONObject(body);
                // A reply counts only when the HTTP status is 2xx and the JSON code is 0; a
                // missing code reads as -1 and fails, and the error code falls back to the HTTP
                // status only when the JSON has none.
                if (!response.isSuccessful() || json.optInt("code", -1) != 0) {
                    throw new ServerException(json.optInt("code", response.code()), json.optString("message"));
                }
                return json.optString("text");
            } catch (org.json.JSONException e) {
                throw new ServerException(response.code(), body);
            }
        }
    }
}
