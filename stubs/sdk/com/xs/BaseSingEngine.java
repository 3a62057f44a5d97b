package com.xs;

import org.json.JSONObject;

/** Stand-in for the XS evaluation SDK (no registry serves it), written from its callers. */
public class BaseSingEngine {

    public interface ResultListener {
        void onReady();

        void onBegin();

        void onResult(JSONObject result);

        void onFrontVadTimeOut();

        void onBackVadTimeOut();

        void onRecordStop();

        void onPlayCompeleted();
    }
}
