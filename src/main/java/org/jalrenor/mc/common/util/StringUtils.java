/*
 * Null-safe string checks; null counts as empty and blank but never as multiline.
 */
package org.jalrenor.mc.common.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isMultilineString(String value) {
        // A lone carriage return also counts as a line break.
        return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
    }
}
