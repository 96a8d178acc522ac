/*
 * Stores and reads grid topologies in the mc_grid_topology table through JdbcOperations, using SQL
 * strings built once from column lists with positional parameters. Writes stamp created and
 * modified from a UTC clock ticking in whole milliseconds and store them as epoch millis. create
 * draws the numeric key from IdGenerator and copies it into the entity's EntityId once the insert
 * returns. Every read starts from FIND_ALL_QUERY with a WHERE or ORDER BY suffix and rebuilds rows
 * through GridTopologyRowMapper, which relies on the select listing columns in COLUMN_NAMES order.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
public class GridTopologyRepository implements EntityRepository<GridTopology> {

    /**
     * The order here fixes the positional order used by the insert placeholders, by
     * getSqlParameters and by GridTopologyRowMapper, so all three must change together.
     */
    static  final List<String> COLUMN_NAMES = List.of(
            "id", "topology_key", "name", "description", "custom_data", "created", "modified"
    );

    private static final String TABLE_NAME = "mc_grid_topology";
    /**
     * Only these columns are rewritten by update; id, topology_key and created keep their inserted
     * values.
     */
    private static final List<String> UPDATE_COLUMN_NAMES = List.of(
            "name", "description", "custom_data", "modified"
    );

    /**
     * Seven placeholders, one per entry of COLUMN_NAMES; adding a column means adding a wildcard
     * here as well.
     */
    private static final String CREATE_QUERY = String.format("""
            INSERT INTO %s (%s) VALUES (%s)""",
            TABLE_NAME,
            SqlHelper.toCsvString(COLUMN_NAMES),
            "?, ?, ?, ?, ?, ?, ?" // wildcards
    );

    /**
     * Base select shared by every finder; callers append WHERE or ORDER BY text directly after the
     * table name.
     */
    private static final String FIND_ALL_QUERY = String.format("""
            SELECT %s FROM %s""",
            SqlHelper.toCsvString(COLUMN_NAMES, TABLE_NAME + "."),
            TABLE_NAME
    );

    /**
     * Placeholders bind in UPDATE_COLUMN_NAMES order with the id last for the WHERE clause, the
     * order getUpdateSqlParameters produces.
     */
    private static final String UPDATE_QUERY = String.format("""
            UPDATE %s SET %s WHERE id=?""",
            TABLE_NAME,
            SqlHelper.toUpdateCsvString(UPDATE_COLUMN_NAMES)
    );
    private static final String DEFAULT_ORDER_BY = " ORDER BY name ";
    private final JdbcOperations operations;
    private final Clock clock;
    private final IdGenerator idGenerator;

    public GridTopologyRepository(Connection connection, IdGenerator idGenerator) {
        this.operations = new JdbcOperations(connection);
        // Ticking in whole milliseconds drops sub-millisecond precision, so the Instant left on
        // the entity equals the epoch-milli value stored and later read back.
        this.clock = Clock.tick(Clock.systemUTC(), Duration.ofMillis(1));
        this.idGenerator = idGenerator;
    }

    @NotNull
    static GridTopologyRowMapper getRowMapper() {
        return new GridTopologyRowMapper();
    }

    @Override
    public void create(GridTopology entity) throws DuplicateKeyException, TransactionDeadlockException {
        // One instant serves both created and modified, so a new row starts with equal timestamps.
        @SuppressWarnings("DataFlowIssue")
        Instant now = Instant.now(clock);
        entity.setCreated(now);
        entity.setModified(now);

        // Parameters are built while topologyId may still be unset; slot 0, the id, is overwritten
        // below once the key is drawn.
        SqlParameters sqlParameters = getSqlParameters(entity);

        try {
            long generatedKey = idGenerator.nextId();
            entity.setTopologyId(generatedKey);
            sqlParameters.set(0, generatedKey);

            operations.insertOne(CREATE_QUERY, sqlParameters);
            // The EntityId is set only after insertOne returns, so a failed insert leaves it unset
            // while topologyId already holds the drawn key.
            entity.setId(EntityId.of(String.valueOf(generatedKey)));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            // Integrity and write-one failures are rethrown unchecked, wrapping the original
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Values follow COLUMN_NAMES order; a null timestamp binds as SQL NULL, otherwise as epoch
     * millis, e.g. an Instant one second after the epoch binds as 1000.
     */
    SqlParameters getSqlParameters(GridTopology topology) {
        return SqlParameters.of(topology.getTopologyId(), topology.getTopologyKey(), topology.getName(),
                topology.getDescription(), topology.getCustomData()
                , Optional.ofNullable(topology.getCreated()).map(Instant::toEpochMilli).orElse(null)
                , Optional.ofNullable(topology.getModified()).map(Instant::toEpochMilli).orElse(null)
        );
    }

    /**
     * Binds the SET values and then the id; update stamps modified before calling this, and a null
     * modified falls back to the clock's current millis.
     */
    private SqlParameters getUpdateSqlParameters(GridTopology topology) {

        return SqlParameters.of(topology.getName(), topology.getDescription(), topology.getCustomData()
                , Optional.ofNullable(topology.getModified()).map(Instant::toEpochMilli).orElse(Instant.now(clock).toEpochMilli())
                , topology.getTopologyId()
        );
    }

    @Override
    public List<GridTopology> findAll() {
        // Rows come back sorted by name.
        return operations.query(FIND_ALL_QUERY + DEFAULT_ORDER_BY, SqlParameters.of(), getRowMapper());
    }

    public GridTopology findById(long topologyId) {
        // Single-row lookups append an equality filter to the shared select and map the row with a
        // fresh row mapper.
        String query = FIND_ALL_QUERY + " WHERE id=?";
        return operations.queryForObject(query, SqlParameters.of(topologyId), getRowMapper());
    }

    public GridTopology findByKey(String topologyKey) {
        String query = FIND_ALL_QUERY + " WHERE topology_key = ?";
        return operations.queryForObject(query, SqlParameters.of(topologyKey), getRowMapper());
    }

    public GridTopology findByName(String name) {
        String query = FIND_ALL_QUERY + " WHERE name = ?";
        return operations.queryForObject(query, SqlParameters.of(name), getRowMapper());
    }

    public void deleteById(long topologyId) throws WriteOneRepositoryException, TransactionDeadlockException {
        String query = String.format("""
                DELETE FROM %s WHERE id = ?""", TABLE_NAME);
        try {
            operations.deleteOne(query, SqlParameters.of(topologyId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign key on topology {0}", topologyId), e);
        }
    }

    public boolean exists(long topologyId) {
        String query = String.format("""
                SELECT COUNT(*) FROM %s WHERE id = ?""", TABLE_NAME);
        // COUNT(*) returns one row whose first mapped column holds the count; a null result is
        // treated as no match.
        Integer count = operations.queryForObject(query, SqlParameters.of(topologyId),
                (rs, row, startColumn) -> rs.getInt(startColumn));
        return count != null && count > 0;
    }

    public boolean existsByKey(String topologyKey) {
        String query = String.format("""
                SELECT COUNT(*) FROM %s WHERE topology_key = ?""", TABLE_NAME);
        Integer count = operations.queryForObject(query, SqlParameters.of(topologyKey),
                (rs, row, startColumn) -> rs.getInt(startColumn));
        return count != null && count > 0;
    }

    public int getTopologyCount() {
        String query = String.format("""
                SELECT COUNT(*) FROM %s""", TABLE_NAME);
        // A null count is reported as zero.
        Integer count = operations.queryForObject(query, SqlParameters.of(),
                (rs, row, startColumn) -> rs.getInt(startColumn));
        return count != null ? count : 0;
    }

    public void update(GridTopology topology)
            throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {
        // The id is required because it binds the WHERE clause of UPDATE_QUERY.
        if (topology.getTopologyId() == null) {
            throw new IllegalArgumentException("TopologyId must not be null.");
        }
        // modified is stamped on the entity before parameters are built, so the caller's object
        // matches the stored row.
        topology.setModified(Instant.now(clock));
        SqlParameters sqlParameters = getUpdateSqlParameters(topology);
        try {
            operations.updateOne(UPDATE_QUERY, sqlParameters);
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign key on topology {0}", topology.getTopologyId()), e);
        }
    }

    static final class GridTopologyRowMapper implements RowMapper<GridTopology> {

        /**
         * Number of columns mapRow consumes, seven for the current COLUMN_NAMES.
         */
        static final int COLUMN_SPAN = COLUMN_NAMES.size();

        @Override
        public GridTopology mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // Columns are read positionally from startColumn in COLUMN_NAMES order: with
            // startColumn 1, id is column 1 and modified is column 7.
            int col = startColumn;
            // The key is read once and used for both the EntityId and topologyId.
            long id = rs.getLong(col++);
            // A NULL created or modified reads as 0 through getLong and so maps to the epoch
            // instant.
            return GridTopology.builder()
                    .id(EntityId.of(String.valueOf(id)))
                    .topologyId(id)
                    .topologyKey(rs.getString(col++))
                    .name(rs.getString(col++))
                    .description(rs.getString(col++))
                    .customData(rs.getString(col++))
                    .created(Instant.ofEpochMilli(rs.getLong(col++)))
                    .modified(Instant.ofEpochMilli(rs.getLong(col)))
                    .build();
        }
    }
}
