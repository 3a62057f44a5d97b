/*
 * Holds a scored pronunciation result (a sentence made of items, each with its phonemes) and turns
 * it into org.json objects. A Result holds Item entries, and each Item holds Phon entries. JSON is
 * built from the bottom up: each Item2JSONObject parses its own reflective toString text into a
 * JSONObject and renames fields, and an Item swaps its phone list text for an array of Phon
 * objects built the same way. Conversion errors are caught and dropped, so callers get null
 * objects or short arrays instead of exceptions.
 */
package com.dralatro.dsl_engine;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RbEnWordBean {

    public String taskid;
    public int errno;
    public String errmsg;
    public Result result;

    /**
     * errno 0 is the only success value; any other value, positive or negative, counts as failure.
     */
    public boolean isSuccess() {
        return errno == 0;
    }

    public class Result {
        public String text;
        public int    overall;          // 整句得分
        public String[] phonemes;          // 音标数组
        public int    speed;

        public List<Item> details;

        /**
         * A null list, or an element that throws, ends the loop inside the try. The array is then
         * returned with whatever was added so far, possibly nothing.
         */
        public JSONArray Items2JSONArray(List<Item> details){
            JSONArray jsonArray = new JSONArray();
            try {
                for (Item item : details) {
                    jsonArray.put(item.Item2JSONObject());
                }
            }catch (Exception e) {
            }
            return jsonArray;
        }
        /**
         * Same as Items2JSONArray, but for a Phon list; a null list gives an empty array.
         */
        public JSONArray Items2JSONArrayPhon(List<Phon> details){
            JSONArray jsonArray = new JSONArray();
            try {
                for (Phon item : details) {
                    jsonArray.put(item.Item2JSONObject());
                }
            }catch (Exception e) {
            }
            return jsonArray;
        }
    }

    public class Item {

        public String text;             // 成分内容（中文字/英文单词）
        public int    score;            // 成分得分
        public List<Phon> phone;

        /**
         * Joins each phoneme's display form with no separator; a null or empty phone list gives
         * "".
         */
        public String getShowPhoneme(){
            if (phone==null || phone.size()<=0){
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (Phon phon:phone){
                sb.append(phon.getShowPhoneme());
            }
            return sb.toString();
        }
        /**
         * Builds "{name: value , ...}" by reflection over declared fields, so adding a field
         * changes this text and the JSON built from it. Strings are quoted, so Item2JSONObject
         * parses any text.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            Field[] fields = this.getClass().getDeclaredFields();
            int xuhao = 0;
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    if (xuhao > 0) sb.append(" , ");
                    sb.append(field.getName());
                    sb.append(": ");
                    Object value = field.get(this);
                    sb.append(value instanceof String ? JSONObject.quote((String) value) : value);

                } catch (IllegalAccessException e) {
                    sb.append("access error");
                }
                xuhao++;
            }
            sb.append("}");
            return sb.toString();
        }



        /**
         * Returns null if the toString text fails to parse, and the partly edited object if a
         * later step throws. "text" is renamed to "char", and the phone list text is replaced by
         * an array of Phon objects. Example: text "cat" with score 80 gives char "cat", score 80
         * and a phone array.
         */
        public JSONObject Item2JSONObject(){
            JSONObject json = null;
            try {
                json = new JSONObject(this.toString());
                json.remove("text");
                json.put("char",this.text);
                json.remove("phone");
                json.put("phone",Items2JSONArray(this.phone));

            }catch (Exception e){

            }
            return json;
        }

        /**
         * Exceptions are dropped here too, so a null phone list yields an empty array in the Item
         * JSON.
         */
        public JSONArray Items2JSONArray(List<Phon> phone){
            JSONArray jsonArray = new JSONArray();
            try {
                for (Phon item : phone) {
                    jsonArray.put(item.Item2JSONObject());
                }
            }catch (Exception e) {
            }
            return jsonArray;
        }

    }

    public class Phon {
        public String text;             // 成分内容（音标）
        public int    score;            // 音标得分
        public int    pherr;            // 音标是否正确

        public String getShowPhoneme(){
            return PhonemeUtil.getShowPhoneme(text);
        }
        /**
         * pherr 0 means the phoneme was right; any other value means wrong.
         */
        public boolean isRight(){
            return (pherr==0);
        }
        /**
         * Uses the same reflective name: value format as Item.toString, with strings quoted so the
         * JSONObject parse below succeeds.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            Field[] fields = this.getClass().getDeclaredFields();
            int xuhao = 0;
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    if (xuhao > 0) sb.append(" , ");
                    sb.append(field.getName());
                    sb.append(": ");
                    Object value = field.get(this);
                    sb.append(value instanceof String ? JSONObject.quote((String) value) : value);

                } catch (IllegalAccessException e) {
                    sb.append("access error");
                }
                xuhao++;
            }
            sb.append("}");
            return sb.toString();
        }

        /**
         * Renames text to char and pherr to ph2alpha and keeps score. Example: text "k", score 90,
         * pherr 1 gives char "k", score 90, ph2alpha 1. Returns null when parsing fails.
         */
        public JSONObject Item2JSONObject(){
            JSONObject json = null;
            try {
                json = new JSONObject(this.toString());
                json.remove("text");
                json.put("char",this.text);
                json.remove("pherr");
                json.put("ph2alpha",this.pherr);
            }catch (Exception e){

            }
            return json;
        }
    }
}
