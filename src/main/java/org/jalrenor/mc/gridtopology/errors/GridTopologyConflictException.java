/*
 * Subclass of AlreadyExistsException that carries only a message, so handling written for that
 * type also covers it.
 */
package org.jalrenor.mc.gridtopology.errors;

import org.jalrenor.mc.service.AlreadyExistsException;

/**
 * Answered with 409 by the AlreadyExistsException mapper.
 */
public class GridTopologyConflictException extends AlreadyExistsException {
    public GridTopologyConflictException(String message) {
        super(message);
    }
}
