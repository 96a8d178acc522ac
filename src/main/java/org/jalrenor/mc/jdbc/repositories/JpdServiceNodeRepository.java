/*
 * For one JPD and one service type, fetches every node of the matching services in one joined
 * query. Each row is split into its JPD, service and node parts by the mappers of their own
 * repositories.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;

public class JpdServiceNodeRepository {
    /**
     * Inner joins drop services that have no nodes, so a JPD with no matching node gives an empty
     * list. Rows come ordered by service id, then node id, and the same JPD data repeats in every
     * row.
     */
    private static final String SELECT_BY_JPD_AND_TYPE = "SELECT " + JpdRepository.COLUMNS + ", " + ServiceRepository.COLUMNS
            + ", " + ServiceNodeRepository.COLUMNS
            + " FROM mc_jpd"
            + " INNER JOIN mc_service ON mc_service.jpd_id_ref = mc_jpd.jpd_id"
            + " INNER JOIN mc_service_node ON mc_service_node.service_id_ref = mc_service.service_id"
            + " WHERE mc_jpd.jpd_id = ? AND mc_service.type = ?"
            + " ORDER BY mc_service.service_id, mc_service_node.node_id";
    /**
     * These counts are column offsets: the service columns start 5 after the JPD's, and the node
     * columns start 10 after. They must equal the number of columns that JpdRepository.COLUMNS and
     * ServiceRepository.COLUMNS list.
     */
    private static final int JPD_SPAN = 5;
    private static final int SERVICE_SPAN = 5;

    private final JdbcOperations operations;

    public JpdServiceNodeRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    public List<JpdServiceNode> findByJpdIdAndServiceType(Long jpdId, ServiceType serviceType) {
        // The service type is matched by its enum name.
        return operations.query(SELECT_BY_JPD_AND_TYPE, SqlParameters.of(jpdId, serviceType.name()),
                (rs, rowNum, startColumn) -> JpdServiceNode.builder()
                        .jpd(JpdRepository.mapRow(rs, rowNum, startColumn))
                        .service(ServiceRepository.mapRow(rs, rowNum, startColumn + JPD_SPAN))
                        .serviceNode(ServiceNodeRepository.mapRow(rs, rowNum, startColumn + JPD_SPAN + SERVICE_SPAN))
                        .build());
    }
}
