/*
 * How a cluster property row is marked; HIDDEN rows also fill the hidden layer.
 */
package org.jalrenor.mc.environment;

public enum PropertyVisibility {
    VISIBLE,
    HIDDEN
}
