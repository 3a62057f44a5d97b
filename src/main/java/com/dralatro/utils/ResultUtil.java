/*
 * Reads error fields and scores out of a JSON response object and turns any missing or malformed
 * part into a default value instead of an exception. The error getters fall back to 0 or an empty
 * string. The score getters return -1 when the "result" object is unusable and 0 when it lacks the
 * field. getWordsDetail returns null.
 */
package com.dralatro.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultUtil{

    /**
     * A missing or non-numeric "errId" gives optInt's default of 0. A null result throws
     * NullPointerException, which is caught, so the method also returns 0.
     */
    public static int getErrId(JSONObject result) {
        int errId=0;
        try {
            errId = result.optInt("errId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errId;
    }

    public static String getError(JSONObject result) {
        String errorStr = "";
        try {
            errorStr = result.optString("error");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorStr;
    }

    /**
     * getJSONObject throws when "result" is not an object, and that is caught, so -1 comes back
     * when "result" is absent or unusable. A "result" object without "overall" yields 0 instead.
     */
    public static int getOverAll(JSONObject result){
        int overAll=-1;
        try {
            if (result.has("result")) {
                JSONObject jb = result.getJSONObject("result");
                overAll=jb.optInt("overall");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return overAll;
    }

    public static int getIntegrity(JSONObject result){
        int integrity=-1;
        try {
            if (result.has("result")) {
                // optJSONObject returns null for a non-object "result", so the optInt call then
                // throws NullPointerException; that is caught and -1 is kept.
                JSONObject jb = result.optJSONObject("result");
                integrity=jb.optInt("integrity");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return integrity;
    }

    public static int getPron(JSONObject result){
        int val = -1;
        try {
            if (result.has("result")) {
                JSONObject jb = result.optJSONObject("result");
                val = jb.optInt("pron");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;
    }

    public static int getFluency(JSONObject result){
        int fluency = -1;
        try {
            if (result.has("result")) {
                JSONObject jb = result.optJSONObject("result");
                // The score sits one level deeper, at result.fluency.overall. A missing "fluency"
                // object makes the next line throw, which leaves -1.
                JSONObject fluencyObject = jb.optJSONObject("fluency");
                fluency = fluencyObject.optInt("overall");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fluency;
    }

    /**
     * Unlike the score getters, this returns null for a null input, missing keys or a "details"
     * value that is not an array.
     */
    public static JSONArray getWordsDetail(JSONObject result){
        if (result == null) {
            return null;
        }
        JSONArray array = null;
        try {
            JSONObject jb = result.getJSONObject("result");
            array = jb.getJSONArray("details");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

}
