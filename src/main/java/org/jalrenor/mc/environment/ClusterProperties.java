package org.jalrenor.mc.environment;

public interface ClusterProperties extends Properties {

    /**
     * Only the properties stored with visibility HIDDEN.
     */
    Properties getHiddenPropertiesLayer();

    /**
     * Replaces the current values with those read from the store.
     */
    void reload();

    void logProperties();
}
