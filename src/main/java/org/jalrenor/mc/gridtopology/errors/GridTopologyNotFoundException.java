/*
 * Subclass of the JAX-RS NotFoundException, so the runtime answers it with 404.
 */
package org.jalrenor.mc.gridtopology.errors;

import jakarta.ws.rs.NotFoundException;

public class GridTopologyNotFoundException extends NotFoundException {
    public GridTopologyNotFoundException(String message) {
        super(message);
    }
}
