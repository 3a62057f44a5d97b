package com.dralatro.recitesquare.Tools;

import com.dralatro.vad.util.WavUtil;

import java.io.File;
import java.io.IOException;

/**
 * Wraps raw 16 kHz mono 16-bit PCM, as the recorder makes it, in a WAV file.
 */
public class PcmToWavUtil {
    private static final int SAMPLE_RATE = 16000;

    public void pcmToWav(String pcmPath, String wavPath) throws IOException {
        File pcm = new File(pcmPath);
        // The header's data size is the PCM file's length in bytes, with 1 channel, 16 bits and
        // 16000 Hz.
        WavUtil.writeWav(pcm, new File(wavPath), WavUtil.generateWavFileHeader((int) pcm.length(), SAMPLE_RATE, 1, 16));
    }
}
