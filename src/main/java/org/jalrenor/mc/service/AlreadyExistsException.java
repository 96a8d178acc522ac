/*
 * Unchecked exception that carries only a message, used to signal that something already exists.
 */
package org.jalrenor.mc.service;

public class AlreadyExistsException extends RuntimeException {
    public AlreadyExistsException(String message) {
        super(message);
    }
}
