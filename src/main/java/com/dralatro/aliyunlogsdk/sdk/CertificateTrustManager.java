/*
 * Decides TLS trust by public-key pinning. The constructor takes a list of Base64 key strings.
 * checkServerTrusted accepts a chain only when the first certificate is within its validity period
 * and its encoded public key, Base64-encoded, is in that list. Client certificates are always
 * refused.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.util.Base64;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its certificate carries one of the pinned public keys (Base64 of the
 * encoded key).
 */
public class CertificateTrustManager implements X509TrustManager {
    private final List<String> keys;

    /**
     * A null or empty list is refused here, so checkServerTrusted always has keys to compare
     * against.
     */
    public CertificateTrustManager(List<String> certificates) {
        if (certificates == null || certificates.isEmpty()) {
            throw new IllegalArgumentException("no certificates to pin");
        }
        keys = certificates;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("client certificates are not trusted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("no server certificate");
        }
        chain[0].checkValidity();
        // Only the leaf certificate is compared. NO_WRAP keeps line breaks out of the string, so
        // it can equal a stored key exactly.
        String key = Base64.encodeToString(chain[0].getPublicKey().getEncoded(), Base64.NO_WRAP);
        if (!keys.contains(key)) {
            throw new CertificateException("server key is not pinned");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
