package com.czt.mp3recorder.util;

import de.sciss.jump3r.Main;

/** Stand-in for the mp3recorder fork (no registry serves it); encoding hands on to the served jump3r. */
public class LameUtil {

    /** Encodes the WAV file as mono MP3 at its own sample rate. */
    public static void convert(String wavPath, String mp3Path, int sampleRate) {
        try {
            new Main().run(new String[]{"--silent", "-m", "m", wavPath, mp3Path});
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
