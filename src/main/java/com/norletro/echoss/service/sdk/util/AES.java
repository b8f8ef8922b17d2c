package com.norletro.echoss.service.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS#7 padding (named PKCS5Padding in Java, the same for 16-byte blocks). The key
 * string's SHA-256 gives the 256-bit key, and its first 16 bytes the IV.
 */
public class AES {

    public static String encrypt(String data, String key) throws Exception {
        byte[] keyBytes = SecureUtil.newDigest().digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String asHex(byte[] buf) {
        return SecureUtil.tohex(buf);
    }
}
