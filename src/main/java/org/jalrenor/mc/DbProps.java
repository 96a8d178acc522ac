/*
 * Holds the database settings for the service named by SERVICE_NAME. It passes the config, the
 * home and log defaults and that service name up to DbProperties, and supplies the two
 * connection-pool defaults the base class asks for.
 */
package org.jalrenor.mc;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.mc.environment.DatasourceConfigurationProperties;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.storage.DbProperties;

public class DbProps extends DbProperties {

    static final String SERVICE_NAME = "mc";
    static final int DEFAULT_MAX_IDLE_CONNECTIONS = 10;

    public DbProps(final SysConfig sysConfig, final String defaultDbHome, final String defaultDbLog) {
        super(sysConfig, defaultDbHome, defaultDbLog, SERVICE_NAME);
    }

    @Override
    protected int getDefaultMaxActiveConnections() {
        // Builds a new DatasourceConfigurationProperties over the singleton's node properties on
        // each call, so the max open connections node setting decides this default.
        return new DatasourceConfigurationProperties(EnvironmentProvider.getInstance().getNodeProperties()).getMaxOpenConnections();
    }

    @Override
    protected int getDefaultMaxIdleConnections() {
        return DEFAULT_MAX_IDLE_CONNECTIONS;
    }
}
