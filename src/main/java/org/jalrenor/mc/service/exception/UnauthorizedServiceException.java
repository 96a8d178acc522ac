package org.jalrenor.mc.service.exception;

/**
 * The caller may not have what it asked for, e.g. a bucket file that does not open with its key.
 */
public class UnauthorizedServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only constructor, so a caller with no cause passes null, as the SaaS check does.
     */
    public UnauthorizedServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
