/*
 * Static argument checks that throw at once on bad input instead of returning a status.
 */
package com.android.sdm.plugins.connmo.util;

/**
 * 
 * Tool class for argument checking.
 *
 */
public abstract class ArgumentUtils {
    public static void checkForNull(Object object) {
        if (object == null) {
            throw new NullPointerException("object is null");
        }
    }

    public static void checkForContent(String string) {
        if (string == null) {
            throw new NullPointerException("string is null");
        }
        // A whitespace-only string such as "  " trims to length 0, so it is rejected like an empty
        // one.
        if (string.trim().length() == 0) {
            throw new IllegalArgumentException("string is empty");
        }
    }
}
