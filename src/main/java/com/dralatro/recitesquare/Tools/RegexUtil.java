package com.dralatro.recitesquare.Tools;

public class RegexUtil {
    private static final RegexUtil INSTANCE = new RegexUtil();

    public static RegexUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The file name of a model-reading piece, its last path segment: "reading/0_12_3.mp3" gives
     * "0_12_3.mp3". Null gives "".
     */
    public String splitWorkId(String readingPath) {
        if (readingPath == null) {
            return "";
        }
        // With no '/', lastIndexOf gives -1 and the whole string is returned. A path ending in '/'
        // gives "".
        return readingPath.substring(readingPath.lastIndexOf('/') + 1);
    }
}
