/*
 * Looks up a Jpd either by its typed id or by a string holding a name or id.
 */
package org.jalrenor.mc.bucket.repository;

import java.util.Optional;

import org.jalrenor.mc.bucket.model.Jpd;
import org.jalrenor.primitives.JpdId;

public interface BucketRepository {

    Optional<Jpd> findJpd(JpdId jpdId);

    Optional<Jpd> findJpd(String nameOrJpdId);
}
