/*
 * Persists grid topology sites in mc_grid_topology_site, each row linking a jpd_id to a
 * topology_id with custom data and epoch-milli timestamps. Inserts come singly through create or
 * in one batch through createAll, both stamping times from a millisecond-ticking UTC clock and
 * drawing keys from IdGenerator. Reads reuse FIND_ALL_QUERY, sorted by id, and rebuild entities
 * positionally through GridTopologySiteRowMapper, whose column order must match COLUMN_NAMES.
 * Removal works per site or for every site of one topology, and integrity violations on writes are
 * rethrown as IllegalStateException.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
public class GridTopologySiteRepository implements EntityRepository<GridTopologySite> {

    /**
     * This order drives the insert placeholders, getSqlParameters and GridTopologySiteRowMapper
     * alike, so they must change together.
     */
    static  final List<String> COLUMN_NAMES = List.of(
            "id", "jpd_id", "topology_id", "custom_data", "created", "modified"
    );

    private static final String TABLE_NAME = "mc_grid_topology_site";
    /**
     * update rewrites only these columns; jpd_id and topology_id stay as inserted.
     */
    private static final List<String> UPDATE_COLUMN_NAMES = List.of(
            "custom_data", "modified"
    );

    /**
     * Six placeholders, one per entry of COLUMN_NAMES.
     */
    private static final String CREATE_QUERY = String.format("""
            INSERT INTO %s (%s) VALUES (%s)""",
            TABLE_NAME,
            SqlHelper.toCsvString(COLUMN_NAMES),
            "?, ?, ?, ?, ?, ?" // wildcards
    );

    private static final String FIND_ALL_QUERY = String.format("""
            SELECT %s FROM %s""",
            SqlHelper.toCsvString(COLUMN_NAMES, TABLE_NAME + "."),
            TABLE_NAME
    );

    /**
     * Placeholders bind in UPDATE_COLUMN_NAMES order followed by the id, matching
     * getUpdateSqlParameters.
     */
    private static final String UPDATE_QUERY = String.format("""
            UPDATE %s SET %s WHERE id=?""",
            TABLE_NAME,
            SqlHelper.toUpdateCsvString(UPDATE_COLUMN_NAMES)
    );
    private static final String DEFAULT_ORDER_BY = " ORDER BY id ";
    private final JdbcOperations operations;
    private final Clock clock;
    private final IdGenerator idGenerator;

    public GridTopologySiteRepository(Connection connection, IdGenerator idGenerator) {
        this.operations = new JdbcOperations(connection);
        // Whole-millisecond ticks keep in-memory timestamps equal to the stored epoch-milli
        // values.
        this.clock = Clock.tick(Clock.systemUTC(), Duration.ofMillis(1));
        this.idGenerator = idGenerator;
    }

    @NotNull
    static GridTopologySiteRowMapper getRowMapper() {
        return new GridTopologySiteRowMapper();
    }

    @Override
    public void create(GridTopologySite entity) throws DuplicateKeyException, TransactionDeadlockException {
        @SuppressWarnings("DataFlowIssue")
        Instant now = Instant.now(clock);
        entity.setCreated(now);
        entity.setModified(now);

        // Built before the key exists, so slot 0 is replaced below with the generated id.
        SqlParameters sqlParameters = getSqlParameters(entity);

        try {
            long generatedKey = idGenerator.nextId();
            entity.setSiteId(generatedKey);
            sqlParameters.set(0, generatedKey);

            operations.insertOne(CREATE_QUERY, sqlParameters);
            // EntityId is assigned only after a successful insert, while siteId is already set
            // even if the insert fails.
            entity.setId(EntityId.of(String.valueOf(generatedKey)));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public void createAll(List<GridTopologySite> sites) throws DuplicateKeyException, TransactionDeadlockException {
        // An empty list returns before any key is drawn or timestamp taken.
        if (sites.isEmpty()) return;

        // All sites in one batch share a single created and modified instant.
        @SuppressWarnings("DataFlowIssue")
        Instant now = Instant.now(clock);
        List<SqlParameters> batchParameters = new ArrayList<>(sites.size());

        for (GridTopologySite site : sites) {
            site.setCreated(now);
            site.setModified(now);

            // Each site gets its key and EntityId before the batch runs, so parameters are built
            // with the id in place and no slot overwrite is needed; if the batch fails, the
            // entities keep these values.
            long generatedKey = idGenerator.nextId();
            site.setSiteId(generatedKey);
            site.setId(EntityId.of(String.valueOf(generatedKey)));

            SqlParameters sqlParameters = getSqlParameters(site);
            batchParameters.add(sqlParameters);
        }

        try {
            // One batched insert for all rows, with parameter sets in the same order as the input
            // list.
            operations.insertMany(CREATE_QUERY, batchParameters);
        } catch (IntegrityViolationException e) {
            // Only integrity violations are wrapped here; other failures from insertMany reach the
            // caller as thrown.
            throw new IllegalStateException("Failed to insert sites in batch", e);
        }
    }

    /**
     * Values follow COLUMN_NAMES order; null timestamps bind as SQL NULL, otherwise as epoch
     * millis.
     */
    SqlParameters getSqlParameters(GridTopologySite site) {
        return SqlParameters.of(site.getSiteId(), site.getJpdId(), site.getTopologyId(),
                site.getCustomData()
                , Optional.ofNullable(site.getCreated()).map(Instant::toEpochMilli).orElse(null)
                , Optional.ofNullable(site.getModified()).map(Instant::toEpochMilli).orElse(null)
        );
    }

    /**
     * SET values first, then the site id for the WHERE clause; a null modified falls back to the
     * clock's current millis.
     */
    private SqlParameters getUpdateSqlParameters(GridTopologySite site) {

        return SqlParameters.of(
                site.getCustomData()
                , Optional.ofNullable(site.getModified()).map(Instant::toEpochMilli).orElse(Instant.now(clock).toEpochMilli())
                , site.getSiteId()
        );
    }

    @Override
    public List<GridTopologySite> findAll() {
        return operations.query(FIND_ALL_QUERY + DEFAULT_ORDER_BY, SqlParameters.of(), getRowMapper());
    }

    public List<GridTopologySite> findByTopologyId(long topologyId) {
        // The WHERE filter comes before the ORDER BY suffix, so the sites of one topology come
        // back sorted by id.
        String query = FIND_ALL_QUERY + " WHERE topology_id = ?" + DEFAULT_ORDER_BY;
        return operations.query(query, SqlParameters.of(topologyId), getRowMapper());
    }

    public GridTopologySite findById(long siteId) {
        String query = FIND_ALL_QUERY + " WHERE id=?";
        return operations.queryForObject(query, SqlParameters.of(siteId), getRowMapper());
    }

    public void deleteById(long siteId) throws WriteOneRepositoryException, TransactionDeadlockException {
        String query = String.format("""
                DELETE FROM %s WHERE id = ?""", TABLE_NAME);
        try {
            // deleteOne is the single-row delete, unlike deleteMany used for a whole topology.
            operations.deleteOne(query, SqlParameters.of(siteId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign key on site {0}", siteId), e);
        }
    }

    public void deleteByTopologyId(long topologyId) throws TransactionDeadlockException {
        String query = String.format("""
                DELETE FROM %s WHERE topology_id = ?""", TABLE_NAME);
        try {
            // Removes every site of the topology in one statement; matching no rows is passed to
            // deleteMany as is.
            operations.deleteMany(query, SqlParameters.of(topologyId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign key on topology {0}", topologyId), e);
        }
    }

    public boolean exists(long siteId) {
        String query = String.format("""
                SELECT COUNT(*) FROM %s WHERE id = ?""", TABLE_NAME);
        // COUNT(*) gives one row; a null count is treated as no match.
        Integer count = operations.queryForObject(query, SqlParameters.of(siteId),
                (rs, row, startColumn) -> rs.getInt(startColumn));
        return count != null && count > 0;
    }

    public int getSiteCount() {
        String query = String.format("""
                SELECT COUNT(*) FROM %s""", TABLE_NAME);
        // A null count is reported as zero.
        Integer count = operations.queryForObject(query, SqlParameters.of(),
                (rs, row, startColumn) -> rs.getInt(startColumn));
        return count != null ? count : 0;
    }

    public void update(GridTopologySite site)
            throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {
        // The site id is required to bind the WHERE clause of UPDATE_QUERY.
        if (site.getSiteId() == null) {
            throw new IllegalArgumentException("SiteId must not be null.");
        }
        // Stamped before building parameters so the entity and row carry the same modified time.
        site.setModified(Instant.now(clock));
        SqlParameters sqlParameters = getUpdateSqlParameters(site);
        try {
            operations.updateOne(UPDATE_QUERY, sqlParameters);
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign key on site {0}", site.getSiteId()), e);
        }
    }

    static final class GridTopologySiteRowMapper implements RowMapper<GridTopologySite> {

        /**
         * Number of columns mapRow consumes, six for the current COLUMN_NAMES.
         */
        static final int COLUMN_SPAN = COLUMN_NAMES.size();

        @Override
        public GridTopologySite mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // Reads positionally from startColumn: with startColumn 1, id is column 1, jpd_id 2,
            // topology_id 3 and modified 6.
            int col = startColumn;
            long id = rs.getLong(col++);
            // getLong turns a NULL jpd_id or topology_id into 0 and a NULL timestamp into the
            // epoch instant.
            return GridTopologySite.builder()
                    .id(EntityId.of(String.valueOf(id)))
                    .siteId(id)
                    .jpdId(rs.getLong(col++))
                    .topologyId(rs.getLong(col++))
                    .customData(rs.getString(col++))
                    .created(Instant.ofEpochMilli(rs.getLong(col++)))
                    .modified(Instant.ofEpochMilli(rs.getLong(col)))
                    .build();
        }
    }
}
