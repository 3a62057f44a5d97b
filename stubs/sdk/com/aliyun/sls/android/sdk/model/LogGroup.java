package com.aliyun.sls.android.sdk.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class LogGroup {
    private final String topic;
    private final String source;
    private final List<Log> logs = new ArrayList<>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void PutLog(Log log) {
        logs.add(log);
    }

    /** {"__source__": source, "__topic__": topic, "__logs__": [each log's content]} */
    public String LogGroupToJsonString() {
        JSONObject json = new JSONObject();
        json.put("__source__", source);
        json.put("__topic__", topic);
        JSONArray array = new JSONArray();
        for (Log log : logs) {
            array.add(new JSONObject(log.GetContent()));
        }
        json.put("__logs__", array);
        return json.toJSONString();
    }
}
