package com.dralatro.dsl_engine;

import java.util.List;

import org.json.JSONArray;

/**
 * The sentence-scoring reply: a status part (taskid, errno, errmsg) and the scored Result, whose
 * details are the words, each with its phonemes.
 */
public class RbEnSentBean {

    public String taskid;
    public int errno;
    public String errmsg;
    public Result result;

    public class Result {
        public int overall;          // 整句得分
        public int integrity;        // 完整度
        public int accuracy;         // 准确度
        public int fluency;          // 流利度
        public List<RbEnWordBean.Item> details;

        /** Stops at the first item that fails and returns what was converted. */
        public JSONArray Items2JSONArray(List<RbEnWordBean.Item> details) {
            JSONArray jsonArray = new JSONArray();
            // An exception ends the loop, and the items converted before it stay in the array.
            try {
                for (RbEnWordBean.Item item : details) {
                    jsonArray.put(item.Item2JSONObject());
                }
            } catch (Exception e) {
            }
            return jsonArray;
        }
    }
}
