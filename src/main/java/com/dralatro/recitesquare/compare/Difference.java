/*
 * Records one run of consecutive changed characters: whether it was deleted or inserted, where it
 * starts, how many characters it covers, and a which tag of SRC, DST or 0.
 */
package com.dralatro.recitesquare.compare;

public class Difference {

    public static final int DELETED = 0x102;
    /**
     * INSERTED is one more than DELETED, so the two never clash; toString treats any type other
     * than DELETED as an insertion.
     */
    public static final int INSERTED = DELETED + 1;

    public static final int SRC = 0x105;
    public static final int DST = SRC + 1;

    private int type;      //类型，是删除还是增加
    private int index;     //位置
    private int len;       //长度

    //字不知道属于那个范围？
    //SRC是属于DST上面的
    //DST是属于SRC上面的
    private int which;

    public Difference() {
    }

    /**
     * Leaves which at 0, meaning neither SRC nor DST.
     */
    public Difference(int type, int index, int len) {
        this(type, index, len, 0);
    }

    public Difference(int type, int index, int len, int which) {
        this.type = type;
        this.index = index;
        this.len = len;
        this.which = which;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWhich() {
        return which;
    }

    public void setWhich(int which) {
        this.which = which;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    /**
     * Prints the run as a half-open range, so a deletion at index 3 of length 2 reads "-[3,
     * 5]which=".
     */
    @Override
    public String toString() {
        return (type == DELETED ? "-" : "+") + "[" + index + ", " + (index + len) + "]which=" + which;
    }
}
