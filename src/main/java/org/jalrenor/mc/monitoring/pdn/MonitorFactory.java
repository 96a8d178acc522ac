/*
 * Builds the local PDN usage monitor. Each poll lists the registered JPDs, asks each JPD's
 * monitoring client for its PDN usage and saves it under that JPD's id. The interval comes from a
 * cluster property that is read and parsed on every call of the supplier. An absent or unparsable
 * setting surfaces there as an exception, not when the monitor is built.
 */
package org.jalrenor.mc.monitoring.pdn;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.MonitoredJpdRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.PdnUsageMonitoringRepositoryFacade;
import org.jalrenor.mc.monitoring.JpdPollingMonitor;
import org.jalrenor.mc.monitoring.LocalMonitor;
import org.jalrenor.mc.monitoring.MonitoringClients;
import org.jalrenor.mc.monitoring.utils.DurationConfigHelper;
import org.jalrenor.primitives.NodeIdSupplier;

/**
 * The PDN usage monitor: stores every registered JPD's PDN download usage in mc_jpd_pdn_usage and
 * its month and year tables.
 */
@UtilityClass
public class MonitorFactory {

    /**
     * The monitor type given to JpdPollingMonitor; the name passed beside it is also "pdnUsage".
     */
    public static final String MONITOR_TYPE = "pdnUsage";
    /**
     * Read through DurationConfigHelper: ISO-8601 such as "PT1H", or short forms such as "1h" or
     * "3600".
     */
    public static final String POLLING_PROPERTY = "monitoring.pdnUsage.polling";

    public static LocalMonitor newLocalMonitor(DataSource dataSource,
                                               IdGenerator idGenerator,
                                               NodeIdSupplier nodeIdSupplier,
                                               JpdClients jpdClients,
                                               NodeEventBus nodeEventBus,
                                               ClusterProperties clusterProperties) {
        // Both facades are new per call and share only the DataSource.
        MonitoredJpdRepositoryFacade jpds = new MonitoredJpdRepositoryFacade(dataSource, idGenerator);
        PdnUsageMonitoringRepositoryFacade usage = new PdnUsageMonitoringRepositoryFacade(dataSource);
        // usage.save runs only after pdnUsage() has returned. A URL rejected by JpdBaseUrl.create
        // or a failed fetch throws first, so nothing is saved for that JPD on that poll.
        return new JpdPollingMonitor("pdnUsage", MONITOR_TYPE,
                () -> DurationConfigHelper.getDuration(clusterProperties, POLLING_PROPERTY).toMillis(),
                jpds::findAll,
                jpd -> usage.save(jpd.getJpdId(), MonitoringClients.of(jpdClients, jpd).pdnUsage()),
                nodeEventBus);
    }
}
