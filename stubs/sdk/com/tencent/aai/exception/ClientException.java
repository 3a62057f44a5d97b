package com.tencent.aai.exception;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class ClientException extends Exception {
    public final ClientExceptionType type;

    public ClientException(ClientExceptionType type) {
        super(type.name());
        this.type = type;
    }
}
