package com.tencent.aai.auth;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public abstract class AbsCredentialProvider {
}
