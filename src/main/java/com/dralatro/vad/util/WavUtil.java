package com.dralatro.vad.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * RIFF/WAVE headers for 16-bit PCM files.
 */
public class WavUtil {

    /**
     * The 44-byte header of a PCM WAV file holding pcmByteCount bytes of samples.
     */
    public static byte[] generateWavFileHeader(int pcmByteCount, int sampleRate, int channels, int bitsPerSample) {
        // Bytes a second: 16000 Hz, 1 channel and 16 bits give 32 000.
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        // The RIFF size counts everything after this field: the 36 header bytes that follow plus
        // the samples.
        putInt(header, 4, 36 + pcmByteCount);
        put(header, 8, "WAVEfmt ");
        // A 16-byte fmt chunk, then format 1, uncompressed PCM.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, channels);
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        // Bytes in one frame of all channels: 2 for 16-bit mono.
        putShort(header, 32, channels * bitsPerSample / 8);
        putShort(header, 34, bitsPerSample);
        put(header, 36, "data");
        putInt(header, 40, pcmByteCount);
        return header;
    }

    /**
     * Puts the header in front of the raw PCM that the file holds.
     */
    public static void writeHeader(File file, byte[] header) {
        File pcm = new File(file.getPath() + ".pcm");
        // If the rename fails, the file stays as it is, with no header.
        if (!file.renameTo(pcm)) {
            return;
        }
        try {
            writeWav(pcm, file, header);
        } catch (IOException e) {
            e.printStackTrace();
        }
        pcm.delete();
    }

    /**
     * Writes wav as the header followed by the raw PCM of pcm.
     */
    public static void writeWav(File pcm, File wav, byte[] header) throws IOException {
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wav)) {
            out.write(header);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Milliseconds of audio in a PCM WAV file, from its header's byte rate; -1 when it can't be
     * read.
     */
    public static long getWavFileDuration(String path) {
        File file = new File(path);
        try (java.io.RandomAccessFile wav = new java.io.RandomAccessFile(file, "r")) {
            wav.seek(28);
            // Header fields are little-endian and readInt reads big-endian, hence reverseBytes.
            int byteRate = Integer.reverseBytes(wav.readInt());
            // Assumes the samples start at byte 44: 320 044 bytes at 32 000 bytes a second gives
            // 10 000 ms.
            return byteRate <= 0 ? -1 : (file.length() - 44) * 1000 / byteRate;
        } catch (IOException e) {
            return -1;
        }
    }

    private static void put(byte[] header, int offset, String text) {
        // Each character must be ASCII so it fits in one byte.
        for (int i = 0; i < text.length(); i++) header[offset + i] = (byte) text.charAt(i);
    }

    private static void putInt(byte[] header, int offset, int value) {
        // Little-endian: lowest byte first.
        for (int i = 0; i < 4; i++) header[offset + i] = (byte) (value >> (8 * i));
    }

    private static void putShort(byte[] header, int offset, int value) {
        header[offset] = (byte) value;
        header[offset + 1] = (byte) (value >> 8);
    }
}
