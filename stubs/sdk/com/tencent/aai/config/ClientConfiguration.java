package com.tencent.aai.config;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class ClientConfiguration {
    private static volatile String serverUrl;

    public static int getAudioRecognizeConnectTimeout() {
        return 3000;
    }

    public static int getAudioRecognizeReadTimeout() {
        return 5000;
    }

    public static int getAudioRecognizeWriteTimeout() {
        return 5000;
    }

    /** The recognition service's address. */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }
}
