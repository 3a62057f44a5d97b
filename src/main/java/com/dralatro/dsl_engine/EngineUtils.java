package com.dralatro.dsl_engine;

import java.io.IOException;

import okhttp3.Response;

public class EngineUtils {

    /** The reply's body as text ("" without one), read once. */
    public static String getResponseBody(Response response) throws IOException {
        // string() reads the body to the end and closes it, so it can be called once per reply.
        return response.body() == null ? "" : response.body().string();
    }
}
