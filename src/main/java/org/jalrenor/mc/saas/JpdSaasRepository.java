package org.jalrenor.mc.saas;

import org.jalrenor.primitives.JpdId;

/**
 * An unknown JPD counts as non-SaaS, so only non-SaaS requests can use it.
 */
public interface JpdSaasRepository {

    /**
     * True when the JPD is stored and marked as a SaaS JPD.
     */
    boolean isSaasJpd(JpdId jpdId);
}
