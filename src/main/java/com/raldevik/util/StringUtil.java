package com.raldevik.util;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Reads an XML Schema boolean: "true" and "1" are true, anything else is false.
     */
    public static boolean toBoolean(String s) {
        return "true".equals(s) || "1".equals(s);
    }
}
