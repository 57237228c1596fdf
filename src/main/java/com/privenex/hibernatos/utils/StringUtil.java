/*
 * Finds where two strings stop agreeing and returns the rest of the second string from that point.
 * indexOfDifference does the scan, using -1 for "no difference", and difference takes the
 * substring.
 */
package com.privenex.hibernatos.utils;

public class StringUtil {

    static int INDEX_NOT_FOUND = -1;
    static String EMPTY = "";

    public static String difference(final String str1, final String str2) {
        if (str1 == null) {
            return str2;
        }
        if (str2 == null) {
            return str1;
        }
        // Examples: "abc" and "abXd" differ at 2, giving "Xd". For "abc" and "ab" the index is 2
        // and "ab".substring(2) is "". Equal strings give -1 and so the empty string.
        final int at = indexOfDifference(str1, str2);
        if (at == INDEX_NOT_FOUND) {
            return EMPTY;
        }
        return str2.substring(at);
    }

    public static int indexOfDifference(final CharSequence cs1, final CharSequence cs2) {
        // Reference equality: the same object, or both null, counts as no difference.
        if (cs1 == cs2) {
            return INDEX_NOT_FOUND;
        }
        if (cs1 == null || cs2 == null) {
            return 0;
        }
        int i;
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        // If one string is a prefix of the other, the shorter length is returned.
        if (i < cs2.length() || i < cs1.length()) {
            return i;
        }
        return INDEX_NOT_FOUND;
    }
}
