/*
 * Reads, inserts and bulk-deletes service rows on one connection, either for all services or for
 * those of one JPD, with both queries ordered by service id; the service id also serves as the
 * entity id.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The services of each JPD (mc_service), keyed by their service id, which is also the entity id.
 */
public class ServiceRepository implements EntityRepository<Service> {
    /**
     * Table-qualified and package-visible with the static mapRow, so joined queries can reuse the
     * column list and the row mapping.
     */
    static final String COLUMNS = "mc_service.service_id, mc_service.jpd_id_ref, mc_service.type, mc_service.version, mc_service.revision";
    private static final String SELECT = "SELECT " + COLUMNS + " FROM mc_service";

    private final JdbcOperations operations;

    public ServiceRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    @Override
    public List<Service> findAll() {
        return operations.query(SELECT + " ORDER BY service_id", SqlParameters.emptySqlParameters(), ServiceRepository::mapRow);
    }

    public List<Service> findByJpdId(long jpdId) {
        return operations.query(SELECT + " WHERE jpd_id_ref = ? ORDER BY service_id", SqlParameters.of(jpdId), ServiceRepository::mapRow);
    }

    @Override
    public void create(Service service) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            // Type is written with name() but read back through ServiceType.parse, so parse has to
            // accept every name written here.
            operations.insertOne("INSERT INTO mc_service (service_id, jpd_id_ref, type, version, revision) VALUES (?, ?, ?, ?, ?)",
                    SqlParameters.of(service.getServiceId(), service.getJpdIdRef(), service.getType().name(),
                            service.getVersion(), service.getRevision()));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            // Integrity violations and write-one failures surface as IllegalStateException;
            // deadlocks stay checked for the caller.
            throw new IllegalStateException(e);
        }
        // Set only once the insert has succeeded.
        service.setId(EntityId.of(service.getServiceId()));
    }

    public void deleteByJpdId(long jpdId) throws TransactionDeadlockException {
        try {
            operations.deleteMany("DELETE FROM mc_service WHERE jpd_id_ref = ?", SqlParameters.of(jpdId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Columns are read from startColumn in COLUMNS order; jpd_id_ref is read with getLong, which
     * gives 0 for SQL NULL.
     */
    static Service mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
        String serviceId = rs.getString(startColumn);
        return Service.builder()
                .id(EntityId.of(serviceId))
                .serviceId(serviceId)
                .jpdIdRef(rs.getLong(startColumn + 1))
                .type(ServiceType.parse(rs.getString(startColumn + 2)))
                .version(rs.getString(startColumn + 3))
                .revision(rs.getString(startColumn + 4))
                .build();
    }
}
