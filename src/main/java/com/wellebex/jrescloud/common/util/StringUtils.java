/*
 * Null-or-zero-length checks for strings; whitespace-only strings count as non-empty.
 */
package com.wellebex.jrescloud.common.util;

public class StringUtils
{
    public static boolean isEmpty(String value) {
        return null == value || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
