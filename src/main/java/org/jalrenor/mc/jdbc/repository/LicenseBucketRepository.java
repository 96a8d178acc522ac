/*
 * JDBC repository for license bucket rows in mc_bucket. It saves buckets, looks them up by id,
 * identifier or name, lists and counts them, deletes a bucket together with its split descendants,
 * and sums pipeline execution nodes. Every full read uses one shared select that left-joins the
 * table to itself to fetch the split parent's identifier, and maps the row through
 * LicenseBucketRowMapper. SqlTypeConverter encrypts the split bucket key and both count columns
 * when a bucket is saved, and decrypts them when it is read. A count reads as zero when the bucket
 * is not valid now or the stored value is not encrypted.
 */
package org.jalrenor.mc.jdbc.repository;

import static java.time.LocalDateTime.now;
import static java.util.Optional.ofNullable;
import static org.jalrenor.mc.jdbc.SqlParameterSourceFactory.parameterSource;
import static org.jalrenor.mc.license.util.LicenseValidationUtils.isLicenseBucketValidAt;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.intellij.lang.annotations.Language;
import org.jalrenor.mc.jdbc.BaseRepository;
import org.jalrenor.mc.jdbc.JdbcOperations;
import org.jalrenor.mc.jdbc.SqlHelper;
import org.jalrenor.mc.jdbc.converter.SqlTypeConverter;
import org.jalrenor.mc.persistence.entity.JfmcInfo;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.PipelineInfo;
import org.jalrenor.mc.persistence.entity.ProjectsInfo;
import org.jalrenor.mc.persistence.entity.SplitBucket;
import org.jalrenor.mc.service.aspect.McTransactional;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
@AllArgsConstructor
public class LicenseBucketRepository implements BaseRepository<LicenseBucket> {

    private static final String BUCKET = "mc_bucket";
    private static final String IDENTIFIER = "identifier";
    private static final String NAME = "bucket_name";
    private static final String PIPELINE_EXECUTION_NODES = "pipeline_execution_nodes";
    public static final String PROJECT_QUANTITY = "project_quantity";
    private static final String VALID_DATE = "valid_date";


    /**
     * Columns are qualified with mc_bucket because the parent alias has the same columns. The LEFT
     * JOIN keeps buckets without a parent, and for them parent_identifier is null. Callers append
     * a WHERE on mc_bucket columns.
     */
    @Language("SQL") //Just for the Jetbrain IDE for the proper syntax on the Query string. This wont harm runtime
    private static final String FIND_QUERY = "SELECT mc_bucket.id, mc_bucket.subject, mc_bucket.product_name, mc_bucket.product_id, mc_bucket.license_type, mc_bucket.issued_date, mc_bucket.valid_date, mc_bucket.quantity, mc_bucket.identifier, mc_bucket.signature, mc_bucket.max_of_usage, mc_bucket.bucket_name, mc_bucket.split_parent_id, mc_bucket.split_bucket_key, mc_bucket.identifier_index, mc_bucket.jfmc_info_service_id, mc_bucket.jfmc_info_url, mc_bucket.pipeline_execution_nodes, mc_bucket.project_quantity, parent_bucket.identifier AS parent_identifier FROM mc_bucket LEFT JOIN mc_bucket parent_bucket ON mc_bucket.split_parent_id = parent_bucket.id";

    private final JdbcOperations operations;
    /**
     * Used both for writing, in toMap, and for reading, passed to every LicenseBucketRowMapper and
     * to the count decoding.
     */
    private final SqlTypeConverter sqlTypeConverter;


    /**
     * Both the insert and the update statement are handed to operations.save with a single
     * parameter map, so that map must supply every named parameter used in either statement. The
     * entity passed in is returned as is.
     */
    @McTransactional
    @Override
    public LicenseBucket save(final LicenseBucket entity) {
        Objects.requireNonNull(entity);
        @Language("SQL")
        final String insertQuery = "INSERT INTO mc_bucket (id, subject, product_name, product_id, license_type, issued_date, valid_date, quantity, identifier, signature, max_of_usage, bucket_name, split_parent_id, split_bucket_key, identifier_index, jfmc_info_service_id, jfmc_info_url, pipeline_execution_nodes, project_quantity) VALUES (:id, :subject, :product_name, :product_id, :license_type, :issued_date, :valid_date, :quantity, :identifier, :signature, :max_of_usage, :bucket_name, :split_parent_id, :split_bucket_key, :identifier_index, :jfmc_info_service_id, :jfmc_info_url, :pipeline_execution_nodes, :project_quantity)";
        @Language("SQL")
        String updateQuery = "UPDATE mc_bucket SET subject = :subject, product_name = :product_name, product_id = :product_id, license_type = :license_type, issued_date = :issued_date, valid_date = :valid_date, quantity = :quantity, identifier = :identifier, signature = :signature, max_of_usage = :max_of_usage, bucket_name = :bucket_name, split_parent_id = :split_parent_id, split_bucket_key = :split_bucket_key, identifier_index = :identifier_index, jfmc_info_service_id = :jfmc_info_service_id, jfmc_info_url = :jfmc_info_url, pipeline_execution_nodes = :pipeline_execution_nodes, project_quantity = :project_quantity WHERE id = :id";
        operations.save(entity, insertQuery, updateQuery, parameterSource(toMap(entity)));
        return entity;
    }

