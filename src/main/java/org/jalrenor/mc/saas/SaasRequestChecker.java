package org.jalrenor.mc.saas;

/**
 * Tells whether the current request comes from the SaaS side.
 */
public interface SaasRequestChecker {

    /**
     * JpdSaasHelper reads this for every JPD check.
     */
    boolean isSaas();
}
