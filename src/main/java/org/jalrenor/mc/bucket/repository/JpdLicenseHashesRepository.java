/*
 * Reads the license hashes stored for one Jpd, selected by its id.
 */
package org.jalrenor.mc.bucket.repository;

import java.util.Collection;

import org.jalrenor.primitives.JpdId;

public interface JpdLicenseHashesRepository {

    Collection<String> findLicenseHashesByJpdId(JpdId jpdId);
}