    /**
     * Map keys are the named SQL parameters, not the entity's property names; for example the name
     * is stored under bucket_name.
     */
    private Map<String, Object> toMap(LicenseBucket bucket) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", bucket.getId());
        map.put("subject", bucket.getSubject());
        map.put("product_name", bucket.getProductName());
        map.put("product_id", bucket.getProductId());
        map.put("license_type", bucket.getLicenseType());
        map.put("issued_date", bucket.getIssuedDate());
        map.put("valid_date", bucket.getValidDate());
        map.put("quantity", bucket.getQuantity());
        map.put("identifier", bucket.getIdentifier());
        map.put("signature", bucket.getSignature());
        map.put("max_of_usage", bucket.getMaxOfUsage());
        map.put("bucket_name", bucket.getName());
        map.put("identifier_index", bucket.getIdentifierIndex());
        // If the bucket has no split bucket, both split_parent_id and split_bucket_key are null;
        // the key is encrypted only when present.
        map.put("split_parent_id", ofNullable(bucket.getSplitBucket()).map(SplitBucket::getParentId).orElse(null));
        map.put("split_bucket_key", ofNullable(bucket.getSplitBucket()).map(SplitBucket::getBucketKey).map(sqlTypeConverter::toEncrypted).orElse(null));
        // A missing JfmcInfo likewise leaves both of its columns null.
        map.put("jfmc_info_service_id", ofNullable(bucket.getJfmcInfo()).map(JfmcInfo::getServiceId).orElse(null));
        map.put("jfmc_info_url", ofNullable(bucket.getJfmcInfo()).map(JfmcInfo::getUrl).orElse(null));
        // Unlike the split and JfmcInfo parts, pipelines and projects are not null-guarded, so
        // they must be set before saving. Each count is stored as its encrypted decimal text: a
        // count of 3 is written as the encryption of "3".
        map.put("pipeline_execution_nodes", sqlTypeConverter.toEncrypted(String.valueOf(bucket.getPipelines().getExecutionNodes())));
        map.put("project_quantity", sqlTypeConverter.toEncrypted(String.valueOf(bucket.getProjects().getQuantity())));
        return map;
    }

    @Nullable
    public LicenseBucket findOne(String id) {
        Objects.requireNonNull(id);
        @Language("SQL")
        String query = FIND_QUERY + " WHERE mc_bucket.id = :id";
        return operations.queryForObject(query, parameterSource("id", id), new LicenseBucketRowMapper(sqlTypeConverter));
    }

    @Override
    public boolean exists(String id) {
        Objects.requireNonNull(id);
        // Delegates to the generic existence check with the table name.
        return operations.exists(id, BUCKET);
    }

    @Override
    public List<LicenseBucket> findAll() {
        // No filter is applied, so split children are listed along with top-level buckets.
        return operations.query(FIND_QUERY, new LicenseBucketRowMapper(sqlTypeConverter));
    }

    @Override
    public long count() {
        return operations.count(BUCKET);
    }

    @McTransactional
    @Override
    public void delete(String id) {
        Objects.requireNonNull(id);
        @Language("SQL")
        String query = "SELECT id FROM mc_bucket WHERE mc_bucket.split_parent_id = :id";

        List<String> childIds = this.operations.query(query, parameterSource("id", id), (resultSet, i) -> resultSet.getString("id"));
        for (String childId : childIds) {
            delete(childId);
        }
        operations.deleteById(id, BUCKET);
    }

    @Nullable
    public LicenseBucket findByIdentifier(String identifier) {
        Objects.requireNonNull(identifier);
        @Language("SQL")
        String query = FIND_QUERY + " WHERE mc_bucket.identifier = :identifier";
        // The parameter name comes from the IDENTIFIER constant and matches :identifier in the
        // appended clause.
        return operations.queryForObject(query, parameterSource(IDENTIFIER, identifier), new LicenseBucketRowMapper(sqlTypeConverter));
    }

    @Nullable
    public LicenseBucket findByName(final String bucketName) {
        Objects.requireNonNull(bucketName);
        @Language("SQL")
        String query = FIND_QUERY + " WHERE mc_bucket.bucket_name = :bucket_name";
        // NAME holds "bucket_name", which matches the :bucket_name placeholder.
        return operations.queryForObject(query, parameterSource(NAME, bucketName), new LicenseBucketRowMapper(sqlTypeConverter));
    }

    /**
     * Returns true when at least one bucket with this name has a split parent, so a name shared by
     * a parent and a child still counts as split.
     */
    public boolean isSplitBucket(final String bucketName) {
        Objects.requireNonNull(bucketName);
        @Language("SQL")
        String query = "SELECT COUNT(*) FROM mc_bucket WHERE split_parent_id IS NOT NULL AND mc_bucket.bucket_name = :bucket_name";
        return operations.count(query, parameterSource("bucket_name", bucketName)) > 0;
    }



    /**
     * Only top-level buckets (split_parent_id IS NULL) are summed, and each row goes through the
     * same validity and encryption check as the row mapper. For example, parents with 4 and 2
     * nodes where the second is no longer valid give 4. A table with no parents gives 0.
     */
    public Integer calculatePipelineExecutionNodeCount() {
        @Language("SQL")
        String query = "SELECT pipeline_execution_nodes, valid_date FROM mc_bucket WHERE split_parent_id IS NULL";
        // The query has no placeholders, so an empty MapSqlParameterSource is passed. valid_date
        // is selected because the decoding reads it from the same row.
        List<Integer> all = operations.query(query, new MapSqlParameterSource(), (rs, rowNumber) -> convertEncryptedCountToInteger(rs, sqlTypeConverter, PIPELINE_EXECUTION_NODES));
        return all.stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Reads the given count column and valid_date from the current row, so any query using this
     * must select both. Returns 0 when the bucket is not valid at the current time or the value is
     * not encrypted. Otherwise it decrypts the value and parses it, so decrypted text that is not
     * an integer throws NumberFormatException.
     */
    private static Integer convertEncryptedCountToInteger(final ResultSet rs, final SqlTypeConverter typeConverter, final String columnLabel) throws SQLException {
        final String column = rs.getString(columnLabel);
        final String validDate = rs.getString(VALID_DATE);
        if (isLicenseBucketValidAt(now(), validDate) && typeConverter.isEncrypted(column)) {
            return Integer.parseInt(typeConverter.parseEncrypted(column));
        } else {
            return 0;
        }
    }

    /**
     * Maps one FIND_QUERY row to a LicenseBucket; it needs the converter to decrypt the split key
     * and the counts.
     */
    @AllArgsConstructor
    private static class LicenseBucketRowMapper implements RowMapper<LicenseBucket> {

        private final SqlTypeConverter sqlTypeConverter;

        @Override
        public LicenseBucket mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            final LicenseBucket licenseBucket = LicenseBucket.builder()
                    .id(rs.getString("id"))
                    .subject(rs.getString("subject"))
                    .productName(rs.getString("product_name"))
                    .productId(rs.getInt("product_id"))
                    .licenseType(rs.getString("license_type"))
                    .issuedDate(rs.getString("issued_date"))
                    .validDate(rs.getString(VALID_DATE))
                    .quantity(rs.getLong("quantity"))
                    .identifier(rs.getString("identifier"))
                    .signature(rs.getString("signature"))
                    .maxOfUsage(rs.getLong("max_of_usage"))
                    .name(rs.getString("bucket_name"))
                    .identifierIndex(rs.getInt("identifier_index"))
                    .build();
            final String splitParentId = rs.getString("split_parent_id");
            // Decrypts the split key straight from the result set column.
            final String splitBucketKey = sqlTypeConverter.parseEncrypted(rs, "split_bucket_key");
            final String parentIdentifier = rs.getString("parent_identifier");
            // A SplitBucket is attached only when at least one of its three values is non-null, so
            // a top-level bucket with none of them keeps no split part.
            if (SqlHelper.atLeastOneIsNotNull(splitParentId, splitBucketKey, parentIdentifier)) {
                final SplitBucket splitBucket = SplitBucket.builder()
                        .parentId(splitParentId)
                        .parentIdentifier(parentIdentifier)
                        .bucketKey(splitBucketKey)
                        .build();
                licenseBucket.setSplitBucket(splitBucket);
            }
            final String jfmcInfoServiceId = rs.getString("jfmc_info_service_id");
            final String jfmcInfoUrl = rs.getString("jfmc_info_url");
            // JfmcInfo is attached under the same rule, only when the service id or URL is
            // present.
            if (SqlHelper.atLeastOneIsNotNull(jfmcInfoServiceId, jfmcInfoUrl)) {
                final JfmcInfo jfmcInfo = JfmcInfo.builder()
                        .serviceId(jfmcInfoServiceId)
                        .url(jfmcInfoUrl)
                        .build();
                licenseBucket.setJfmcInfo(jfmcInfo);
            }

            //counts are stored encrypted; expired buckets or unencrypted values count as zero
            licenseBucket.setPipelines(new PipelineInfo(convertEncryptedCountToInteger(rs,sqlTypeConverter, PIPELINE_EXECUTION_NODES)));
            licenseBucket.setProjects(new ProjectsInfo(convertEncryptedCountToInteger(rs,sqlTypeConverter, PROJECT_QUANTITY)));

            return licenseBucket;
        }
    }
}
