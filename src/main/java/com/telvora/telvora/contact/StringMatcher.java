package com.telvora.telvora.contact;

/**
 * Matching used by the contact list's section index: does value start with keyword, ignoring
 * case. "a" matches "A", "7" matches "7".
 */
public class StringMatcher {

    public static boolean match(String value, String keyword) {
        return value.regionMatches(true, 0, keyword, 0, keyword.length());
    }
}
