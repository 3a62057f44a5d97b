/*
 * Singleton that records the microphone and runs real-time recognition with the AAI client at the
 * same time. startRecognize reads the current listener's wav path and makes a Take, which is both
 * the request's audio source and its result listener. The Take starts RbRecorder, queues each
 * frame the recorder hands it, and feeds those frames to the recognizer through read. Partial and
 * segment results are posted to the main thread as they come. The final text and the wav file are
 * reported once recording and recognition have both ended. setRecognizeListener has to be called
 * before startRecognize, which reads the listener at that moment.
 */
package com.dralatro.recitesquare.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatro.recitesquare.AppConf;
import com.dralatro.vad.record.RbRecorder;
import com.tencent.aai.AAI;
import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.config.ClientConfiguration;
import com.tencent.aai.custom.AAIImpl;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 语音识别：录下麦克风的 16 kHz 单声道音频到监听者给出的 wav 文件，同时交给实时识别，
 * 结果在主线程回调。整段识别结果先于录音文件回调。
 */
public class VoiceRecognizer {
    private static final int SAMPLE_RATE = 16000;
    /**
     * Samples per frame: 320 at 16 kHz is 20 ms of audio.
     */
    private static final int FRAME_SIZE = 320;
    private static VoiceRecognizer instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AAI aai;
    private RecognizeListener listener;

    public interface RecognizeListener {
        void onAsrStart();

        void onAsrPartialResult(String result, int flag);

        void onAsrFinalResult(String result, int flag);

        void onAsrAllFinalResult(String result);

        void onAsrStopRecord(File wavFile);

        void onAsrTimeOut();

        void onAsrExit();

        String getWavFilePath();
    }

    /**
     * Made on the first call; synchronized so two threads cannot create two instances.
     */
    public static synchronized VoiceRecognizer getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceRecognizer();
        }
        return instance;
    }

    /**
     * Runs once, from getInstance, so the URL and app id are read from AppConf only at that time.
     */
    private VoiceRecognizer() {
        ClientConfiguration.setServerUrl(AppConf.INSTANCE.getAsrUrl());
        aai = new AAIImpl(AppConf.INSTANCE.getAppId(), 0, "", "", "", null);
    }

    public void setRecognizeListener(RecognizeListener listener) {
        this.listener = listener;
    }

    public void startRecognize() {
        // Captured here, so a listener set later does not get this take's callbacks.
        final RecognizeListener l = listener;
        File wav = new File(l.getWavFilePath());
        // Creates the folders the recorder will write into.
        wav.getParentFile().mkdirs();
        Take take = new Take(wav, l);
        // The same Take is both the request's PCM source and the listener for its results.
        aai.startAudioRecognize(new AudioRecognizeRequest(take), take);
        // Posted, so onAsrStart runs on the main thread after this method returns, even when
        // startRecognize itself was called there.
        mainHandler.post(l::onAsrStart);
    }

    public void stopRecognize() {
        // Ends the current take. The listener still gets the final text and the file once both the
        // recording and the recognition report that they are done.
        aai.stopAudioRecognize();
    }

    /**
     * One recording: the microphone's frames go to the wav file and to the recognition, which
     * reads them as its audio source. Reported once both the file and the text are done.
     */
    private class Take implements PcmAudioDataSource, AudioRecognizeResultListener, RbRecorder.AudioCallback {
        private final File wav;
        private final RecognizeListener l;
        private final RbRecorder recorder = new RbRecorder(SAMPLE_RATE, FRAME_SIZE);
        /**
         * Frames pass from onFrame, which adds them, to read, which polls them; the concurrent
         * queue lets the two run on different threads.
         */
        private final ConcurrentLinkedQueue<short[]> frames = new ConcurrentLinkedQueue<>();
        /**
         * volatile because read checks it and may run on another thread than the one that sets it.
         */
        private volatile boolean recorded;
        /**
         * Set only inside runnables posted to the main thread, like report's other callers.
         */
        private boolean recognized;
        private String text;

        Take(File wav, RecognizeListener l) {
            this.wav = wav;
            this.l = l;
            recorder.setOnAudioCallback(this);
        }

        @Override
        public void start() throws ClientException {
            // Called through the PcmAudioDataSource interface; the recorder writes the wav file
            // itself and hands each frame to onFrame.
            recorder.start(wav.getPath());
        }

        @Override
        public int read(short[] buffer, int length) {
            int count = 0;
            short[] frame;
            // Copies whole frames only while a full FRAME_SIZE still fits: with length 1000 it
            // takes three frames, 960 samples, and stops because a fourth would need 1280.
            while (count + FRAME_SIZE <= length && (frame = frames.poll()) != null) {
                System.arraycopy(frame, 0, buffer, count, frame.length);
                count += frame.length;
            }
            // Returns -1, the end of the audio, only once recording is over and the queue is
            // empty; otherwise 0 just means no frame has arrived yet.
            return count == 0 && recorded && frames.isEmpty() ? -1 : count;
        }

        @Override
        public void stop() {
            // The recorder's onComplete or onError follows later and marks the recording done.
            recorder.stop();
        }

        @Override
        public void onFrame(short[] frame) {
            frames.add(frame);
        }

        /** On the main thread, once the wav file is written. */
        @Override
        public void onComplete() {
            recorded = true;
            report();
        }

        @Override
        public void onError(int errorCode) {
            // An error also counts as the end of recording, so the take can still report.
            recorded = true;
            report();
        }

        @Override
        public void onSliceSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int seq) {
            // The result's sequence number is passed on as flag.
            mainHandler.post(() -> l.onAsrPartialResult(result.getText(), seq));
        }

        @Override
        public void onSegmentSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int seq) {
            mainHandler.post(() -> l.onAsrFinalResult(result.getText(), seq));
        }

        @Override
        public void onSuccess(AudioRecognizeRequest request, String result) {
            // Changed on the main thread, where onComplete also calls report, so the two flags are
            // never updated at the same moment.
            mainHandler.post(() -> {
                text = result;
                recognized = true;
                report();
            });
        }

        @Override
        public void onFailure(AudioRecognizeRequest request, ClientException clientException,
                              ServerException serverException, String response) {
            mainHandler.post(() -> {
                // text is never set on failure, so onAsrAllFinalResult then gets null.
                l.onAsrExit();
                recognized = true;
                report();
            });
        }

        private void report() {
            // Whichever of the recording or the recognition ends second triggers the report, with
            // the final text first and the file second.
            if (recorded && recognized) {
                l.onAsrAllFinalResult(text);
                l.onAsrStopRecord(wav);
            }
        }
    }
}
