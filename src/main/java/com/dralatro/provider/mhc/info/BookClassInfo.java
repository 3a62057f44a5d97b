/*
 * Holds one book's record plus the class it belongs to, as public mutable fields. It also turns
 * subjectId into a name or a short field key through two parallel arrays. clearBookInfo and
 * refreshBookInfo reset or copy the same nine book fields and leave subjectId, subjectVisible,
 * classId and className as they were, so class data survives a change of book.
 */
package com.dralatro.provider.mhc.info;

public class BookClassInfo {

    public static final int SUBJECT_GONE    = 1;
    public static final int SUBJECT_VISIBLE = 0;

    public static final int CLASS_NUMBER    = 5;

    public String bookName  = "";
    public int    bookId    = 0;
    public int    gradeId   = 0;
    /**
     * Starts at 1, unlike the other ids, so a fresh object already maps to the first entry of
     * SUBJECT_NAME and SUBJECT_FIELD.
     */
    public int    subjectId = 1;
    public int    editionId = 0;
    public String editionName = "";
    public int    pressId  = 0;
    public String pressName = "";
    /**
     * Holds SUBJECT_VISIBLE or SUBJECT_GONE.
     */
    public int    subjectVisible = SUBJECT_VISIBLE;

    public String coverPath = "";
    public String barCode = "";

    public String classId = "";
    public String className = "";

    public void clearBookInfo() {
        bookName    = "";
        bookId      = 0;
        gradeId     = 0;
        editionId   = 0;
        editionName = "";
        coverPath   = "";
        pressId     = 0;
        pressName   = "";
        barCode     = "";
    }

    /**
     * Copies field by field from bookInfo, which must not be null; the string fields end up
     * referring to the same String objects as bookInfo's.
     */
    public void refreshBookInfo(BookClassInfo bookInfo) {
        bookName    = bookInfo.bookName;
        bookId      = bookInfo.bookId;
        gradeId     = bookInfo.gradeId;
        editionId   = bookInfo.editionId;
        editionName = bookInfo.editionName;
        coverPath   = bookInfo.coverPath;
        pressId     = bookInfo.pressId;
        pressName   = bookInfo.pressName;
        barCode     = bookInfo.barCode;
    }

    /**
     * No separator is added, so editionName "X" and bookName "Y" give "XY".
     */
    public String getFullName() {
        return editionName + bookName;
    }

    public static final String[] SUBJECT_NAME = new String[] {
        "语文", "数学", "英语", "物理", "化学", "生物", "政治", "历史", "地理",
    };

    /**
     * Index i pairs with SUBJECT_NAME index i, and both serve subjectId i + 1.
     */
    public static final String[] SUBJECT_FIELD = new String[] {
        "yw", "sx", "yy", "wl", "hx", "sw", "zz", "ls", "dl",
    };

    public String getSubjectName() {
        int id = subjectId;
        // subjectId 3 reads index 2, while 0, negatives or 10 and above fall through to the empty
        // string; getSubjectField below uses the same bounds.
        if (id > 0 && id <= SUBJECT_NAME.length) {
            return SUBJECT_NAME[id - 1];
        } else {
            return "";
        }
    }

    public String getSubjectField() {
        int id = subjectId;
        if (id > 0 && id <= SUBJECT_FIELD.length) {
            return SUBJECT_FIELD[id - 1];
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        // Leaves out subjectVisible and barCode.
        return "书本信息：\n "
                + "\tbookName = " + bookName + "\n "
                + "\tbookId = " + bookId + "\n "
                + "\tgradeId = " + gradeId + "\n "
                + "\tsubjectId = " + subjectId + "\n "
                + "\teditionId = " + editionId + "\n "
                + "\teditionName = " + editionName + "\n "
                + "\tpressId = " + pressId + "\n "
                + "\tpressName = " + pressName + "\n "
                + "\tcoverPath = " + coverPath + "\n "
                + "\tclassId = " + classId + "\n "
                + "\tclassName = " + className;
    }
}
