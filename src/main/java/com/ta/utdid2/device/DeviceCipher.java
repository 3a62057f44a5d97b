/*
 * Wraps StringCipher with a fixed key, so callers can encrypt and decrypt strings without handling
 * the key themselves. The constructor replaces the field's initial value with the NO_WRAP Base64
 * form of the seed text, and all three methods use that derived key. decryptBytes Base64-encodes
 * raw bytes first, so they take the same decrypt path as decrypt.
 */
package com.ta.utdid2.device;

import android.util.Base64;

import com.ta.utdid2.common.util.Base64Codec;
import com.ta.utdid2.common.util.StringCipher;

import java.util.Random;

public class DeviceCipher {
    /**
     * This starting value is overwritten in the constructor, so no method uses it as the key.
     */
    private String key = "XwYp8WL8bm6S4wu6yEYmLGy4RRRdJDIhxCBdk3CiNZTwGoj1bScVZEeVp9vBiiIsgwDtqZHP8QLoFM6o6MRYjW8QqyrZBI654mqoUk5SOLDyzordzOU5QhYguEJh54q3K1KqMEXpdEQJJjs1Urqjm2s4jgPfCZ4hMuIjAMRrEQluA7FeoqWMJOwghcLcPVleQ8PLzAcaKidybmwhvNAxIyKRpbZlcDjNCcUvsJYvyzEA9VUIaHkIAJ62lpA3EE3H";
    private static Random random = new Random();

    public DeviceCipher() {
        // the key actually used is the Base64 form of the seed string
        this.key = Base64Codec.encodeToString("XwYp8WL8bm6S4wu6yEYmLGy4RRRdJDIhxCBdk3CiNZTwGoj1bScVZEeVp9vBiiIsgwDtqZHP8QLoFM6o6MRYjW8QqyrZBI654mqoUk5SOLDyzordzOU5QhYguEJh54q3K1KqMEXpdEQJJjs1Urqjm2s4jgPfCZ4hMuIjAMRrEQluA7FeoqWMJOwghcLcPVleQ8PLzAcaKidybmwhvNAxIyKRpbZlcDjNCcUvsJYvyzEA9VUIaHkIAJ62lpA3EE3H".getBytes(), Base64.NO_WRAP);
    }

    public String decryptBytes(byte[] bytes) {
        // StringCipher.decrypt takes Base64 text, so raw bytes are encoded with the same flag
        // first.
        String bytesBase64 = Base64Codec.encodeToString(bytes, Base64.NO_WRAP);
        return StringCipher.decrypt(this.key, bytesBase64);
    }

    public String decrypt(String privateData) {
        return StringCipher.decrypt(this.key, privateData);
    }

    /**
     * Uses the same constructor-derived key as decrypt and decryptBytes.
     */
    public String encrypt(String publicData) {
        return StringCipher.encrypt(this.key, publicData);
    }
}
