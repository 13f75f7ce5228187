/*
 * Checks that the server certificate matches the requested host by delegating to OkHttp's built-in
 * hostname verifier.
 */
package com.lorlalia.httprr;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

class XyHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return OkHostnameVerifier.INSTANCE.verify(hostname, session);
    }
}
