/*
 * Reads, inserts and bulk-deletes service node rows on one connection; each row's entity id is not
 * a column but is built from the service id, a slash and the node id.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The nodes of each service (mc_service_node), one row per service id and node id.
 */
public class ServiceNodeRepository implements EntityRepository<ServiceNode> {
    /**
     * Table-qualified and package-visible alongside the static mapRow, so a query joining
     * mc_service_node with other tables can select and map these columns from any start column.
     */
    static final String COLUMNS = "mc_service_node.service_id_ref, mc_service_node.node_id, mc_service_node.state";
    private static final String SELECT = "SELECT " + COLUMNS + " FROM mc_service_node";

    private final JdbcOperations operations;

    public ServiceNodeRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    @Override
    public List<ServiceNode> findAll() {
        return operations.query(SELECT + " ORDER BY service_id_ref, node_id", SqlParameters.emptySqlParameters(), ServiceNodeRepository::mapRow);
    }

    @Override
    public void create(ServiceNode node) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            operations.insertOne("INSERT INTO mc_service_node (service_id_ref, node_id, state) VALUES (?, ?, ?)",
                    SqlParameters.of(node.getServiceIdRef(), node.getNodeId(), node.getState().name()));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            // Integrity violations and write-one failures become an unchecked
            // IllegalStateException; the declared checked exceptions are left to the caller.
            throw new IllegalStateException(e);
        }
        // The id is set only after the insert succeeded; e.g. service "s1" and node "n2" give
        // "s1/n2".
        node.setId(entityId(node.getServiceIdRef(), node.getNodeId()));
    }

    public void deleteByServiceId(String serviceId) throws TransactionDeadlockException {
        try {
            operations.deleteMany("DELETE FROM mc_service_node WHERE service_id_ref = ?", SqlParameters.of(serviceId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * State is stored by enum name, so an unknown name in the column makes valueOf throw
     * IllegalArgumentException.
     */
    static ServiceNode mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
        String serviceId = rs.getString(startColumn);
        String nodeId = rs.getString(startColumn + 1);
        return ServiceNode.builder()
                .id(entityId(serviceId, nodeId))
                .serviceIdRef(serviceId)
                .nodeId(nodeId)
                .state(ServiceNodeState.valueOf(rs.getString(startColumn + 2)))
                .build();
    }

    private static EntityId entityId(String serviceId, String nodeId) {
        return EntityId.of(serviceId + "/" + nodeId);
    }
}
