/*
 * Rewrites the services and service nodes stored for a JPD from a polled topology, and can
 * separately mark all of its nodes offline while keeping them. The rewrite deletes the old nodes
 * and services and then inserts the reported ones in one transactional job. Entries with a null or
 * repeated id are dropped. Both operations rethrow failures.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.mc.clients.monitoring.JpdTopology;
import org.jalrenor.primitives.JpdId;

import static java.text.MessageFormat.format;

/**
 * Each JPD's services and their nodes (mc_service, mc_service_node), as its last poll found them.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdTopologyRepositoryFacade {

    /**
     * The subquery limits the update to nodes of services that belong to this JPD.
     */
    private static final String MARK_OFFLINE = "UPDATE mc_service_node SET state = ? "
            + " WHERE service_id_ref IN (SELECT service_id FROM mc_service WHERE jpd_id_ref = ?)";

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final RepositoryFactory<ServiceRepository> serviceRepositoryFactory;
    private final RepositoryFactory<ServiceNodeRepository> serviceNodeRepositoryFactory;

    public JpdTopologyRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(), ServiceRepository::new, ServiceNodeRepository::new);
    }

    /**
     * Replaces the JPD's services and nodes with the reported ones in one transaction.
     */
    public void replaceTopology(JpdId jpdId, JpdTopology topology) {
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(format("Replace the topology of {0}", jpdId))
                .main(connection -> {
                    ServiceRepository services = serviceRepositoryFactory.create(connection);
                    ServiceNodeRepository nodes = serviceNodeRepositoryFactory.create(connection);
                    // Nodes are removed service by service before the services themselves, since
                    // each node points at its service through service_id_ref.
                    for (Service service : services.findByJpdId(jpdId.getKey())) {
                        nodes.deleteByServiceId(service.getServiceId());
                    }
                    services.deleteByJpdId(jpdId.getKey());

                    Set<String> serviceIds = new HashSet<>();
                    for (JpdTopology.Service reported : topology.getServices()) {
                        // Set.add returns false for a repeat, so only the first service with a
                        // given id is stored, together with its nodes. Later copies and their
                        // nodes are dropped, and so are services with no id.
                        if (reported.getServiceId() == null || !serviceIds.add(reported.getServiceId())) {
                            continue;
                        }
                        services.create(Service.builder()
                                .jpdIdRef(jpdId.getKey())
                                .serviceId(reported.getServiceId())
                                .type(ServiceType.parse(reported.getType()))
                                .version(reported.getVersion())
                                .revision(reported.getRevision())
                                .build());
                        // Node ids are checked within each service only, so the same node id may
                        // appear under two services.
                        Set<String> nodeIds = new HashSet<>();
                        for (JpdTopology.Node node : reported.getNodes()) {
                            if (node.getNodeId() == null || !nodeIds.add(node.getNodeId())) {
                                continue;
                            }
                            // A state spelled ONLINE in any case, such as "online", becomes
                            // ONLINE. Anything else, null included, becomes OFFLINE.
                            nodes.create(ServiceNode.builder()
                                    .serviceIdRef(reported.getServiceId())
                                    .nodeId(node.getNodeId())
                                    .state(ServiceNodeState.ONLINE.name().equalsIgnoreCase(node.getState())
                                            ? ServiceNodeState.ONLINE : ServiceNodeState.OFFLINE)
                                    .build());
                        }
                    }
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
    }

    /**
     * Keeps the JPD's known services and nodes but marks every node offline.
     */
    public void markOffline(JpdId jpdId) {
        // Runs through runJob, not runJobInTransaction, as a single UPDATE statement. Nodes of
        // other JPDs are untouched.
        databaseJobRunner.runJob(dataSource, DatabaseWriteJob.builder()
                .name(format("Mark the nodes of {0} offline", jpdId))
                .main(connection -> new JdbcOperations(connection)
                        .update(MARK_OFFLINE, SqlParameters.of(ServiceNodeState.OFFLINE.name(), jpdId.getKey())))
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
    }
}
