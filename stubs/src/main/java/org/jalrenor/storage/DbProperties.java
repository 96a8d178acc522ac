// Stands for the maker's storage library: a service's database settings; the connection pool limits
// come from the service's defaults.
package org.jalrenor.storage;

import com.jalrenor.sysconf.SysConfig;

public class DbProperties {

    private final String serviceName;

    public DbProperties(SysConfig sysConfig, String defaultDbHome, String defaultDbLog, String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getMaxActiveConnections() {
        return getDefaultMaxActiveConnections();
    }

    public int getMaxIdleConnections() {
        return getDefaultMaxIdleConnections();
    }

    protected int getDefaultMaxActiveConnections() {
        return 100;
    }

    protected int getDefaultMaxIdleConnections() {
        return 10;
    }
}
