/*
 * Looks up a federalizable JPD either by its JPD id or from an Access service id and a URL; both
 * lookups return an Optional that is empty when nothing matches.
 */
package org.jalrenor.mc.federation.repository;

import java.net.URL;
import java.util.Optional;

import org.jalrenor.mc.federation.model.FederalizableJpd;
import org.jalrenor.primitives.JpdId;

public interface FederalizableJpdRepository {

    Optional<FederalizableJpd> findByJpdId(JpdId jpdId);

    Optional<FederalizableJpd> findByAccessServiceIdOrCustomJpdUrl(String accessServiceId, URL customJpdUrl);
}
