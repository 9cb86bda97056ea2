package com.obvelor.lisaint.utils;

public class DoNotUseThisStrUtil {
    private DoNotUseThisStrUtil() {
    }

    /**
     * @return true when the string is null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
