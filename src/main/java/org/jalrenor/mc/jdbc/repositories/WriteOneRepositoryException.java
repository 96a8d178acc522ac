/*
 * Checked RepositoryException that carries only a message and no SQLException cause.
 */
package org.jalrenor.mc.jdbc.repositories;

public class WriteOneRepositoryException extends RepositoryException {

    public WriteOneRepositoryException(String message) {
        super(message);
    }
}
