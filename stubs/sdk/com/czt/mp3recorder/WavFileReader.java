package com.czt.mp3recorder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/** Stand-in for the mp3recorder fork (no registry serves it); encoding hands on to the served jump3r. */
public class WavFileReader {
    private DataInputStream input;
    private WavFileHeader header;

    /** Reads the file's WAV header; false when it is no PCM WAV file. */
    public boolean openFile(String path) throws IOException {
        input = new DataInputStream(new FileInputStream(path));
        byte[] bytes = new byte[44];
        input.readFully(bytes);
        if (!new String(bytes, 0, 4, "US-ASCII").equals("RIFF") || !new String(bytes, 8, 4, "US-ASCII").equals("WAVE")) {
            return false;
        }
        header = new WavFileHeader((bytes[24] & 0xff) | (bytes[25] & 0xff) << 8 | (bytes[26] & 0xff) << 16 | (bytes[27] & 0xff) << 24);
        return true;
    }

    public WavFileHeader getmWavFileHeader() {
        return header;
    }

    public void closeFile() throws IOException {
        if (input != null) input.close();
    }
}
