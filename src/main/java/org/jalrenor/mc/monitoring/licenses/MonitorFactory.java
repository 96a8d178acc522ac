/*
 * Builds the local license monitor. On each poll it lists the registered JPDs from the database,
 * asks each one's monitoring client for its licenses, and hands them to the license repository
 * facade to replace what was stored for that JPD. The interval supplier reads the cluster property
 * every time it is called. A missing or malformed value therefore throws from that call, not from
 * newLocalMonitor.
 */
package org.jalrenor.mc.monitoring.licenses;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.JpdLicenseMonitoringRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.MonitoredJpdRepositoryFacade;
import org.jalrenor.mc.monitoring.JpdPollingMonitor;
import org.jalrenor.mc.monitoring.LocalMonitor;
import org.jalrenor.mc.monitoring.MonitoringClients;
import org.jalrenor.mc.monitoring.utils.DurationConfigHelper;
import org.jalrenor.primitives.NodeIdSupplier;

/**
 * The license monitor: stores the licenses installed on every registered JPD in mc_jpd_license.
 * A LocalPollingTrigger("license", jpdId) polls that JPD at once.
 */
@UtilityClass
public class MonitorFactory {

    /**
     * Passed to JpdPollingMonitor as the monitor type, next to the separate monitor name
     * "licenses".
     */
    public static final String MONITOR_TYPE = "license";
    /**
     * Parsed by DurationConfigHelper, so values such as "PT5M", "5m" or a bare "300" (seconds) are
     * accepted.
     */
    public static final String POLLING_PROPERTY = "monitoring.licenses.polling";

    public static LocalMonitor newLocalMonitor(DataSource dataSource,
                                               IdGenerator idGenerator,
                                               NodeIdSupplier nodeIdSupplier,
                                               JpdClients jpdClients,
                                               NodeEventBus nodeEventBus,
                                               ClusterProperties clusterProperties) {
        // Each call builds its own repository facades over the given DataSource.
        MonitoredJpdRepositoryFacade jpds = new MonitoredJpdRepositoryFacade(dataSource, idGenerator);
        JpdLicenseMonitoringRepositoryFacade licenses = new JpdLicenseMonitoringRepositoryFacade(dataSource);
        // Java evaluates replaceLicenses' arguments first. A bad stored URL or a failing
        // licenses() call therefore throws before replaceLicenses runs, and the stored licenses
        // stay as they were.
        return new JpdPollingMonitor("licenses", MONITOR_TYPE,
                () -> DurationConfigHelper.getDuration(clusterProperties, POLLING_PROPERTY).toMillis(),
                jpds::findAll,
                jpd -> licenses.replaceLicenses(jpd.getJpdId(), MonitoringClients.of(jpdClients, jpd).licenses()),
                nodeEventBus);
    }
}
