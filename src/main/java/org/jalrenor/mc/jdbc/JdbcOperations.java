/*
 * Wraps a Spring NamedParameterJdbcTemplate so repositories can run named-parameter reads and
 * writes, turning each Spring DataAccessException into a JdbcDatabaseException. Entity writes go
 * through save. It validates the entity with Bean Validation, then either assigns a new id and
 * runs the insert query with that id added to the parameters, or runs the update query. Both paths
 * end in updateOne, which demands exactly one affected row. Write methods use mandatory
 * propagation, so they must be called inside a transaction the caller has already started.
 */
package org.jalrenor.mc.jdbc;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validator;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.mc.persistence.entity.Entity;
import org.jalrenor.mc.servercommon.jdbc.JdbcDatabaseException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
@RequiredArgsConstructor
public class JdbcOperations {

    /**
     * Parameter name that the id-adding proxy answers for and that deleteById binds, so queries
     * must refer to it as :id.
     */
    public static final String ID = "id";
    private final NamedParameterJdbcTemplate operations;
    private final Validator validator;

    @Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.MANDATORY)
    public Entity save(final Entity entity, final String insertQuery, final String updateQuery, final SqlParameterSource parameterSource) {
        // Default id strategy: a random UUID in its 36-character hyphenated string form.
        return save(entity, insertQuery, updateQuery, parameterSource, () -> UUID.randomUUID().toString());
    }

    @Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.MANDATORY)
    public Entity save(final Entity entity, final String insertQuery, final String updateQuery, final SqlParameterSource parameterSource, final Supplier<String> idSupplier) {
        // Validation runs before any id is assigned or SQL is sent, so an invalid entity throws
        // ConstraintViolationException with both entity and database unchanged.
        checkConstraintViolation(entity);
        try {
            // A null, empty or whitespace-only id marks the entity as new; any other id takes the
            // update path.
            if (StringUtils.isBlank(entity.getId())) {
                entity.setId(idSupplier.get());
                log.debug("Inserting {} with id {}.", entity.getClass().getSimpleName(), entity.getId());
                // The proxy adds the generated id under the name id, so insertQuery can bind :id
                // even though parameterSource does not supply it.
                updateOne(insertQuery, new SqlParameterSourceWithIdProxy(entity.getId(), parameterSource));
            } else {
                log.debug("Updating {} with id {}.", entity.getClass().getSimpleName(), entity.getId());
                // parameterSource is used unchanged here, so it must itself supply every parameter
                // updateQuery names, including any :id.
                updateOne(updateQuery, parameterSource);
            }
            // Returns the same instance, which now carries its generated id when it was inserted.
            return entity;
        } catch (DataAccessException e) {
            throw new JdbcDatabaseException(MessageFormat.format("Error occurred while saving {0}.", entity.getClass().getSimpleName()), e);
        }
    }

    /**
     * No groups are passed to validate, so only the default constraint group is checked; the
     * thrown exception carries the full violation set.
     */
    private <E extends Entity> void checkConstraintViolation(final E entity) {
        final Set<ConstraintViolation<Entity>> violations = validator.validate(entity);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(MessageFormat.format("Violations: {0}", violations), violations);
        }
    }

    public boolean exists(final String id, final String tableName) {
        try {
            // tableName goes into the SQL text as given, while id is bound as a named parameter.
            String query = "SELECT COUNT(*) FROM " + tableName + " WHERE id = :id";
            log.debug("Calling exists id {} in table {}.", id, tableName);
            // Any count above zero means the row exists, so a table holding the id twice also
            // returns true.
            return operations.queryForObject(query, new MapSqlParameterSource("id", id), Integer.class) > 0;
        } catch (DataAccessException e) {
            throw new JdbcDatabaseException(e);
        }
    }

    @Nullable
    public <T> T queryForObject(final String query, final SqlParameterSource parameterSource, final RowMapper<T> rowMapper) {
        try {
            return operations.queryForObject(query, parameterSource, rowMapper);
        } catch (EmptyResultDataAccessException e) {
            log.debug("No entity was found.", e);
            return null;
        } catch (DataAccessException e) {
            throw new JdbcDatabaseException(e);
        }
    }


    public long count(final String query, final SqlParameterSource parameterSource) {
        try {
            // The query must yield a single numeric value, read as Long and unboxed.
            return operations.queryForObject(query, parameterSource, Long.class);
        } catch (DataAccessException e) {
            throw new JdbcDatabaseException(e);
        }
    }

    public long count(final String tableName) {
        log.debug("Count of table {}", tableName);
        // An empty parameter source is enough because this statement has no placeholders.
        return count("SELECT COUNT(*) FROM " + tableName, new MapSqlParameterSource());
    }

    public <T> List<T> query(final String query, final RowMapper<T> rowMapper) {
        try {
            return operations.query(query, rowMapper);
        } catch (DataAccessException e) {
            throw new JdbcDatabaseException(e);
        }
    }

    public <T> List<T> query(final String query, final SqlParameterSource parameterSource, final RowMapper<T> rowMapper) {
        try {
            return operations.query(query, parameterSource, rowMapper);
        } catch (DataAccessException e) {
            throw new JdbcDatabaseException(e);
        }
    }

    /**
     * The extractor consumes the whole ResultSet and its return value is the result, unlike the
     * RowMapper overloads that map row by row.
     */
    public <T> T query(final String query, final SqlParameterSource parameterSource, final ResultSetExtractor<T> resultSetExtractor) {
        try {
            return operations.query(query, parameterSource, resultSetExtractor);
        } catch (DataAccessException e) {
            throw new JdbcDatabaseException(e);
        }
    }

    @Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.MANDATORY)
    public int update(final String query, final SqlParameterSource parameterSource) {
        try {
            return operations.update(query, parameterSource);
        } catch (DataAccessException e) {
            throw new JdbcDatabaseException(e);
        }
    }

    @Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.MANDATORY)
    public void updateOne(final String query, final SqlParameterSource parameterSource) {
        int count = update(query, parameterSource);
        // Exactly one row must change: a count of 0, for example from an update whose id matches
        // nothing, throws, and so does 2.
        if (count != 1) {
            log.error("Write query failed: affected line count is {} instead of 1", count);
            throw new JdbcDatabaseException();
        }
    }

    @Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.MANDATORY)
    public void batchUpdate(final String query, final List<SqlParameterSource> sqlParameterSources) {
        try {
            // All parameter sets run as one JDBC batch; the returned array holds one count per
            // set, in list order.
            int[] updateCounts = operations.batchUpdate(query, sqlParameterSources.toArray(new SqlParameterSource[0]));
            for (int count : updateCounts) {
                // Each statement must affect exactly one row; counts [1, 0, 1] throw at the second
                // entry.
                if (count != 1) {
                    log.error("Write query failed: affected line count is {} instead of 1.", count);
                    throw new JdbcDatabaseException();
                }
            }
        } catch (DataAccessException e) {
            throw new JdbcDatabaseException(e);
        }
    }

    @Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.MANDATORY)
    public void deleteById(final String id, final String tableName) {
        String query = "DELETE FROM " + tableName + " WHERE id = :id";
        // Going through updateOne means that deleting an id with no row throws instead of silently
        // doing nothing.
        updateOne(query, SqlParameterSourceFactory.parameterSource(ID, id));
    }

    /**
     * Read-only parameter view that answers the name id from a stored value and forwards every
     * other name to the wrapped source.
     */
    private static class SqlParameterSourceWithIdProxy implements SqlParameterSource {

        private final String id;
        private final SqlParameterSource sqlParameterSource;

        SqlParameterSourceWithIdProxy(final String id, final SqlParameterSource sqlParameterSource) {
            this.id = id;
            this.sqlParameterSource = sqlParameterSource;
        }

        @Override
        public boolean hasValue(String paramName) {
            // Reports id as present even when the wrapped source lacks it, so the template does
            // not reject :id as unbound.
            if (paramName.equals(ID)) {
                return true;
            }
            return sqlParameterSource.hasValue(paramName);
        }

        @Override
        public Object getValue(String paramName) throws IllegalArgumentException {
            if (paramName.equals(ID)) {
                // The stored id takes precedence over any id value the wrapped source holds.
                return id;
            }
            return sqlParameterSource.getValue(paramName);
        }

        @Override
        public int getSqlType(String paramName) {
            if (paramName.equals(ID)) {
                // Gives id the SQL type that Spring maps String to.
                return StatementCreatorUtils.javaTypeToSqlParameterType(String.class);
            }
            return sqlParameterSource.getSqlType(paramName);
        }

        @Override
        public String getTypeName(String paramName) {
            if (paramName.equals(ID)) {
                // A null type name means none is given for id.
                return null;
            }
            return sqlParameterSource.getTypeName(paramName);
        }
    }
}
