/*
 * Holds at most one MediaPlayer, made anew for each file: setSource and both start methods release
 * the old one first. The completion listener is kept in a field and put on each new player. When a
 * file fails to load, the player is released and set to null. After that, the duration is 0,
 * isPlaying is false, and start(path) plays nothing.
 */
package com.dralatro.recitesquare.Player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one audio file at a time. The completion listener stays set for every later file.
 */
public class MyPlayer {
    private static final String TAG = "MyPlayer";
    private MediaPlayer mPlayer;
    private MediaPlayer.OnCompletionListener mCompletionListener;

    /**
     * Also put on the current player, if there is one, so the change works without reloading.
     */
    public void setPlayOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCompletionListener = listener;
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(listener);
        }
    }

    /**
     * Prepares the file, so that its duration is known, without playing it.
     */
    public void setSource(String path) {
        // Frees the previous player's native resources before a new one is made.
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(mCompletionListener);
        try {
            mPlayer.setDataSource(path);
            // prepare is synchronous, so the calling thread waits until the file is loaded.
            mPlayer.prepare();
        } catch (Exception e) {
            Log.e(TAG, "setSource " + path, e);
            // Leaves mPlayer null, which start(path) checks before starting.
            release();
        }
    }

    public void start(String path) {
        setSource(path);
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    public void start(Context context, String assetPath) {
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(mCompletionListener);
        // The descriptor's offset and length pick the asset's bytes out of the APK file;
        // try-with-resources closes the descriptor afterwards.
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetPath)) {
            mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "start " + assetPath, e);
            release();
        }
    }

    /** Milliseconds of the prepared file, 0 without one. */
    public int getPlayDuration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * After stop a MediaPlayer has to be prepared again before it can play; setSource and start do
     * this by building a new one.
     */
    public void stop() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
        }
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            // Set to null so later calls see no player rather than a released one.
            mPlayer = null;
        }
    }
}
