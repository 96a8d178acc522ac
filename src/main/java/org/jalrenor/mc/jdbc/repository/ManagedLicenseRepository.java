/*
 * Stores and reads managed license rows in one table through named-parameter SQL run by
 * JdbcOperations. Writes turn an entity into a column map with toMap. Reads turn rows back into
 * entities with ManagedLicenseRowMapper, which shares the injected SqlTypeConverter so license_key
 * bytes are encoded and decoded the same way. The pair instance_name plus license_state marks a
 * row as free or taken. acquireLicenses moves AVAILABLE rows with no instance to ACQUIRED for one
 * instance, and releaseLicenses clears the instance and sets AVAILABLE again. Several count and
 * find methods filter each bucket on those same two columns.
 */
package org.jalrenor.mc.jdbc.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.intellij.lang.annotations.Language;
import org.jalrenor.mc.jdbc.BaseRepository;
import org.jalrenor.mc.jdbc.JdbcOperations;
import org.jalrenor.mc.jdbc.SqlParameterSourceFactory;
import org.jalrenor.mc.jdbc.converter.SqlTypeConverter;
import org.jalrenor.mc.persistence.entity.ManagedLicense;
import org.jalrenor.mc.persistence.entity.ManagedLicenseState;
import org.jalrenor.mc.service.aspect.McTransactional;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
@RequiredArgsConstructor
public class ManagedLicenseRepository implements BaseRepository<ManagedLicense> {

    /**
     * Base SELECT that callers extend by appending a WHERE clause. The column names must match the
     * labels mapRow reads, since rows are read by name and not by position.
     */
    @Language("SQL")
    private static final String FIND_QUERY = "SELECT id, bucket_id, license_hash, license_key, instance_name, license_state FROM " +
            ManagedLicenseRepository.MANAGED_LICENSE;

    /**
     * COUNT_QUERY uses MANAGED_LICENSE before its declaration, which compiles because the name is
     * qualified, and reads its value because MANAGED_LICENSE is a compile-time constant.
     */
    private static final String COUNT_QUERY = "SELECT COUNT(*) FROM " + ManagedLicenseRepository.MANAGED_LICENSE;

    private static final String MANAGED_LICENSE = "mc_managed_license";
    /**
     * Each constant serves both as a column name and as a named-parameter name, so ":" + BUCKET_ID
     * yields ":bucket_id". The keys in toMap and in each parameterSource call must use these exact
     * strings.
     */
    private static final String BUCKET_ID = "bucket_id";
    private static final String INSTANCE_NAME = "instance_name";
    private static final String LICENSE_HASH = "license_hash";
    private static final String LICENSE_STATE = "license_state";

    private final JdbcOperations operations;
    private final SqlTypeConverter sqlTypeConverter;

    @Override
    @McTransactional
    public ManagedLicense save(ManagedLicense entity) {
        Objects.requireNonNull(entity);

        @Language("SQL")
        String insertQuery = "INSERT INTO " + MANAGED_LICENSE +
                " (id, bucket_id, license_hash, license_key, instance_name, license_state)" +
                " VALUES" +
                " (:id, :bucket_id, :license_hash, :license_key, :instance_name, :license_state)";

        @Language("SQL")
        String updateQuery = "UPDATE " + MANAGED_LICENSE +
                " SET bucket_id = :bucket_id, license_hash = :license_hash, license_key = :license_key," +
                " instance_name = :instance_name, license_state = :license_state WHERE id = :id";


        // The map keys from toMap must cover every :name placeholder in both statements.
        operations.save(entity, insertQuery, updateQuery, SqlParameterSourceFactory.parameterSource(toMap(entity)));

        return entity;
    }

    @Nullable
    ManagedLicense findOne(String id) {
        Objects.requireNonNull(id);

        @Language("SQL")
        String query = FIND_QUERY + " WHERE id = :id";

        return operations.queryForObject(query, SqlParameterSourceFactory.parameterSource("id", id),
                new ManagedLicenseRowMapper(sqlTypeConverter));
    }

    @Override
    public boolean exists(String id) {
        Objects.requireNonNull(id);

        return operations.exists(id, MANAGED_LICENSE);
    }

