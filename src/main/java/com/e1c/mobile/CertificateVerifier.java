package com.e1c.mobile;

import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Checks a certificate chain: validity dates, signatures, and revocation against the list found
 * at the URL it is given.
 */
class CertificateVerifier {
    static final int VERIFIED = 0;
    // 1 is vc's code for bytes that hold no certificate.
    static final int EXPIRED = 2;
    static final int NOT_YET_VALID = 3;
    static final int BAD_SIGNATURE = 4;
    static final int REVOKED = 5;
    static final int REVOCATION_LIST_UNAVAILABLE = 6;

    private final String crlUrl;
    private X509CRL crl;

    CertificateVerifier(String crlUrl) {
        this.crlUrl = crlUrl;
    }

    /**
     * Each certificate's signature is checked against the next one in the chain, and the last
     * against itself when it is self-signed.
     *
     * @param expired   check the validity dates
     * @param revoked   check revocation
     * @param intr_errr count a failure to get the revocation list as a failure
     */
    int verifyChain(X509Certificate[] chain, boolean expired, boolean revoked, boolean intr_errr) {
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            if (expired) {
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException e) {
                    return EXPIRED;
                } catch (CertificateNotYetValidException e) {
                    return NOT_YET_VALID;
                }
            }

            X509Certificate issuer = i + 1 < chain.length ? chain[i + 1] :
                    cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) ? cert : null;
            if (issuer != null) {
                try {
                    cert.verify(issuer.getPublicKey());
                } catch (GeneralSecurityException e) {
                    return BAD_SIGNATURE;
                }
            }

            if (revoked) {
                X509CRL list = loadRevocationList();
                if (list == null) {
                    if (intr_errr)
                        return REVOCATION_LIST_UNAVAILABLE;
                } else if (list.isRevoked(cert)) {
                    return REVOKED;
                }
            }
        }
        return VERIFIED;
    }

    private X509CRL loadRevocationList() {
        if (crl == null && crlUrl != null && !crlUrl.isEmpty()) {
            try (InputStream in = new URL(crlUrl).openStream()) {
                crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return crl;
    }
}
