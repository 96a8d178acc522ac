/*
 * Checked failure from JpdBaseUrl.create for a blank, unparseable or non-absolute-http(s) URL.
 */
package org.jalrenor.mc.clients;

public class InvalidJpdBaseUrlException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidJpdBaseUrlException(String message) {
        super(message);
    }

    public InvalidJpdBaseUrlException(String message, Throwable cause) {
        super(message, cause);
    }
}
