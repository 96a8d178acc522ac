/*
 * Builds two topology monitors over the same list of registered JPDs, split by comparing each
 * JPD's id with the local JPD id. The remote monitor keeps the other JPDs and reaches each through
 * its stored URL and legacy flag. The local monitor keeps only the matching entry and always uses
 * JpdClients' local client. Both share one poller that asks a client for the topology and
 * publishes the outcome on the node event bus, success or failure alike. Their interval is a fixed
 * millisecond value from the caller, not a cluster property.
 */
package org.jalrenor.mc.monitoring.topology;

import java.util.List;
import java.util.function.Predicate;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.monitoring.JpdTopology;
import org.jalrenor.mc.clients.monitoring.MonitoringClient;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.MonitoredJpdRepositoryFacade;
import org.jalrenor.mc.monitoring.JpdPollingMonitor;
import org.jalrenor.mc.monitoring.JpdTopologyPolled;
import org.jalrenor.mc.monitoring.LocalMonitor;
import org.jalrenor.mc.monitoring.MonitoredJpd;
import org.jalrenor.mc.monitoring.MonitoringClients;
import org.jalrenor.mc.saas.JpdSaasRepository;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.JpdIdSupplier;
import org.jalrenor.primitives.NodeIdSupplier;

/**
 * Topology monitors: the remote one polls every registered JPD but the local one, the local one
 * polls the local platform. What they find goes to the JpdTopologyDepositor as JpdTopologyPolled.
 */
@UtilityClass
public class MonitorFactory {

    /**
     * Lets the two monitors differ only in how a client is obtained. get may throw any exception;
     * the poller reports it as unreachable.
     */
    @FunctionalInterface
    private interface ClientSource {
        MonitoringClient get(MonitoredJpd jpd) throws Exception;
    }

    public static LocalMonitor newRemoteTopologyMonitor(DataSource dataSource,
                                                        IdGenerator idGenerator,
                                                        NodeIdSupplier nodeIdSupplier,
                                                        JpdClients jpdClients,
                                                        NodeEventBus nodeEventBus,
                                                        long pollingMillis,
                                                        JpdSaasRepository jpdSaasRepository,
                                                        JpdIdSupplier jpdIdSupplier) {
        MonitoredJpdRepositoryFacade jpds = new MonitoredJpdRepositoryFacade(dataSource, idGenerator);
        // jpdIdSupplier.get() runs inside the list supplier, so the local id is read again on each
        // call instead of being fixed here. Predicate.not keeps every JPD whose id differs from
        // it.
        return new JpdPollingMonitor("remoteTopology", "remoteTopology", () -> pollingMillis,
                () -> select(jpds.findAll(), Predicate.not(isLocal(jpdIdSupplier.get()))),
                poller(jpd -> MonitoringClients.of(jpdClients, jpd), nodeEventBus),
                nodeEventBus);
    }

    public static LocalMonitor newLocalTopologyMonitor(DataSource dataSource,
                                                       IdGenerator idGenerator,
                                                       NodeIdSupplier nodeIdSupplier,
                                                       JpdClients jpdClients,
                                                       NodeEventBus nodeEventBus,
                                                       long pollingMillis,
                                                       JpdSaasRepository jpdSaasRepository,
                                                       JpdIdSupplier jpdIdSupplier) {
        MonitoredJpdRepositoryFacade jpds = new MonitoredJpdRepositoryFacade(dataSource, idGenerator);
        // The jpd argument is ignored when getting the client, so the local platform is asked even
        // if its stored URL points elsewhere. If no stored JPD has the local id, the selected list
        // is empty.
        return new JpdPollingMonitor("localTopology", "localTopology", () -> pollingMillis,
                () -> select(jpds.findAll(), isLocal(jpdIdSupplier.get())),
                poller(jpd -> jpdClients.getLocal().monitoring(), nodeEventBus),
                nodeEventBus);
    }

    private static Predicate<MonitoredJpd> isLocal(JpdId localJpdId) {
        // Matches on equals of the stored id with the local id.
        return jpd -> jpd.getJpdId().equals(localJpdId);
    }

    private static List<MonitoredJpd> select(List<MonitoredJpd> jpds, Predicate<MonitoredJpd> predicate) {
        // Keeps the repository's order; Stream.toList gives an unmodifiable list.
        return jpds.stream().filter(predicate).toList();
    }

    /**
     * A JPD that cannot be asked is reported unreachable, so its nodes are stored as offline.
     */
    private static JpdPollingMonitor.JpdPoller poller(ClientSource clients, NodeEventBus nodeEventBus) {
        // Only the client lookup and the topology() call sit inside the try. A failure while
        // submitting the found event is therefore not reported as unreachable.
        return jpd -> {
            JpdTopology topology;
            try {
                topology = clients.get(jpd).topology();
            } catch (Exception e) {
                // e.getMessage() can be null for an exception built without a message; the event
                // then carries null.
                nodeEventBus.submit(JpdTopologyPolled.unreachable(jpd.getJpdId(), e.getMessage()));
                // Rethrown after publishing, so JpdPollingMonitor still sees the failed poll.
                throw e;
            }
            nodeEventBus.submit(JpdTopologyPolled.found(jpd.getJpdId(), topology));
        };
    }
}
