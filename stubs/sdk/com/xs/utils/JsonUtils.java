package com.xs.utils;

import com.core.entity.BasicUrlsEntity;
import com.google.gson.Gson;

/** Stand-in for the XS evaluation SDK (no registry serves it), written from its callers. */
public class JsonUtils {

    /** The evaluation service's entry configuration; null when it isn't one. */
    public static BasicUrlsEntity parseBasicJson(String json) {
        try {
            return new Gson().fromJson(json, BasicUrlsEntity.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
