package org.jalrenor.mc.environment;

/**
 * The node property names the Spring environment sees.
 */
public final class NodePropertyNames {

    /**
     * EnvironmentProvider always sets this to the logback.xml path under the product home.
     */
    public static final String LOGGING_CONFIG = "logging.config";
    public static final String WIRE_STUB_MAPPING = "mc.runMode.wireStubMapping";
    public static final String MONITORING_DEBUG_LOGS_ENABLED = "mc.runMode.monitoringDebugLogs.enabled";

    private NodePropertyNames() {
    }
}
