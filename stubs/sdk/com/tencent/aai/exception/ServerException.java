package com.tencent.aai.exception;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class ServerException extends Exception {
    public final int code;

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }
}
