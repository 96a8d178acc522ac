/*
 * Validates the node properties in a fixed order and stops at the first problem: required names,
 * integer names, long names, then the port range.
 */
package org.jalrenor.mc.environment;

import java.text.MessageFormat;
import java.util.List;

import org.jalrenor.primitives.NodeId;

/**
 * Fails start-up on node settings the program cannot run with.
 */
public class NodePropertiesChecker {

    private static final List<String> INTEGER_NAMES = List.of("mc.port", "mc.healthCheck.intervalSecs",
            "mc.logging.config.autoScanPeriod", "mc.ha.communication.maxAttempts", "mc.ha.communication.waitSecs",
            "mc.idgenerator.maxRetries", "mc.probes.liveness.failOnLongFailingReadiness.failureDurationSecs",
            "shared.database.maxOpenConnections", "shared.database.idGenerator.maxOpenConnections");
    private static final List<String> LONG_NAMES = List.of("mc.token.refreshThresholdSecs", "mc.idgenerator.step");

    public void check(NodeProperties nodeProperties) {
        // The node id must be set and pass NodeId.of; the database URL and version only need to be
        // set.
        NodeId.of(nodeProperties.getValue("shared.node.id"));
        nodeProperties.getValue("shared.database.url");
        nodeProperties.getValue("mc.version");
        INTEGER_NAMES.forEach(name -> {
            try {
                // Only a non-number is reported as invalid; a missing name still throws
                // MissingPropertyException from getValue.
                Integer.parseInt(nodeProperties.getValue(name));
            } catch (NumberFormatException e) {
                throw invalid(name, nodeProperties);
            }
        });
        LONG_NAMES.forEach(name -> {
            try {
                // These need the long range, e.g. 3000000000 passes here but would fail
                // Integer.parseInt.
                Long.parseLong(nodeProperties.getValue(name));
            } catch (NumberFormatException e) {
                throw invalid(name, nodeProperties);
            }
        });
        int port = Integer.parseInt(nodeProperties.getValue("mc.port"));
        // Parsing alone accepts 0 or 70000, so the TCP port range 1 to 65535 is checked
        // separately.
        if (port < 1 || port > 65535) {
            throw invalid("mc.port", nodeProperties);
        }
    }

    private IllegalStateException invalid(String name, NodeProperties nodeProperties) {
        return new IllegalStateException(MessageFormat.format("Invalid value of node property {0}: {1}", name,
                nodeProperties.getValue(name)));
    }
}
