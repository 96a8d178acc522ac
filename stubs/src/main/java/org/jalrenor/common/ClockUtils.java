// Stands for the maker's common library: clock helpers.
package org.jalrenor.common;

public final class ClockUtils {

    private ClockUtils() {
    }

    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
