/*
 * Encrypts and decrypts UTF-8 text with AES and carries the ciphertext as Base64 text.
 * encryptString and decryptString pass a fixed password to encryptBytes or decryptBytes, which
 * append a fixed suffix, turn the result into a 128-bit key with deriveKey, and hand that key to
 * aesEncrypt or aesDecrypt. Decryption only works with the same key that encrypted the data, so
 * both directions must go through the same password, suffix and deriveKey branch. An empty string
 * passes through unchanged in both directions.
 */
package com.seldetra.serversultimate.classes;

import android.os.Build;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    public AesCrypto() {

    }

    public static String decryptString(String dataString2) throws Exception {
        // Empty input returns "" without decoding, so "" round-trips as "" instead of becoming
        // ciphertext; a null argument throws NullPointerException from equals.
        if(dataString2.equals(""))
            return "";
        byte[] dataString = Base64Util.decode(dataString2);
        return new String(decryptBytes(dataString, "ENCRYPTION_PASSWORD_PLACEHOLDER"), "UTF-8");
    }

    public static String encryptString(String dataString) throws Exception {
        if(dataString.equals(""))
            return "";
        byte[] output = dataString.getBytes("UTF-8");
        return Base64Util.encode(encryptBytes(output, "ENCRYPTION_PASSWORD_PLACEHOLDER"));
    }

    //Creates a 128bit key based on the password
    public static byte[] deriveKey(String password) throws Exception {
        // On API 17 and up, the key is the 16-byte MD5 digest of the UTF-8 password, which is
        // exactly 128 bits. Older versions seed a SHA1PRNG generator with the password instead.
        // The two branches need not yield the same key, so data encrypted on one side may not
        // decrypt on the other.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = password.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            byte[] key = digest.digest();
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            return secretKeySpec.getEncoded();
        } else {
            // getBytes() without a charset uses the platform default, unlike the explicit UTF-8 in
            // the other branch.
            byte[] keyStart = password.getBytes();
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(keyStart);
            kgen.init(128, sr);
            SecretKey skey = kgen.generateKey();
            return skey.getEncoded();
        }
    }

    //Utility API encrypt
    public static byte[] encryptBytes(byte[] data, String password)
            throws Exception {
        // The suffix is appended before deriving the key, so decryptBytes must append the same
        // suffix or the keys differ.
        byte[] rawKey = deriveKey(password+"KEY_SALT_PLACEHOLDER");
        return aesEncrypt(rawKey, data);
    }

    //Utility API decrypt
    public static byte[] decryptBytes(byte[] data, String password)
            throws Exception {
        byte[] rawKey = deriveKey(password+"KEY_SALT_PLACEHOLDER");
        return aesDecrypt(rawKey, data);
    }
    private static byte[] aesEncrypt(byte[] key, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // "AES" alone leaves the mode and padding to the provider default; aesDecrypt uses the
        // same string, so both sides agree. doFinal there throws if the key or padding does not
        // match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }
    private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

}
