package com.tencent.aai.exception;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public enum ClientExceptionType {
    AUDIO_RECOGNIZE_REQUEST_NULL, AUDIO_SOURCE_DATA_NULL, AUDIO_RECOGNIZE_NETWORK_ERROR
}
