/*
 * RSA helpers: generate key pairs, rebuild public (X.509) and private (PKCS#8) keys from hex
 * strings, encrypt and decrypt with PKCS#1 padding, and convert between bytes and lowercase hex.
 * Key strings are decoded with hex2Byte, which reverses byte2Hex, so byte2Hex(key.getEncoded())
 * gives a string these methods can turn back into a key.
 */
package com.meldeza.sws;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class Encryption {
    /**
     * Every encrypt and decrypt call uses this transformation; with PKCS#1 padding one doFinal
     * accepts at most the key size in bytes minus 11, which is 117 bytes for the 1024-bit keys
     * from generateKey.
     */
    private static final String ALGORITHM = "RSA/ECB/PKCS1Padding";

    public static KeyPair generateKey() {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator kpg;
            kpg = KeyPairGenerator.getInstance("RSA");
            // Keys are 1024 bits long; on failure the stack trace is printed and the method
            // returns null.
            kpg.initialize(1024, new SecureRandom());
            keyPair = kpg.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyPair;
    }

    public static PublicKey obtainPublicKey(String base64Key) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec ks = new X509EncodedKeySpec(hex2Byte(base64Key));
        return kf.generatePublic(ks);
    }

    public static PrivateKey obtainPrivateKey(String base64Key) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(hex2Byte(base64Key));
        return kf.generatePrivate(ks);
    }

    public static byte[] encrypt(String content, PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // getBytes here and new String in decryptStr both use the platform default charset, so
        // text round-trips only when both sides use the same one.
        return cipher.doFinal(content.getBytes());
    }

    public static byte[] encrypt(byte[] data, PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static String decryptStr(byte[] encryptedContent, PrivateKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedContent = cipher.doFinal(encryptedContent);
        return new String(decryptedContent);
    }

    public static byte[] decrypt(byte[] encryptedContent, PrivateKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encryptedContent);
    }

    public static String byte2Hex(byte[] b) {
        StringBuilder sbd = new StringBuilder();
        String stmp;
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF maps negative bytes into 0 to 255 before formatting, and a single
            // digit gets a leading zero, so 10 becomes "0a" and -1 becomes "ff".
            stmp = (Integer.toHexString(b[i] & 0xFF));
            if (stmp.length() == 1)
                sbd.append('0').append(stmp);
            else
                sbd.append(stmp);
        }
        return sbd.toString().toLowerCase();
    }

    private static byte hex2Byte(char b1, char b2) throws Exception {
        int r = 0;
        int n = 0;
        char[] base = {'0', 'A', 'a'};

        if (b1 >= '0' && b1 <= '9')
            r = b1 - base[0];
        else if (b1 >= 'a' && b1 <= 'f')
            r = b1 - base[2] + 10;
        else if (b1 >= 'A' && b1 <= 'F')
            r = b1 - base[1] + 10;
        else
            throw new Hex2ByteConverterException();
        // The first character supplies the high nibble: for 'A' and '3', r is 10 and n becomes 160
        // + 3 = 163, stored as the byte -93.
        n = r * 16;

        if (b2 >= '0' && b2 <= '9')
            n += b2 - base[0];
        else if (b2 >= 'a' && b2 <= 'f')
            n += b2 - base[2] + 10;
        else if (b2 >= 'A' && b2 <= 'F')
            n += b2 - base[1] + 10;

        return (byte) (n & 0xff);
    }

    public static byte[] hex2Byte(String bytes) throws Exception {
        int bsLength = bytes.length();
        // An odd-length string yields null instead of an array; otherwise each pair of characters
        // fills one byte, so "0aff" gives {10, -1}.
        if (bsLength % 2 != 0)
            return null;
        byte[] bs = new byte[bsLength / 2];
        char b0, b1;
        for (int i = 0, j = 0; i <= bytes.length() - 2; i += 2, j++) {
            b0 = bytes.charAt(i);
            b1 = bytes.charAt(i + 1);
            bs[j] = Encryption.hex2Byte(b0, b1);
        }
        return bs;
    }

    public static class Hex2ByteConverterException extends Exception {
    }
}
