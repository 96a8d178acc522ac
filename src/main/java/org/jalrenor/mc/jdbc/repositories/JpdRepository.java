/*
 * Reads and writes rows of mc_jpd, turning each into a Jpd whose EntityId is the string form of
 * its numeric jpd_id. New rows take their key from the IdGenerator before the insert. mapRow is
 * static and reads from a startColumn offset so that joined queries can reuse it.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The JPD table. Ids come from the id generator; a JPD still referenced by a grid topology site
 * cannot be deleted (the integrity violation leaves wrapped in an IllegalStateException).
 */
public class JpdRepository implements EntityRepository<Jpd> {
    /**
     * Joined SELECTs put these five columns first, so their count and order must match mapRow and
     * JpdServiceNodeRepository's JPD_SPAN.
     */
    static final String COLUMNS = "mc_jpd.jpd_id, mc_jpd.jpd_name, mc_jpd.url, mc_jpd.legacy, mc_jpd.saas";
    private static final String SELECT = "SELECT " + COLUMNS + " FROM mc_jpd";

    private final JdbcOperations operations;
    private final IdGenerator idGenerator;

    public JpdRepository(Connection connection, IdGenerator idGenerator) {
        this.operations = new JdbcOperations(connection);
        this.idGenerator = idGenerator;
    }

    public Jpd findByJpdId(long jpdId) {
        return operations.queryForObject(SELECT + " WHERE jpd_id = ?", SqlParameters.of(jpdId), JpdRepository::mapRow);
    }

    @Override
    public List<Jpd> findAll() {
        return operations.query(SELECT + " ORDER BY jpd_id", SqlParameters.emptySqlParameters(), JpdRepository::mapRow);
    }

    @Override
    public void create(Jpd jpd) throws DuplicateKeyException, TransactionDeadlockException {
        // The id is taken before the insert. If the insert fails, that number is not returned to
        // the generator and a gap in jpd_id is left.
        long jpdId = idGenerator.nextId();
        try {
            operations.insertOne("INSERT INTO mc_jpd (jpd_id, jpd_name, url, legacy, saas) VALUES (?, ?, ?, ?, ?)",
                    SqlParameters.of(jpdId, jpd.getName(), jpd.getUrl(), jpd.isLegacy(), jpd.isSaas()));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        }
        // The numeric key and the EntityId are set only after a successful insert.
        jpd.setJpdId(jpdId);
        jpd.setId(EntityId.of(String.valueOf(jpdId)));
    }

    /**
     * The row is found by jpd.getJpdId(), so that key must be set. Name, URL and both flags are
     * overwritten.
     */
    public void update(Jpd jpd) throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {
        try {
            operations.updateOne("UPDATE mc_jpd SET jpd_name = ?, url = ?, legacy = ?, saas = ? WHERE jpd_id = ?",
                    SqlParameters.of(jpd.getName(), jpd.getUrl(), jpd.isLegacy(), jpd.isSaas(), jpd.getJpdId()));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deleteByJpdId(long jpdId) throws WriteOneRepositoryException, TransactionDeadlockException {
        try {
            operations.deleteOne("DELETE FROM mc_jpd WHERE jpd_id = ?", SqlParameters.of(jpdId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Jpd mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
        // Read once so that id and jpdId get the same value. The columns follow COLUMNS: id, name,
        // URL, legacy and saas at startColumn to startColumn + 4.
        long jpdId = rs.getLong(startColumn);
        return Jpd.builder()
                .id(EntityId.of(String.valueOf(jpdId)))
                .jpdId(jpdId)
                .name(rs.getString(startColumn + 1))
                .url(rs.getString(startColumn + 2))
                .legacy(rs.getBoolean(startColumn + 3))
                .saas(rs.getBoolean(startColumn + 4))
                .build();
    }
}
