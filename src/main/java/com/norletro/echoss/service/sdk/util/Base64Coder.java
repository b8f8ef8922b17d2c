package com.norletro.echoss.service.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of a string's UTF-8 bytes, on one line so it fits in a quoted JavaScript argument
 * or an HTTP header.
 */
public class Base64Coder {

    public static String encodeString(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
