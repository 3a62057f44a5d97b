package com.dralatro.encrypt;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads the personal centre's encrypted profile file: each byte is stored XORed with the
 * key byte at its position, so the plain length equals the file length.
 */
public class EncryptReader extends FilterInputStream {
    private static final byte[] KEY = "dralatro".getBytes();
    /**
     * Counts the bytes read. The key byte is KEY[position % KEY.length], so every read must go
     * through these two methods.
     */
    private long position;

    public EncryptReader(String path) throws IOException {
        super(new FileInputStream(path));
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The mask keeps the result in 0 to 255, so a decoded byte never looks like end of stream
        // (-1).
        return b < 0 ? b : (b ^ KEY[(int) (position++ % KEY.length)]) & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // At end of stream, -1 skips the loop and is passed on.
        int count = super.read(buffer, offset, length);
        for (int i = 0; i < count; i++) {
            buffer[offset + i] ^= KEY[(int) (position++ % KEY.length)];
        }
        return count;
    }
}
