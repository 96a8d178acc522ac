package org.jalrenor.mc.jdbc.repositories;

/**
 * License editions as stored in mc_jpd_license.type, lowest first.
 */
enum LicenseType {
    /**
     * Constant names are stored as text and read back with valueOf. Renaming one makes existing
     * rows unreadable.
     */
    TRIAL,
    PRO,
    ENTERPRISE,
    ENTERPRISE_PLUS
}
