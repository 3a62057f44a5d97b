/*
 * Declares JNI entry points into the "vad" library, which is loaded once when the class
 * initializes. Every call after nativeInit takes the handle that nativeInit returned.
 */
package com.dralatro.vad;

public class VadJni {

    static {
        System.loadLibrary("vad");
    }

    public native long nativeInit();

    public native boolean nativeSetMode(long nativeHandle, int mode);

    public native boolean nativeIsSpeech(long nativeHandle, int rate, int frameSize, short[] audioData);

    public native void nativeDestroy(long nativeHandle);
}
