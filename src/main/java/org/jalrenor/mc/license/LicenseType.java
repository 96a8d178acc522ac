package org.jalrenor.mc.license;

/**
 * License editions, lowest first; a later constant is a better license.
 */
public enum LicenseType {
    /**
     * Order matters, because JpdLicenses picks the maximum. A new edition must be placed by rank.
     */
    TRIAL,
    PRO,
    ENTERPRISE,
    ENTERPRISE_PLUS
}
