package com.dralatro.recitesquare.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Mixes WAV files of one format (16-bit little-endian PCM) sample by sample, each scaled by its
 * rate, into raw PCM as long as the first file. Headers are skipped; shorter files count as
 * silence once they end.
 */
public class AudioMixer {
    public static final int ERROR_READ = 1;
    private static final int WAV_HEADER = 44;
    private OnAudioMixListener listener;

    public interface OnAudioMixListener {
        void onMixing(byte[] mixBytes) throws IOException;

        void onMixError(int errorCode);

        void onMixComplete();
    }

    public static AudioMixer createAudioMixer() {
        return new AudioMixer();
    }

    public void setOnAudioMixListener(OnAudioMixListener listener) {
        this.listener = listener;
    }

    /**
     * @param bufferSize bytes read from each file at a time
     */
    public void mixAudios(File[] files, int bufferSize, float[] rates) throws IOException {
        InputStream[] inputs = new InputStream[files.length];
        try {
            for (int i = 0; i < files.length; i++) {
                inputs[i] = new FileInputStream(files[i]);
                // A file shorter than its 44-byte header fails the whole mix with ERROR_READ.
                if (inputs[i].skip(WAV_HEADER) < WAV_HEADER) throw new IOException("no header: " + files[i]);
            }
            // Kept even so that no sample is split between reads: 4097 gives 4096.
            byte[] chunk = new byte[bufferSize & ~1];
            byte[] mixed = new byte[chunk.length];
            int length;
            // The first file sets the length. The mix ends when it does, and longer files are cut
            // there.
            while ((length = read(inputs[0], mixed)) > 0) {
                // An odd last read drops its spare byte: 5 bytes give 2 samples.
                float[] sum = new float[length / 2];
                for (int i = 0; i < files.length; i++) {
                    byte[] data = i == 0 ? mixed : chunk;
                    int got = i == 0 ? length : read(inputs[i], chunk);
                    for (int s = 0; s < sum.length; s++) {
                        // The low byte is unsigned and the high byte signed: 0x00, 0x80 gives
                        // -32768. A sample past what a file read counts as 0.
                        sum[s] += s * 2 + 1 < got ? rates[i] * (short) ((data[s * 2] & 0xff) | (data[s * 2 + 1] << 8)) : 0;
                    }
                }
                byte[] out = new byte[sum.length * 2];
                for (int s = 0; s < sum.length; s++) {
                    // Clamped to 16 bits: two samples of 30000 at rate 1 sum to 60000 and give
                    // 32767.
                    int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sum[s])));
                    out[s * 2] = (byte) value;
                    out[s * 2 + 1] = (byte) (value >> 8);
                }
                listener.onMixing(out);
            }
            listener.onMixComplete();
        } catch (IOException e) {
            listener.onMixError(ERROR_READ);
            throw e;
        } finally {
            // Streams not opened yet are null.
            for (InputStream input : inputs) {
                if (input != null) input.close();
            }
        }
    }

    /** Fills the buffer as far as the stream allows; the count read. */
    private static int read(InputStream input, byte[] buffer) throws IOException {
        int count = 0;
        // Stops when the buffer is full or the stream ends. A count below the buffer length means
        // end of file.
        for (int n; count < buffer.length && (n = input.read(buffer, count, buffer.length - count)) > 0; ) {
            count += n;
        }
        return count;
    }
}
