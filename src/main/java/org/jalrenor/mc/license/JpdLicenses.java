/*
 * Picks the highest license edition that is still valid. A license counts when its valid-through
 * date is absent or is today or later. The date is taken from a Clock, which is UTC unless one is
 * given.
 */
package org.jalrenor.mc.license;

import java.time.Clock;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The licenses installed on all JPDs. Only licenses still valid today count.
 */
public class JpdLicenses {
    private final List<JpdLicense> licenses;
    private final Clock clock;

    public JpdLicenses(List<JpdLicense> licenses) {
        this(licenses, Clock.systemUTC());
    }

    /**
     * Package-private so that a caller can fix the clock, and with it the date that counts as
     * today.
     */
    JpdLicenses(List<JpdLicense> licenses, Clock clock) {
        this.licenses = licenses;
        this.clock = clock;
    }

    /**
     * Licenses whose type is null are skipped. If no license is left, the result is empty. Example
     * with today's date D: TRIAL valid through D-1 is dropped. PRO with no date is kept.
     * ENTERPRISE valid through D is kept, because isBefore(D) is false on D itself. The result is
     * ENTERPRISE.
     */
    public Optional<LicenseType> getBestLicenseType() {
        LocalDate today = LocalDate.now(clock);
        return licenses.stream()
                .filter(license -> license.getValidThrough() == null || !license.getValidThrough().isBefore(today))
                .map(JpdLicense::getType)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder());
    }
}
