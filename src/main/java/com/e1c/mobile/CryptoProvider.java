/*
 * Wraps an optional named java.security Provider and exposes cipher, hash and signature
 * capabilities through short-named methods. create looks the provider up by name. When none is
 * named the field stays null, and lookups here use the platform's default provider selection.
 * Algorithm lists are computed once per instance and cached. The set*Algorithm methods only check
 * a name against what is available, without storing it. Asymmetric operations use private keys or
 * certificates parsed by CryptoStore.parseCertificate, while gci builds a symmetric Cipher that
 * ende then feeds data through piece by piece.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoProvider {
    /**
     * Null selects the default provider for every getInstance call here.
     */
    Provider provider;
    /**
     * These three caches are filled by the first call to the matching getter and never refreshed.
     */
    private String[] encryptAlgorithms;
    private String[] signAlgorithms;
    private String[] hashAlgorithms;

    /**
     * Security.getProvider gives null for an unregistered name, which create uses to reject it.
     */
    private boolean useProvider(String name){
        provider = Security.getProvider(name);
        return provider != null;
    }


    /**
     * Throws rather than returning null when the transformation is missing, which lets ddwk and
     * edwc try an alternative name in their catch blocks.
     */
    private Cipher getCipher(String modeAlgorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (provider != null)
            return Cipher.getInstance(modeAlgorithm, provider);
        else
            return Cipher.getInstance(modeAlgorithm);

    }

    /**
     * Decrypts with a private key passed as Object; any other type fails the cast and gives null.
     * For RSA it tries the ECB transformation name first and NONE when the provider lacks it;
     * other algorithms use the key's algorithm name as the transformation. Any failure is printed
     * and gives null.
     */
    @SuppressLint("TrulyRandom")
    @Keep
    public byte[] ddwk(byte[] data, Object ekey){
        byte[] result = null;
        try{
            PrivateKey key = (PrivateKey)ekey;
            String algorithm = key.getAlgorithm();
            Cipher cipher;
            if (algorithm.compareToIgnoreCase("RSA") == 0) {
                try {
                    cipher = getCipher("RSA/ECB/PKCS1Padding");
                }catch(Exception e) {
                    cipher = getCipher("RSA/NONE/PKCS1Padding");
                }
            }else{
                cipher = getCipher(algorithm);
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, key);
                result = cipher.doFinal(data);
            }catch(BadPaddingException e){
                if (algorithm.compareToIgnoreCase("RSA") == 0) {
                    try {
                        cipher = getCipher("RSA/ECB/NoPadding");
                    } catch (Exception e2) {
                        cipher = getCipher("RSA/NONE/NoPadding");
                    }
                }else{
                    cipher = getCipher(algorithm);
                }
                cipher.init(Cipher.DECRYPT_MODE, key);
                result = cipher.doFinal(data);
            }
        }catch (Exception e){
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Encrypts with the public key of the certificate encoded in ekey, parsed with this instance's
     * provider. RSA uses PKCS1Padding with the same ECB-then-NONE fallback as ddwk. There is no
     * retry without padding; any failure gives null.
     */
    @SuppressWarnings("WeakerAccess")
    @SuppressLint("TrulyRandom")
    @Keep
    public byte[] edwc(byte[] data, byte[] ekey){
        byte[] result = null;
        try{
            X509Certificate cert = CryptoStore.parseCertificate(ekey, provider);
            PublicKey key = cert.getPublicKey();
            String algorithm = key.getAlgorithm();
            Cipher cipher;
            if (algorithm.compareToIgnoreCase("RSA") == 0) {
                try {
                    cipher = getCipher("RSA/ECB/PKCS1Padding");
                }catch(Exception e) {
                    cipher = getCipher("RSA/NONE/PKCS1Padding");
                }
            }else{
                cipher = getCipher(algorithm);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = cipher.doFinal(data);
        }catch (Exception e){
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Passes one chunk through a Cipher made by gci using update only. Output may be shorter than
     * the input, or null when the input does not complete a block. Because doFinal is never called
     * here, no padding is added or removed.
     */
    @Keep
    public byte[] ende(Object cipher, byte[] data){
        byte[] result = null;
        try{
            Cipher _cipher = (Cipher)cipher;
            result = _cipher.update(data);
        }catch (Exception e){
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * The first '/' part of modeAlgorithm names the key algorithm, so AES/CBC/PKCS5Padding gives
     * an AES key. With ecb set the transformation becomes AES/ECB/NoPadding and the IV is ignored.
     * Otherwise the IV is used when given. Failures are printed; null comes back when no Cipher
     * could be created.
     */
    @Keep
    public Object gci(String modeAlgorithm, byte[] key, byte[] iv, boolean enc, boolean ecb)
    {
        Cipher cipher = null;
        try{
            String modes[] = modeAlgorithm.split("/");
            SecretKeySpec key2 = new SecretKeySpec(key, modes[0]);
            String _mode = ecb ? (modes[0] + "/ECB/NoPadding") : modeAlgorithm;
            if (provider != null)
                cipher = Cipher.getInstance(_mode, provider);
            else
                cipher = Cipher.getInstance(_mode);
            if (iv == null || ecb)
                cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key2);
            else {
                IvParameterSpec iv2 = new IvParameterSpec(iv);
                cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key2, iv2);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * Gathers Cipher service names from this provider or from all registered providers. It maps
     * them to fixed names: DESede becomes 3DES, AES yields three key sizes, ARC4 becomes RC4. A
     * bare AES service matches both modes and adds six AES names, while AES/GCM/NoPadding adds
     * none. The HashSet merges duplicates, so the order is not defined.
     */
    @Keep
    public String[] getEncryptAlgorithms(){
        if (encryptAlgorithms == null) {
            Set<String> algorithms2 = new HashSet<>();
            Set<String> algorithms;
            if (provider != null){
                algorithms = new HashSet<>();
                Set<Provider.Service> providerServices = provider.getServices();
                for (Provider.Service srv : providerServices) {
                    if (srv.getType().compareToIgnoreCase("Cipher") == 0) {
                        algorithms.add(srv.getAlgorithm());
                    }
                }
            }else {
                algorithms = Security.getAlgorithms("Cipher");
            }
            for (String alg: algorithms) {
                String [] modes = alg.split("/");
                if (matchesAlgorithm(modes, "DES", "CBC"))
                    algorithms2.add("DES/CBC");
                if (matchesAlgorithm(modes, "DES", "ECB"))
                    algorithms2.add("DES/ECB");
                if (matchesAlgorithm(modes, "DESEDE", "CBC"))
                    algorithms2.add("3DES/CBC");
                if (matchesAlgorithm(modes, "DESEDE", "ECB"))
                    algorithms2.add("3DES/ECB");
                if (matchesAlgorithm(modes, "AES", "CBC")) {
                    algorithms2.add("AES128/CBC");
                    algorithms2.add("AES192/CBC");
                    algorithms2.add("AES256/CBC");
                }
                if (matchesAlgorithm(modes, "AES", "ECB")) {
                    algorithms2.add("AES128/ECB");
                    algorithms2.add("AES192/ECB");
                    algorithms2.add("AES256/ECB");
                }
                // An empty mode matches only a bare name, since any given mode must equal it; ARC4
                // matches, ARC4/ECB/NoPadding does not.
                if (matchesAlgorithm(modes, "ARC4", ""))
                    algorithms2.add("RC4");
                if (matchesAlgorithm(modes, "BLOWFISH", "CBC"))
                    algorithms2.add("Blowfish/CBC");
                if (matchesAlgorithm(modes, "BLOWFISH", "ECB"))
                    algorithms2.add("Blowfish/ECB");
            }
            encryptAlgorithms = new String[algorithms2.size()];
            algorithms2.toArray(encryptAlgorithms);
        }
        return encryptAlgorithms;
    }

    /**
     * Keeps MessageDigest names that start with SHA (case-sensitive), from this provider or from
     * all providers; MD5 and any lowercase names are left out.
     */
    @Keep
    public String[] getHashAlgorithms(){
        if (hashAlgorithms == null){
            if (provider != null) {
                List<String> srvList = new ArrayList<>();
                Set<Provider.Service> providerServices = provider.getServices();
                for (Provider.Service srv : providerServices) {
                    if (srv.getType().compareToIgnoreCase("MessageDigest") == 0) {
                        String algo = srv.getAlgorithm();
                        if (algo.startsWith("SHA"))
                            srvList.add(algo);
                    }
                }
                hashAlgorithms = new String[srvList.size()];
                srvList.toArray(hashAlgorithms);
            } else {
                Set<String> algorithms = Security.getAlgorithms("MessageDigest");
                List<String> srvList = new ArrayList<>();
                for (String algo : algorithms) {
                    if (algo.startsWith("SHA"))
                        srvList.add(algo);
                }
                hashAlgorithms = new String[srvList.size()];
                srvList.toArray(hashAlgorithms);
            }
        }
        return hashAlgorithms;
    }

    /**
     * Compares the parts of a split transformation, ignoring case. The first part must equal algo.
     * A bare name matches any mode. Otherwise the second part must equal mode, and a third part,
     * if present, must be NoPadding. So DES/CBC/NoPadding matches DES and CBC, while
     * DES/CBC/PKCS5Padding does not.
     */
    private static boolean matchesAlgorithm(String[] modes,
                                            String algo,
                                            String mode){
        boolean alg_match = false;

        if (algo.compareToIgnoreCase(modes[0]) == 0) {
            if (modes.length == 1)
                return true;
            else
                alg_match = (mode.compareToIgnoreCase(modes[1]) == 0) &&
                        (modes.length == 2 || ("NoPadding".compareToIgnoreCase(modes[2]) == 0));
        }
        return alg_match;
    }

    /**
     * A null or empty name gives an instance on the default provider; an unknown name gives null
     * instead of an instance.
     */
    @Keep
    public static CryptoProvider create(String name){
        CryptoProvider provider = new CryptoProvider();
        if (name != null && name.length() > 0) {
            boolean exists = provider.useProvider(name);
            if (!exists)
                provider = null;
        }
        return provider;
    }

    @Keep
    public String getName(){
        return provider != null ?
                provider.getName() :
                "Default";
    }

    /**
     * Reports RSA as the only signing algorithm. It does so only when some Signature service name
     * contains WITHRSA, ignoring case (such as SHA256withRSA); otherwise it returns an empty
     * array.
     */
    @Keep
    public String[] getSignAlgorithms(){
        if (signAlgorithms == null){
            boolean exists = false;
            if (provider != null){
                Set<Provider.Service> services = provider.getServices();
                for (Provider.Service srv : services){
                    if (srv.getType().compareToIgnoreCase("Signature") == 0){
                        String name = srv.getAlgorithm();
                        if (name.toUpperCase().contains("WITHRSA")){
                            exists = true;
                            break;
                        }
                    }
                }
            }else{
                Set<String> algorithms = Security.getAlgorithms("Signature");
                for (String algo : algorithms){
                    String algo2 = algo.toUpperCase();
                    if (algo2.contains("WITHRSA")){
                        exists = true;
                        break;
                    }
                }

            }
            signAlgorithms = exists ?
                    new String[]{ "RSA" } :
                    new String[]{};
        }
        return signAlgorithms;
    }

    /**
     * Only validates: true when name equals, ignoring case, one of the getEncryptAlgorithms names,
     * such as aes256/cbc.
     */
    @SuppressWarnings("WeakerAccess")
    @Keep
    public boolean setEncryptAlgorithm(String name) {

        if (name != null && name.length()  > 0) {
            String[] algos = getEncryptAlgorithms(); // Try to resolve algorithm name.
            for(String algo: algos){
                if (name.compareToIgnoreCase(algo) == 0 )
                    return true;
            }
        }
        return false;
    }
    /**
     * Validates by creating a MessageDigest, so any digest the provider supports counts, not only
     * the SHA names getHashAlgorithms lists.
     */
    @Keep
    boolean setHashAlgorithm(String name) {
        if (name != null && name.length()  > 0) {
            try {
                MessageDigest digest;
                if (provider != null)
                    digest = MessageDigest.getInstance(name, provider);
                else
                    digest = MessageDigest.getInstance(name);
                if (digest != null)
                    return true;
            }catch(NoSuchAlgorithmException e){
                /* Not supported */
            }
        }
        return false;
    }

    /**
     * True only for RSA, and only when getSignAlgorithms found an RSA signature service.
     */
    @SuppressWarnings("WeakerAccess")
    @Keep
    public boolean setSignAlgorithm(String name) {
        if (name != null && name.length()  > 0) {
            String[] algos = getSignAlgorithms(); // Try to resolve algorithm name.
            for(String algo: algos){
                if (name.compareToIgnoreCase(algo) == 0 )
                    return true;
            }
        }
        return false;
    }

    /*
     * Verifies the certificate; returns 1 if it cannot be parsed.
     */
    @SuppressWarnings("unused")
    @Keep
    public int vc(byte[] certdata,
                  boolean expired,
                  boolean revoked,
                  boolean intr_errr,
                  String url_verify){
         // Checks the single certificate as a one-element chain with a CertificateVerifier built
         // from url_verify. The three flags are passed to verifyChain unchanged, and its result is
         // returned as is.
         try {
            X509Certificate cert = CryptoStore.parseCertificate(certdata, provider);
            CertificateVerifier verify = new CertificateVerifier(url_verify);
            return verify.verifyChain(new X509Certificate[] { cert }, expired, revoked, intr_errr);
        } catch (CertificateException e) {
            return 1;
        }
    }

}
