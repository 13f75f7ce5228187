/*
 * Validates TLS certificate chains by passing each check to the platform's default X509 trust
 * manager. That manager is looked up once per instance from a TrustManagerFactory initialized with
 * a null KeyStore, which selects the default trust store. If no such manager can be found, both
 * check methods reject every chain with a CertificateException and no issuers are reported.
 */
package com.lorlalia.httprr;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class XyTrustManager implements X509TrustManager {

    // Platform trust manager that performs the actual certificate validation
    private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

    /**
     * Returns the first X509TrustManager the factory offers; a GeneralSecurityException, or a
     * factory without one, yields null.
     */
    private static X509TrustManager findDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultTrustManager == null) {
            throw new CertificateException("No default trust manager");
        }
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultTrustManager == null) {
            throw new CertificateException("No default trust manager");
        }
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than null when no default manager exists.
        return defaultTrustManager == null ? new X509Certificate[]{} : defaultTrustManager.getAcceptedIssuers();
    }
}
