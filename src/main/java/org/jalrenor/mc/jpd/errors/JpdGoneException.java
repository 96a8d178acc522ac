package org.jalrenor.mc.jpd.errors;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

/**
 * The JPD was removed while it was being changed; answered with 410.
 */
public class JpdGoneException extends ClientErrorException {

    /**
     * The message is fixed and does not include the cause's text.
     */
    public JpdGoneException(Throwable cause) {
        super("The JPD no longer exists.", Response.Status.GONE, cause);
    }
}
