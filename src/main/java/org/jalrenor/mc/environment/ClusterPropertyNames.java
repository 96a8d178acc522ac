package org.jalrenor.mc.environment;

/**
 * The cluster property names the Spring environment sees.
 */
public final class ClusterPropertyNames {

    /**
     * Private so the class cannot be instantiated.
     */
    private ClusterPropertyNames() {
    }
}