    /**
     * Returns true if at least one of the given hashes is stored in any bucket. For example, given
     * {a, b} where only b is stored, the count is 1 and the result is true.
     */
    public boolean exists(Collection<String> licenseHashes) {
        // A null or empty collection returns false before any SQL runs, so no IN clause is built
        // over an empty list.
        if (CollectionUtils.isEmpty(licenseHashes)) {
            return false;
        }

        @Language("SQL")
        String query = COUNT_QUERY + " WHERE " + LICENSE_HASH + " IN (:hashes)";

        return operations.count(query, SqlParameterSourceFactory.parameterSource("hashes", licenseHashes)) > 0;
    }

    @Override
    public List<ManagedLicense> findAll() {
        return operations.query(FIND_QUERY, new ManagedLicenseRowMapper(sqlTypeConverter));
    }

    @Override
    public long count() {
        return operations.count(MANAGED_LICENSE);
    }

    @Override
    @McTransactional
    public void delete(String id) {
        Objects.requireNonNull(id);

        operations.deleteById(id, MANAGED_LICENSE);
    }

    /**
     * Counts rows in the bucket that are held by some instance and are IN_USE or ACQUIRED. Rows
     * with a null instance_name are excluded whatever their state.
     */
    public long countUsedByBucketId(String bucketId) {
        Objects.requireNonNull(bucketId);

        @Language("SQL")
        String query = COUNT_QUERY + " WHERE " + BUCKET_ID + " = :" + BUCKET_ID + " AND " + INSTANCE_NAME +
                " IS NOT NULL AND (" + LICENSE_STATE + " = :inUse OR " + LICENSE_STATE + " = :acquired)";

        SqlParameterSource parameterSource = SqlParameterSourceFactory.parameterSource(
                BUCKET_ID, bucketId,
                "inUse", ManagedLicenseState.IN_USE.name(),
                "acquired", ManagedLicenseState.ACQUIRED.name());

        return operations.count(query, parameterSource);
    }

    /**
     * Narrower than countUsedByBucketId: only ACQUIRED rows with an instance count, so IN_USE rows
     * are left out.
     */
    public long countAcquiredByBucketId(String bucketId) {
        Objects.requireNonNull(bucketId);

        @Language("SQL")
        String query = COUNT_QUERY + " WHERE " + BUCKET_ID + " = :" + BUCKET_ID + " AND " + INSTANCE_NAME +
                " IS NOT NULL AND " + LICENSE_STATE + " = :" + LICENSE_STATE;

        SqlParameterSource parameterSource = SqlParameterSourceFactory.parameterSource(
                BUCKET_ID, bucketId,
                LICENSE_STATE, ManagedLicenseState.ACQUIRED.name()
        );

        return operations.count(query, parameterSource);
    }

    /**
     * A row counts as available only if it has no instance and its state is AVAILABLE. A row in
     * the AVAILABLE state that still has an instance_name is not returned.
     */
    public List<ManagedLicense> findAllAvailableLicenses(String bucketId) {
        Objects.requireNonNull(bucketId);

        @Language("SQL")
        String query = FIND_QUERY + " WHERE " + BUCKET_ID + " = :" + BUCKET_ID + " AND " + INSTANCE_NAME + " IS NULL AND "
                + LICENSE_STATE + " = :" + LICENSE_STATE;

        SqlParameterSource parameterSource = SqlParameterSourceFactory.parameterSource(
                BUCKET_ID, bucketId,
                LICENSE_STATE, ManagedLicenseState.AVAILABLE.name());

        return operations.query(query, parameterSource, new ManagedLicenseRowMapper(sqlTypeConverter));
    }

    /**
     * Loads every available row and keeps the first. The query has no ORDER BY, so which row comes
     * first is up to the database.
     */
    Optional<ManagedLicense> findAvailableLicense(String bucketId) {
        return findAllAvailableLicenses(bucketId).stream().findFirst();
    }

    @McTransactional
    public int acquireLicenses(String instanceName, Set<String> managedLicenseIds) {
        // A null or empty id set returns 0 without touching the database.
        if (org.jalrenor.mc.common.util.CollectionUtils.isNullOrEmpty(managedLicenseIds)) {
            return 0;
        }

        @Language("SQL")
        String query = "UPDATE " + MANAGED_LICENSE + " SET " +
                INSTANCE_NAME + " = :instance_name, " +
                LICENSE_STATE + " = :acquired" +
                " WHERE " +
                INSTANCE_NAME + " IS NULL" + " AND " +
                LICENSE_STATE + " = :available" + " AND " +
                "id IN (:ids)";

        // Map.of throws NullPointerException on null values, so a null instanceName fails here
        // before any SQL runs.
        Map<String, Object> parameters = Map.of(
                INSTANCE_NAME, instanceName,
                "acquired", ManagedLicenseState.ACQUIRED.name(),
                "available", ManagedLicenseState.AVAILABLE.name(),
                "ids", managedLicenseIds
        );
        return operations.update(query, SqlParameterSourceFactory.parameterSource(parameters));
    }

