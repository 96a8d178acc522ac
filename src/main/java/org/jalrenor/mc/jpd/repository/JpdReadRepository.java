/*
 * HK2 contract for reading one JPD by its id, answering with an Optional.
 */
package org.jalrenor.mc.jpd.repository;

import java.util.Optional;

import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.JpdId;
import org.jvnet.hk2.annotations.Contract;

@Contract
public interface JpdReadRepository {

    Optional<Jpd> findByJpdId(JpdId jpdId);
}
