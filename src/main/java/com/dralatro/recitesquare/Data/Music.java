package com.dralatro.recitesquare.Data;

import java.io.Serializable;

/**
 * A background-music track to upload the take over (m_id, its raw resource; 0 for none), with the
 * take's score and the words it lost.
 */
public class Music implements Serializable {
    private final int id;
    /**
     * A raw resource id; 0 means no music.
     */
    private final int m_id;
    private final String name;
    private final int score;
    private final int lostWord;
    /**
     * Starts false and is not set by the constructor; the screen marks the picked track.
     */
    private boolean selector;

    public Music(int id, int m_id, String name, int score, int lostWord) {
        this.id = id;
        this.m_id = m_id;
        this.name = name;
        this.score = score;
        this.lostWord = lostWord;
    }

    public int getId() {
        return id;
    }

    public int getM_id() {
        return m_id;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public int getLostWord() {
        return lostWord;
    }

    public boolean isSelector() {
        return selector;
    }

    public void setSelector(boolean selector) {
        this.selector = selector;
    }
}
