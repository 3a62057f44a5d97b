/*
 * Diffs two strings character by character with the Apache Commons Text StringsComparator, then
 * replays its edit script through a visitor. The visitor merges consecutive deletions or
 * insertions into Difference runs, appends one JSON object per character it reports, and counts
 * kept characters. Each call builds a fresh visitor, visits the script and then calls finish,
 * which flushes the trailing run. The resulting match percentage is written to the shared static
 * mSameWordsPercent, so the last call's value is the one kept.
 */
package com.dralatro.recitesquare.compare;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.diff.CommandVisitor;
import org.apache.commons.text.diff.EditScript;
import org.apache.commons.text.diff.StringsComparator;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyTextComparer {

    /**
     * 文本比较器，比较两个文本，找出不同之处
     *
     * @param src 原字符串
     * @param des 对比的字符串
     */
    public static MyCommandsVisitor compare(String src, String des) {
        // The edit script issues keep for characters common to both strings, delete for characters
        // found only in src and insert for characters found only in des.
        StringsComparator comparator = new StringsComparator(src, des); //差异比较器
        EditScript<Character> script = comparator.getScript();   //获取脚本
        MyCommandsVisitor commandVisitor =
                new MyCommandsVisitor(src,des);
        script.visit(commandVisitor);      //访问脚本
        // Without finish, a run that reaches the end of the script would never be added to the
        // difference list.
        commandVisitor.finish();

        commandVisitor.getDifferenceList();
        mSameWordsPercent = commandVisitor.getSameWordsPercent();

        return commandVisitor;
    }

    /**
     * Holds the percentage from the most recent compare or compareJSONArray call; it stays 0 until
     * one of them runs.
     */
    public static float mSameWordsPercent = 0f;

    /**
     * Same steps as compare, but returns only the per-character JSON array.
     */
    public static JSONArray compareJSONArray(String src, String des) {
        StringsComparator comparator = new StringsComparator(src, des); //差异比较器
        EditScript<Character> script = comparator.getScript();   //获取脚本
        MyCommandsVisitor commandVisitor =
                new MyCommandsVisitor(src,des);
        script.visit(commandVisitor);      //访问脚本
        commandVisitor.finish();

        JSONArray diffJsonArray = commandVisitor.getDiffJsonArray();
        mSameWordsPercent = commandVisitor.getSameWordsPercent();

        return diffJsonArray;
    }

    //命令访问者
    public static class MyCommandsVisitor implements CommandVisitor<Character> {
        /*action的记录*/
        List<Difference> differenceList = new ArrayList<Difference>();

        /*连续的插入删除都放在一个difference中*/
        int deleteIndex = 0;                ///删除的索引
        /**
         * deleteIndex advances on delete and keep commands, so it is the current position in src;
         * insertIndex advances on insert and keep, so it is the current position in des.
         */
        int insertIndex = 0;                ///插入的索引
        boolean lastIsDelete = false;       //最后一个是删除
        boolean lastIsInsert = false;       //最后一个是插入
        int continueDeleteLen = 0;          //连续删除的长度，这个长度在中断插入或者保留的时候可以添加到差异列表中
        int continueInsertLen = 0;          //连续插入的长度
        /**
         * Tag of the run in progress, set from its first character and reset to 0 each time a run
         * is flushed.
         */
        int which = 0;

        /**
         * Incremented once per keep command, that is per character shared by both strings; it is
         * the numerator of getSameWordsPercent.
         */
        int keepCount = 0;                  //一样的词个数

        //源字段和对比字段
        String src;
        String des;

        public MyCommandsVisitor(String src, String des) {
            this.src = src;
            this.des = des;
        }

        public List<Difference> getDifferenceList() {
            return differenceList;
        }

        JSONArray diffJsonArray = new JSONArray();

        public JSONArray getDiffJsonArray() {
            return diffJsonArray;
        }

        /**
         * Measured against the length of src only, so extra characters in des do not lower it; an
         * empty src gives 0 instead of dividing by zero.
         */
        public float getSameWordsPercent() {
            float average = 0;
            try {
                if (src.length() > 0) {
                    // 7 kept of 9 source characters gives 77.7.
                    average = keepCount * 100f / src.length();
                    return average;
                }
            } catch (Exception e) {

            }
            return average;
        }

        @Override
        public void visitDeleteCommand(Character character) {
            lastIsInsert = false;
            // A deletion ends any insertion run, whose start is continueInsertLen before
            // insertIndex: three inserts leaving insertIndex at 7 give a Difference at index 4,
            // length 3.
            if (continueInsertLen > 0) {
                differenceList.add(new Difference(Difference.INSERTED, insertIndex - continueInsertLen,
                        continueInsertLen, which));
                which = 0;
                continueInsertLen = 0;
            }

            /*
            算法说明：
                如果最后是删除字符，连续删除长度累加。
                如果最后不是删除，
                    当前字符与原字符串同位置的字符相同，which = SRC
                    否则与对比字符串同位置的字符相同，which = DST
            */
            if (lastIsDelete) {
                continueDeleteLen++;
            } else {
                // Starting a new run: src is tested before des at deleteIndex, which is the
                // deleted character's own position in src; if neither matches, which stays 0,
                // since every flush resets it.
                lastIsDelete = true;
                continueDeleteLen = 1;

                // which is set only on the first character of a run and kept for the rest of it; the
                // final character of either string counts too.
                if (deleteIndex + 1 <= src.length()
                        && TextUtils.equals(src.substring(deleteIndex, deleteIndex + 1), character + "")) {
                    which = Difference.SRC;
                } else if (deleteIndex + 1 <= des.length()
                        && TextUtils.equals(des.substring(deleteIndex, deleteIndex + 1), character + "")) {
                    which = Difference.DST;
                }
            }
            // Only characters of a run tagged SRC reach the JSON array, as dp_type 1; runs tagged
            // DST or 0 leave no entry.
            if(which == Difference.SRC){
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("dp_type", 1);
                    jo.put("chn_char", String.valueOf(character));
                    diffJsonArray.put(jo);
                }catch (Exception e){

                }
            }

            deleteIndex++;
        }

        @Override
        public void visitInsertCommand(Character character) {
            lastIsDelete = false;

            // An insertion ends a deletion run, flushed with its start in src positions,
            // deleteIndex - continueDeleteLen.
            if (continueDeleteLen > 0) {
                differenceList.add(new Difference(Difference.DELETED, deleteIndex - continueDeleteLen,
                        continueDeleteLen, which));
                which = 0;
                continueDeleteLen = 0;
            }
            if (lastIsInsert) {
                continueInsertLen++;
            } else {
                continueInsertLen = 1;
                lastIsInsert = true;

                // Same test as for deletions but at insertIndex, a position in des, so the src
                // check passes only when src holds the same character at that index.
                if (insertIndex + 1 <= src.length()
                        && TextUtils.equals(src.substring(insertIndex, insertIndex + 1), character + "")) {
                    which = Difference.SRC;
                } else if (insertIndex + 1 <= des.length()
                        && TextUtils.equals(des.substring(insertIndex, insertIndex + 1), character + "")) {
                    which = Difference.DST;
                }
            }
            if(which == Difference.SRC){
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("dp_type", 1);
                    jo.put("chn_char", String.valueOf(character));
                    diffJsonArray.put(jo);
                }catch (Exception e){

                }
            }

            insertIndex++;
        }

        @Override
        public void visitKeepCommand(Character character) {
            lastIsInsert = false;
            lastIsDelete = false;

            // At most one run can be pending here, since each delete flushes an insertion run and
            // each insert flushes a deletion run.
            if (continueInsertLen > 0) {
                differenceList.add(new Difference(Difference.INSERTED, insertIndex - continueInsertLen,
                        continueInsertLen, which));
                which = 0;
                continueInsertLen = 0;
            }
            if (continueDeleteLen > 0) {
                differenceList.add(new Difference(Difference.DELETED, deleteIndex - continueDeleteLen,
                        continueDeleteLen, which));
                which = 0;
                continueDeleteLen = 0;
            }

            // Both indices move because a kept character occupies a position in src and in des.
            deleteIndex++;
            insertIndex++;
            keepCount++;
            // Every kept character is written with dp_type 0, so the JSON array interleaves
            // matches with reported changes in script order.
            try {
                JSONObject jo = new JSONObject();
                jo.put("dp_type", 0);
                jo.put("chn_char", String.valueOf(character));
                diffJsonArray.put(jo);
            }catch (Exception e){

            }

        }

        /**
         * 外层强制结束命令
         */
        public void finish() {
            // Flushes a run still open when the script ends; both lengths are reset to 0, so a
            // second call adds nothing.
            if (continueInsertLen > 0) {
                differenceList.add(new Difference(Difference.INSERTED, insertIndex - continueInsertLen,
                        continueInsertLen, which));
                which = 0;
                continueInsertLen = 0;
            }
            if (continueDeleteLen > 0) {
                differenceList.add(new Difference(Difference.DELETED, deleteIndex - continueDeleteLen,
                        continueDeleteLen, which));
                which = 0;
                continueDeleteLen = 0;
            }
        }
    }
}
