package com.dralatro.recitesquare.Data;

import java.util.ArrayList;

/**
 * The week's fastest-rising works.
 */
public class WorkBackData {
    /**
     * Null until it is set; a reply without it leaves it null.
     */
    public ArrayList<Work> data;
}
