/*
 * Unchecked exception that carries only a message and no cause.
 */
package org.jalrenor.mc.federation.ui;

public class DtoTranslationException extends RuntimeException {
    public DtoTranslationException(String message) {
        super(message);
    }
}
