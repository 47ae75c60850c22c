package com.vallanor.pos.fertilizersale;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the Aadhaar authentication request: a fresh AES-256 session key encrypts the PID block
 * and its hash, and the authority's public key (from the X.509 certificate) encrypts the session key.
 */
public class EncrypterUtil {

    private PublicKey publicKey;
    private Date certExpiryDate;

    public EncrypterUtil(String certificatePath) throws IOException, CertificateException {
        FileInputStream fileInputStream = new FileInputStream(certificatePath);
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(fileInputStream);
            publicKey = cert.getPublicKey();
            certExpiryDate = cert.getNotAfter();
        } finally {
            fileInputStream.close();
        }
    }

    public byte[] generateSessionKey() throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(256);
        return kgen.generateKey().getEncoded();
    }

    public byte[] encryptUsingPublicKey(byte[] data) throws GeneralSecurityException {
        Cipher pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        pkCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return pkCipher.doFinal(data);
    }

    public byte[] encryptUsingSessionKey(byte[] skey, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(skey, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * The certificate's expiry date as yyyyMMdd.
     */
    public String getCertificateIdentifier() {
        return new SimpleDateFormat("yyyyMMdd").format(certExpiryDate);
    }
}
