/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, under a key and IV held in the class,
 * and returns Base64 text. Because the key and IV are constant, equal inputs give equal outputs.
 */
package com.vallanor.pos.fertilizersale;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryption {
    private static final String aesKeyByteArray = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
    private static final String ENC_TYPE = "UTF-8";
    private static final String ENC_ALGO = "AES/CBC/PKCS5Padding";
    private static final String ENC_KEY_ALGO = "AES";

    public static String encrypt(String plainText)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            UnsupportedEncodingException {

        // The key is the string's bytes in the platform default charset; AES needs 16, 24 or 32
        // bytes, or init throws InvalidKeyException.
        SecretKeySpec aesKeyObj = new SecretKeySpec( aesKeyByteArray.getBytes(), ENC_KEY_ALGO);
        
        // Fixed all-zero 16-byte IV
        IvParameterSpec iv = new IvParameterSpec("0000000000000000".getBytes(ENC_TYPE));

        Cipher cipher = Cipher.getInstance(ENC_ALGO);
        // Each call builds its own Cipher, since a Cipher holds state; the Base64.DEFAULT encoding
        // returned below wraps lines at 76 characters and ends with a newline.
        cipher.init(Cipher.ENCRYPT_MODE, aesKeyObj, iv);

        // Encrypt the plain text
        byte[] encryptedTxtByteArray = cipher.doFinal(plainText.getBytes(ENC_TYPE));

        // Return the base64 encoded encrypted text
        return new String(Base64.encode(encryptedTxtByteArray, Base64.DEFAULT), ENC_TYPE);
    }
}
