/*
 * Unchecked error for a JPD refused to the current request.
 */
package org.jalrenor.mc.saas;

public class McSaasException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public McSaasException(String message) {
        super(message);
    }
}
