package org.jalrenor.mc.events;

/**
 * The stored cluster properties changed and must be read again.
 */
public final class ClusterPropertiesChanged {
    /**
     * It carries no data, so one shared instance serves every submit.
     */
    public static final ClusterPropertiesChanged INSTANCE = new ClusterPropertiesChanged();

    private ClusterPropertiesChanged() {
    }
}
