/*
 * Wraps a starting string in a new StringBuilder for appending.
 */
package app.util;

/**
 * String helpers.
 */
public class StringUtil {
    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }
}
