/*
 * Reads the shared database settings from the node properties once, at construction, into final
 * fields that Lombok exposes through getters. Node properties reloaded later need a new instance
 * to be seen here.
 */
package org.jalrenor.mc.environment;

import lombok.Getter;

@Getter
public class DatasourceConfigurationProperties {

    private final String jdbcUrl;
    private final String driverClassName;
    private final String username;
    private final String password;
    private final int maxOpenConnections;
    private final int idGeneratorMaxOpenConnections;

    public DatasourceConfigurationProperties(NodeProperties nodeProperties) {
        this.jdbcUrl = nodeProperties.getValue("shared.database.url");
        this.driverClassName = nodeProperties.getValue("shared.database.driver");
        this.username = nodeProperties.getValue("shared.database.username");
        this.password = nodeProperties.getValue("shared.database.password");
        // A missing name throws MissingPropertyException and a non-integer count such as "ten"
        // throws NumberFormatException, so construction fails instead of leaving a field unset.
        this.maxOpenConnections = Integer.parseInt(nodeProperties.getValue("shared.database.maxOpenConnections"));
        this.idGeneratorMaxOpenConnections = Integer.parseInt(
                nodeProperties.getValue("shared.database.idGenerator.maxOpenConnections"));
    }
}
