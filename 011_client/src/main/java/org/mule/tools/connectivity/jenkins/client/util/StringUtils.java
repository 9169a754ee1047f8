/*
 * Splits text into fixed-width chunks joined by a backslash-newline, and strips those joins back
 * out.
 */
package org.mule.tools.connectivity.jenkins.client.util;

import com.google.common.base.Splitter;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class StringUtils {

    public static final String ESCAPED_NEWLINE = "\\\n";

    /**
     * With size 3, "abcdefg" becomes abc, def and g, joined by backslash-newline; Guava rejects a
     * size below 1.
     */
    public static String reduceWithNewlines(String text, int size) {
        return StreamSupport.stream(Splitter
                                            .fixedLength(size)
                                            .split(text)
                                            .spliterator(), false)
                .collect(Collectors.joining(ESCAPED_NEWLINE));
    }

    /**
     * This only inverts reduceWithNewlines when the original text held no backslash-newline of its
     * own.
     */
    public static String removeNewlines(String text) {
        return text.replace(ESCAPED_NEWLINE, "");
    }

}
