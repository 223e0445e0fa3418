package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

class CryptoStore {
    /**
     * The X.509 certificate in the bytes, DER or PEM, read through the provider when it has a
     * certificate factory and through the default one otherwise.
     */
    static X509Certificate parseCertificate(byte[] data, Provider provider) throws CertificateException {
        CertificateFactory factory;
        try {
            factory = provider != null ?
                    CertificateFactory.getInstance("X.509", provider) :
                    CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            factory = CertificateFactory.getInstance("X.509");
        }
        X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data));
        if (cert == null)
            throw new CertificateException("No certificate");
        return cert;
    }
}
