/*
 * Round-trip test of EncrypterUtil. The key pair of the shipped certificate comes from a test
 * PKCS12 store. The test decrypts what the utility produces: the session key with RSA/PKCS1 and
 * the payload with AES/ECB/PKCS5 under that session key. It also checks that the certificate
 * identifier is the certificate's expiry date as yyyyMMdd.
 */
package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncrypterUtilTest {

    // the certificate the app ships; its key pair is in src/test/resources/uidai_test.p12
    private static final String CERTIFICATE = "src/main/assets/uidai_auth_prod.cer";

    @Test
    public void encryptsWithCertificateKeyAndSessionKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/uidai_test.p12")) {
            // The store is loaded inside try-with-resources, so the resource stream is closed even
            // if loading fails.
            keyStore.load(in, "changeit".toCharArray());
        }
        PrivateKey privateKey = (PrivateKey) keyStore.getKey("uidai", "changeit".toCharArray());
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("uidai");

        EncrypterUtil encrypterUtil = new EncrypterUtil(CERTIFICATE);
        byte[] sessionKey = encrypterUtil.generateSessionKey();
        // 32 bytes is a 256-bit AES key. The same bytes are then used as the AES key to decrypt
        // the payload.
        assertEquals(32, sessionKey.length);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        // Decrypting with the private key must give back the session key exactly. This only holds
        // if the shipped certificate carries that key pair's public key.
        assertArrayEquals(sessionKey, rsa.doFinal(encrypterUtil.encryptUsingPublicKey(sessionKey)));

        byte[] pid = "<Pid ts=\"2024-01-01T10:00:00\" ver=\"1.0\"/>".getBytes(StandardCharsets.UTF_8);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
        assertArrayEquals(pid, aes.doFinal(encrypterUtil.encryptUsingSessionKey(sessionKey, pid)));

        // The expected value comes from the keystore's certificate, while the utility reads the
        // shipped file. The two must therefore share the same expiry date.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(certificate.getNotAfter()),
                encrypterUtil.getCertificateIdentifier());
    }
}
