/*
 * Derives month and year numbers from a Clock, so a fixed clock yields fixed values.
 */
package org.jalrenor.mc.common.util;

import java.time.Clock;
import java.time.LocalDate;

import lombok.Getter;
import lombok.experimental.UtilityClass;

@UtilityClass
public class DateUtils {

    /**
     * The current and previous month (1-12) and year as of the clock's date in the clock's zone.
     */
    @Getter
    public static class MonthsAndYears {
        private final int currentMonth;
        private final int currentYear;
        private final int previousMonth;
        private final int previousMonthYear;
        private final int previousYear;

        public MonthsAndYears(Clock clock) {
            LocalDate today = LocalDate.now(clock);
            // minusMonths crosses year boundaries: in January of year Y, previousMonth is 12 and
            // previousMonthYear is Y - 1.
            LocalDate previous = today.minusMonths(1);
            this.currentMonth = today.getMonthValue();
            this.currentYear = today.getYear();
            this.previousMonth = previous.getMonthValue();
            this.previousMonthYear = previous.getYear();
            // Always the year before the current one, whatever the month, unlike
            // previousMonthYear.
            this.previousYear = today.getYear() - 1;
        }
    }
}
