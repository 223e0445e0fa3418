/*
 * Exercises CryptoProvider's provider lookup, algorithm lists and selection, symmetric ciphers,
 * encryption with a certificate and certificate checks, plus CertificateVerifier's signature check
 * along a chain. Certificates, the PKCS12 key store and the revocation list are read from
 * src/test/resources/crypto, and the list is passed as a file URI. In the vc calls, the first flag
 * turns the validity-date check on, the second turns the revocation check on, and the third makes
 * an unreachable revocation list an error.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private static final String CRL = new File("src/test/resources/crypto/revoked.crl").toURI().toString();

    private static byte[] data(String name) throws Exception {
        return Files.readAllBytes(new File("src/test/resources/crypto/" + name).toPath());
    }

    @Test
    public void createsTheDefaultOrANamedProvider() {
        assertEquals("Default", CryptoProvider.create(null).getName());
        // A named JCA provider is looked up by its name, and an unknown name gives null rather
        // than an exception.
        assertEquals("SunJCE", CryptoProvider.create("SunJCE").getName());
        assertNull(CryptoProvider.create("NoSuchProvider"));
    }

    @Test
    public void listsAndSetsAlgorithms() {
        CryptoProvider provider = CryptoProvider.create(null);
        assertTrue(Arrays.asList(provider.getEncryptAlgorithms()).containsAll(Arrays.asList("AES256/CBC", "DES/ECB", "3DES/CBC")));
        assertTrue(Arrays.asList(provider.getHashAlgorithms()).contains("SHA-256"));
        assertArrayEquals(new String[] { "RSA" }, provider.getSignAlgorithms());

        // Names are matched regardless of case, and unsupported names return false.
        assertTrue(provider.setEncryptAlgorithm("aes128/cbc"));
        assertFalse(provider.setEncryptAlgorithm("ROT13"));
        assertTrue(provider.setHashAlgorithm("SHA-256"));
        assertFalse(provider.setHashAlgorithm("MD-1"));
        assertTrue(provider.setSignAlgorithm("RSA"));
        assertFalse(provider.setSignAlgorithm(""));

        CryptoProvider sun = CryptoProvider.create("SUN");
        // The SUN provider offers no ciphers, so the lists come back empty rather than null.
        assertEquals(0, sun.getEncryptAlgorithms().length);
        assertArrayEquals(new String[0], sun.getSignAlgorithms());
    }

    @Test
    public void symmetricCiphersRoundTrip() {
        CryptoProvider provider = CryptoProvider.create(null);
        // 32 bytes make two whole AES blocks, which NoPadding requires.
        byte[] text = "sixteen byte blocksixteen bytes!".getBytes();
        byte[] aesKey = "0123456789abcdef".getBytes(), iv = "fedcba9876543210".getBytes();

        // gci takes the transformation, key, IV, an encrypt flag and the ecb flag, and ende runs
        // the whole input through the resulting cipher.
        byte[] aes = provider.ende(provider.gci("AES/CBC/NoPadding", aesKey, iv, true, false), text);
        assertFalse(Arrays.equals(text, aes));
        assertArrayEquals(text, provider.ende(provider.gci("AES/CBC/NoPadding", aesKey, iv, false, false), aes));

        byte[] desKey = "8bytekey".getBytes();
        byte[] twoBlocks = "8bytes!!8bytes!!".getBytes();
        // ecb overrides the mode asked for: equal blocks encrypt alike.
        byte[] des = provider.ende(provider.gci("DES/CBC/NoPadding", desKey, iv, true, true), twoBlocks);
        assertArrayEquals(Arrays.copyOf(des, 8), Arrays.copyOfRange(des, 8, 16));
        // With ecb set, decrypting needs no IV and the bare name DES is enough.
        assertArrayEquals(twoBlocks, provider.ende(provider.gci("DES", desKey, null, false, true), des));
    }

    @Test
    public void encryptsWithACertificateAndDecryptsWithItsKey() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File("src/test/resources/crypto/keys.p12").toPath())) {
            keys.load(in, "secret".toCharArray());
        }
        PrivateKey key = (PrivateKey) keys.getKey("good", "secret".toCharArray());
        CryptoProvider provider = CryptoProvider.create(null);

        byte[] secret = provider.edwc("secret".getBytes(), data("good.pem"));
        assertNotNull(secret);
        assertArrayEquals("secret".getBytes(), provider.ddwk(secret, key));
        // Bytes that do not parse as a certificate give null instead of an exception.
        assertNull(provider.edwc("secret".getBytes(), "no certificate".getBytes()));
    }

    @Test
    public void verifiesCertificates() throws Exception {
        CryptoProvider provider = CryptoProvider.create(null);
        assertEquals(CertificateVerifier.VERIFIED, provider.vc(data("good.pem"), true, true, true, CRL));
        assertEquals(CertificateVerifier.EXPIRED, provider.vc(data("expired.der"), true, false, false, null));
        assertEquals(CertificateVerifier.VERIFIED, provider.vc(data("expired.der"), false, false, false, null));
        assertEquals(CertificateVerifier.REVOKED, provider.vc(data("revoked.der"), true, true, false, CRL));
        // Unparsable certificate bytes give 1 rather than any of the named results checked above.
        assertEquals(1, provider.vc("no certificate".getBytes(), true, true, true, CRL));
    }

    @Test
    public void anUnavailableRevocationListFailsOnlyWhenAskedTo() throws Exception {
        CryptoProvider provider = CryptoProvider.create(null);
        String missing = new File("target/none.crl").toURI().toString();
        // The revocation list URI names a file that does not exist.
        assertEquals(CertificateVerifier.REVOCATION_LIST_UNAVAILABLE, provider.vc(data("revoked.der"), true, true, true, missing));
        assertEquals(CertificateVerifier.VERIFIED, provider.vc(data("revoked.der"), true, true, false, missing));
        assertEquals(CertificateVerifier.VERIFIED, provider.vc(data("revoked.der"), true, false, true, CRL));
    }

    @Test
    public void signaturesAreCheckedAlongTheChain() throws Exception {
        java.security.cert.X509Certificate good = CryptoStore.parseCertificate(data("good.pem"), null);
        java.security.cert.X509Certificate other = CryptoStore.parseCertificate(data("revoked.der"), null);
        CertificateVerifier verifier = new CertificateVerifier(null);
        // With all three flags off, the chain that repeats good verifies, while the chain that
        // follows it with the other certificate gives BAD_SIGNATURE.
        assertEquals(CertificateVerifier.BAD_SIGNATURE, verifier.verifyChain(new java.security.cert.X509Certificate[] { good, other }, false, false, false));
        assertEquals(CertificateVerifier.VERIFIED, verifier.verifyChain(new java.security.cert.X509Certificate[] { good, good }, false, false, false));
    }
}
