/*
 * Read-only report queries about license buckets. They look up JPD names and ids for a list of
 * ids, list the non-null instance names of managed licenses in a bucket, and list the split
 * children of a bucket. Each method rejects a null argument with Objects.requireNonNull. Each
 * passes one named parameter to JdbcOperations and turns rows into objects with a row mapper.
 */
package org.jalrenor.mc.jdbc.repository;

import static org.jalrenor.mc.jdbc.SqlParameterSourceFactory.parameterSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.jdbc.JdbcOperations;
import org.jalrenor.mc.service.model.BucketStatus.SplitBucketStatus;
import org.jalrenor.mc.service.model.Jpd;
import org.jalrenor.primitives.JpdId;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
@Slf4j
public class BucketReportRepository {

    /**
     * Shared parameter name for the two bucket queries; it must match the :bucketId placeholder in
     * their SQL.
     */
    private static final String BUCKET_ID = "bucketId";

    private final JdbcOperations operations;

    public List<Jpd> findJpdsByIds(List<JpdId> jpdIds) {
        Objects.requireNonNull(jpdIds);
        // An empty id list returns a new empty list without querying, so no IN clause is ever sent
        // with zero values.
        if (jpdIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The JpdId wrappers are unwrapped to their long keys, so the list can be bound as the
        // values of the IN (:ids) placeholder.
        List<Long> jpdIdsLong = jpdIds.stream().map(JpdId::getKey).collect(Collectors.toList());
        String query = "SELECT jpd_name, jpd_id " +
                "FROM mc_jpd jpd " +
                "WHERE jpd_id IN (:ids)";
        return operations.query(query, parameterSource("ids", jpdIdsLong), new JpdRowMapper());
    }

    public List<String> findManagedLicenseInstanceNames(String bucketId) {
        Objects.requireNonNull(bucketId);
        String query = "SELECT instance_name " +
                "FROM mc_managed_license " +
                "WHERE bucket_id = :bucketId " +
                "AND instance_name IS NOT NULL ";
        // SingleColumnRowMapper takes the first column of each row, which here is instance_name,
        // typed as String by the method's return type.
        return operations.query(query, parameterSource(BUCKET_ID, bucketId), new SingleColumnRowMapper<>());
    }

    public List<SplitBucketStatus> findChildrenForBucket(String bucketId) {
        Objects.requireNonNull(bucketId);
        // Self-join: the outer mc_bucket row is the given bucket, and child_bucket holds every row
        // whose split_parent_id points at it. An unknown id or a bucket with no children gives an
        // empty list.
        String query = "SELECT child_bucket.bucket_name, child_bucket.identifier, child_bucket.issued_date, child_bucket.quantity " +
                "FROM mc_bucket " +
                "INNER JOIN mc_bucket child_bucket ON mc_bucket.id = child_bucket.split_parent_id " +
                "WHERE mc_bucket.id = :bucketId";

        return operations.query(query, parameterSource(BUCKET_ID, bucketId), new SplitBucketStatusRowMapper());
    }

    /**
     * Builds a Jpd from the name and id columns, wrapping the id back into a JpdId.
     */
    private static class JpdRowMapper implements RowMapper<Jpd> {
        @Override
        public Jpd mapRow(ResultSet rs, int rowNum) throws SQLException {
            return Jpd.builder()
                    .name(rs.getString("jpd_name"))
                    .jpdId(JpdId.of(rs.getLong("jpd_id")))
                    .build();
        }
    }

    /**
     * issued_date is passed through as a string; quantity uses getLong, so a SQL NULL quantity
     * becomes 0.
     */
    private static class SplitBucketStatusRowMapper implements RowMapper<SplitBucketStatus> {
        @Override
        public SplitBucketStatus mapRow(ResultSet rs, int rowNum) throws SQLException {
            return SplitBucketStatus.builder()
                    .name(rs.getString("bucket_name"))
                    .identifier(rs.getString("identifier"))
                    .issuedDate(rs.getString("issued_date"))
                    .quantity(rs.getLong("quantity"))
                    .build();
        }
    }
}