    @McTransactional
    public int releaseLicenses(String instanceName, Set<String> managedLicenseIds) {
        if (org.jalrenor.mc.common.util.CollectionUtils.isNullOrEmpty(managedLicenseIds)) {
            return 0;
        }

        @Language("SQL")
        String query = "UPDATE " + MANAGED_LICENSE + " SET " +
                INSTANCE_NAME + " = NULL, " +
                LICENSE_STATE + " = :available" +
                " WHERE " +
                INSTANCE_NAME + " = :instance_name" + " AND " +
                "id IN (:ids)";

        return operations.update(query, SqlParameterSourceFactory.parameterSource(INSTANCE_NAME, instanceName,
                "available", ManagedLicenseState.AVAILABLE.name(),
                "ids", managedLicenseIds));
    }

    /**
     * A null or empty id set returns an empty list without querying. Ids with no matching row are
     * simply absent from the result.
     */
    public List<ManagedLicense> findByIds(Set<String> managedLicenseIds) {
        if (org.jalrenor.mc.common.util.CollectionUtils.isNullOrEmpty(managedLicenseIds)) {
            return Collections.emptyList();
        }

        @Language("SQL")
        String query = FIND_QUERY + " WHERE id IN (:ids)";

        return operations.query(query, SqlParameterSourceFactory.parameterSource("ids", managedLicenseIds),
                new ManagedLicenseRowMapper(sqlTypeConverter));
    }

    /**
     * Returns rows in the bucket held by the given instance, in any state.
     */
    public List<ManagedLicense> findAllUsedByBucketId(String bucketId, String instanceName) {
        Objects.requireNonNull(bucketId);
        Objects.requireNonNull(instanceName);

        @Language("SQL")
        String query = FIND_QUERY + " WHERE " + BUCKET_ID + " = :" + BUCKET_ID + " AND "
                + INSTANCE_NAME + " = :" + INSTANCE_NAME;

        return operations.query(query, SqlParameterSourceFactory.parameterSource(
                        BUCKET_ID, bucketId,
                        INSTANCE_NAME, instanceName),
                new ManagedLicenseRowMapper(sqlTypeConverter));
    }

    /**
     * Returns rows in the bucket held by any instance, in any state.
     */
    public List<ManagedLicense> findAllUsedByBucketId(String bucketId) {
        Objects.requireNonNull(bucketId);

        @Language("SQL")
        String query = FIND_QUERY + " WHERE " + BUCKET_ID + " = :" + BUCKET_ID + " AND " + INSTANCE_NAME +
                " IS NOT NULL";

        SqlParameterSource parameterSource = SqlParameterSourceFactory.parameterSource(BUCKET_ID, bucketId);
        ManagedLicenseRowMapper rowMapper = new ManagedLicenseRowMapper(sqlTypeConverter);

        return operations.query(query, parameterSource, rowMapper);
    }

    /**
     * Matches the instance across all buckets.
     */
    public List<ManagedLicense> findAllUsedByInstanceName(String instanceName) {
        Objects.requireNonNull(instanceName);

        @Language("SQL")
        String query = FIND_QUERY + " WHERE " + INSTANCE_NAME + " = :" + INSTANCE_NAME;

        SqlParameterSource parameterSource = SqlParameterSourceFactory.parameterSource(INSTANCE_NAME, instanceName);
        return operations.query(query, parameterSource, new ManagedLicenseRowMapper(sqlTypeConverter));
    }

    Optional<ManagedLicense> findFirstUsedByInstanceName(String instanceName) {
        return findAllUsedByInstanceName(instanceName).stream().findFirst();
    }

