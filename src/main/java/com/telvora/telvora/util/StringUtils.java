package com.telvora.telvora.util;

public class StringUtils {

    /**
     * True for null, "" and strings made only of whitespace.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Length in which a Chinese character (U+4E00-U+9FA5) counts 2 and any other char 1, so the
     * limit 20 means 10 Chinese characters. For example, "ab李" gives 4.
     */
    public static int calChineseLength(String str) {
        if (str == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fa5') {
                length += 2;
            } else {
                length += 1;
            }
        }
        return length;
    }
}
