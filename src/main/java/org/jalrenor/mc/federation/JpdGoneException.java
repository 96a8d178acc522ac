/*
 * Checked; thrown when a requested JPD id has no stored record.
 */
package org.jalrenor.mc.federation;

public class JpdGoneException extends FederationConfigInterruptedException {
    public JpdGoneException(String message) {
        super(message);
    }
}
