package com.dralatro.recitesquare.Tools;

import com.dralatro.vad.util.WavUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps raw 16 kHz mono 16-bit PCM, as the recorder makes it, in a WAV file.
 */
public class PcmToWavUtil {
    private static final int SAMPLE_RATE = 16000;

    public void pcmToWav(String pcmPath, String wavPath) throws IOException {
        File pcm = new File(pcmPath);
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wavPath)) {
            out.write(WavUtil.generateWavFileHeader((int) pcm.length(), SAMPLE_RATE, 1, 16));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