    /**
     * Matches on bucket and hash together, so the same hash in another bucket is not found. A null
     * result from queryForObject becomes Optional.empty().
     */
    Optional<ManagedLicense> findByBucketIdAndLicenseHash(String bucketId, String licenseHash) {
        Objects.requireNonNull(bucketId);
        Objects.requireNonNull(licenseHash);

        @Language("SQL")
        String query = FIND_QUERY + " WHERE " + BUCKET_ID + " = :" + BUCKET_ID + " AND "
                + LICENSE_HASH + " = :" + LICENSE_HASH;

        ManagedLicenseRowMapper rowMapper = new ManagedLicenseRowMapper(sqlTypeConverter);

        SqlParameterSource parameterSource = SqlParameterSourceFactory.parameterSource(
                BUCKET_ID, bucketId,
                LICENSE_HASH, licenseHash
        );

        return Optional.ofNullable(operations.queryForObject(query, parameterSource, rowMapper));
    }

    /**
     * Returns every row in the bucket, whatever its instance or state.
     */
    public List<ManagedLicense> findAllByBucketId(String bucketId) {
        Objects.requireNonNull(bucketId);

        @Language("SQL")
        String query = FIND_QUERY + " WHERE " + BUCKET_ID + " = :" + BUCKET_ID;

        SqlParameterSource parameterSource = SqlParameterSourceFactory.parameterSource(BUCKET_ID, bucketId);
        ManagedLicenseRowMapper rowMapper = new ManagedLicenseRowMapper(sqlTypeConverter);

        return operations.query(query, parameterSource, rowMapper);
    }

    /************************************************************************************
     * Returns all license hashes for a given bucketId.
     *
     ************************************************************************************/
    public Set<String> findAllHashes(String bucketId) {
        // Reads only the hash column. The Set removes duplicate hashes, and a bucket with no rows
        // gives an empty set.
        @Language("SQL")
        String query = "SELECT " + LICENSE_HASH + " FROM " + MANAGED_LICENSE + " WHERE " + BUCKET_ID + " = :" + BUCKET_ID;
        SqlParameterSource parameterSource = SqlParameterSourceFactory.parameterSource(BUCKET_ID, bucketId);
        return operations.query(query, parameterSource, new ManagedLicenseRepository.LicenseHashResultSetExtractor());
    }

    /**
     * Builds the parameters for save. The keys match the placeholders of both the INSERT and the
     * UPDATE, and the license key is stored as bytes produced by sqlTypeConverter.
     */
    private Map<String, Object> toMap(ManagedLicense managedLicense) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", managedLicense.getId());
        map.put(BUCKET_ID, managedLicense.getBucketId());
        map.put(LICENSE_HASH, managedLicense.getLicenseHash());
        map.put("license_key", sqlTypeConverter.toBytes(managedLicense.getLicenseKey()));
        map.put(INSTANCE_NAME, managedLicense.getInstanceName());
        // A null state is stored as a null column instead of failing on name().
        map.put(LICENSE_STATE, Optional.ofNullable(managedLicense.getState())
                .map(Enum::name)
                .orElse(null));
        return map;
    }

    /**
     * Collects rows into an instance field rather than a local variable, so each instance must be
     * used only once. The single shown use creates a new extractor per call.
     */
    private static class LicenseHashResultSetExtractor implements ResultSetExtractor<Set<String>> {
        Set<String> result = new HashSet<>();

        @Override
        public Set<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
            while (rs.next()) {
                result.add(rs.getString(LICENSE_HASH));
            }
            return result;
        }
    }

    /**
     * mapRow fails on the state column: ManagedLicenseState.valueOf throws
     * IllegalArgumentException for a name it does not know and NullPointerException for a null
     * column, so a row with no state cannot be read.
     */
    private static class ManagedLicenseRowMapper implements RowMapper<ManagedLicense> {

        private SqlTypeConverter sqlTypeConverter;

        private ManagedLicenseRowMapper(SqlTypeConverter sqlTypeConverter) {
            this.sqlTypeConverter = sqlTypeConverter;
        }

        @Override
        public ManagedLicense mapRow(ResultSet rs, int rowNum) throws SQLException {
            return ManagedLicense.defaultBuilder()
                    .id(rs.getString("id"))
                    .bucketId(rs.getString(BUCKET_ID))
                    .licenseHash(rs.getString(LICENSE_HASH))
                    .licenseKey(sqlTypeConverter.parseByteArray(rs, "license_key"))
                    .instanceName(rs.getString(INSTANCE_NAME))
                    .state(ManagedLicenseState.valueOf(rs.getString(LICENSE_STATE)))
                    .build();
        }
    }
}
