/*
 * Records mono 16-bit PCM from the microphone on a background thread and hands each frame to a
 * callback. The samples are written to "<path>.temp", which becomes a WAV file at the given path
 * once stopped. start launches a RecordThread, and stop clears the volatile flag that the thread's
 * loop polls. onFrame runs on the record thread, while onComplete and onError are posted to the
 * main looper.
 */
package com.dralatro.vad.record;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.dralatro.vad.util.WavUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RbRecorder {

    /**
     * The error codes delivered through AudioCallback.onError.
     */
    public static final int ERROR_RECORDING_NOT_STOPPED = -1;
    public static final int ERROR_INVALID_FILE_PATH = -2;
    public static final int ERROR_RECORDING_FAILED = -3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int SAMPLE_RATE;
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private final int BUFFER_SIZE;
    private final int FRAME_SIZE;
    private AudioCallback mAudioCallback = null;
    private volatile boolean isRecording = false;

    public RbRecorder(int sampleRate) {
        SAMPLE_RATE = sampleRate;
        // getMinBufferSize returns a byte count, and this constructor reuses that number as the
        // frame length in samples.
        BUFFER_SIZE = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
        FRAME_SIZE = BUFFER_SIZE;
    }

    /**
     * frameSize is the number of samples per read and per onFrame call, for example 320 from
     * VadRecorder.
     */
    public RbRecorder(int sampleRate, int frameSize) {
        SAMPLE_RATE = sampleRate;
        BUFFER_SIZE = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
        FRAME_SIZE = frameSize;
    }

    public void setOnAudioCallback(AudioCallback callback) {
        mAudioCallback = callback;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * A start during a recording only reports ERROR_RECORDING_NOT_STOPPED and leaves the current
     * one running. The flag is set before the thread starts, so an immediate second call is also
     * refused.
     */
    public void start(String audioPath) {
        if (isRecording) {
            notifyError(ERROR_RECORDING_NOT_STOPPED);
        } else {
            isRecording = true;
            new RecordThread(audioPath).start();
        }
    }

    /**
     * Only clears the flag. The thread finishes its current frame, then builds the WAV file, and
     * the outcome arrives later through the callback.
     */
    public void stop() {
        isRecording = false;
    }

    @SuppressLint("MissingPermission")
    private class RecordThread extends Thread {
        private String audioPath;
        private AudioRecord audioRecord;

        public RecordThread(String audioPath) {
            this.audioPath = audioPath;
            // The AudioRecord is built on the calling thread, so it exists even when the file
            // cannot be opened; that path releases it.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);
        }

        @Override
        public void run() {
            String filePath = audioPath + ".temp";
            FileOutputStream fOs;
            try {
                fOs = new FileOutputStream(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Clearing the flag here lets a later start succeed.
                isRecording = false;
                audioRecord.release();
                notifyError(ERROR_INVALID_FILE_PATH);
                return;
            }

            try {
                audioRecord.startRecording();
                while (isRecording) {
                    // A fresh array per frame means a callback that keeps a reference never sees
                    // it overwritten.
                    short[] frame = new short[FRAME_SIZE];
                    audioRecord.read(frame, 0, frame.length);
                    // The callback runs synchronously before the write. If it calls stop, this
                    // frame is still written and the loop ends afterwards.
                    notifyData(frame);
                    fOs.write(short2byte(frame));
                    fOs.flush();
                }
                audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
                isRecording = false;
                notifyError(ERROR_RECORDING_FAILED);
                // The error ends the recording: no header, no completion.
                return;
            } finally {
                // The finally block also runs on the early return after an error, so the stream is
                // always closed and the AudioRecord released.
                try {
                    fOs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                audioRecord.release();
                audioRecord = null;
            }

            // Prepend the WAV header to the raw PCM data, then move it to the final path.
            File f = new File(filePath);
            // The file length is the raw PCM byte count. For example, 2 s at 16 kHz mono 16-bit is
            // 64000 bytes. The 1 channel and 16 bits match the recording format.
            byte[] header = WavUtil.generateWavFileHeader((int) f.length(), SAMPLE_RATE, 1, 16);
            WavUtil.writeHeader(f, header);
            // If the rename fails, an error is reported instead of completion, and the data stays
            // in the temp file.
            if (!f.renameTo(new File(audioPath))) {
                notifyError(ERROR_INVALID_FILE_PATH);
            } else {
                notifyComplete();
            }
        }
    }

    // Little-endian 16-bit PCM.
    private byte[] short2byte(short[] sData) {
        int shortArrayLen = sData.length;
        byte[] bData = new byte[shortArrayLen * 2];
        for (int i = 0; i < shortArrayLen; i++) {
            bData[i * 2] = (byte) (sData[i] & 0xff);
            // The cast keeps only the low byte of the shifted value. For example, -2 (0xFFFE)
            // becomes the bytes FE, FF.
            bData[i * 2 + 1] = (byte) (sData[i] >> 8);
        }
        return bData;
    }

    /**
     * Unlike the other notifications, this is called directly on the record thread, not posted.
     */
    private void notifyData(short[] frame) {
        if (mAudioCallback != null) {
            mAudioCallback.onFrame(frame);
        }
    }

    private void notifyComplete() {
        if (mAudioCallback != null) {
            mHandler.post(() -> mAudioCallback.onComplete());
        }
    }

    private void notifyError(int errorCode) {
        if (mAudioCallback != null) {
            mHandler.post(() -> mAudioCallback.onError(errorCode));
        }
    }

    public interface AudioCallback {
        void onFrame(short[] frame);

        void onComplete();

        void onError(int errorCode);
    }


}
