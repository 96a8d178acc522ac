package org.jalrenor.mc.jdbc.repository;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import jakarta.validation.Validation;

import org.jalrenor.mc.jdbc.JdbcOperations;
import org.jalrenor.mc.jdbc.TestSchema;
import org.jalrenor.mc.jdbc.converter.SqlTypeConverter;
import org.jalrenor.mc.persistence.entity.ManagedLicense;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The license rules of the bucket repositories, on the real database.
 */
class BucketRepositoriesTest {
    private static final String INSERT_BUCKET = "INSERT INTO mc_bucket (id, identifier, bucket_name, valid_date, split_parent_id, pipeline_execution_nodes) VALUES (?, ?, ?, ?, ?, ?)";
    /**
     * Every license belongs to bucket b1.
     */
    private static final String INSERT_LICENSE = "INSERT INTO mc_managed_license (id, bucket_id, license_hash, instance_name, license_state) VALUES (?, 'b1', ?, ?, ?)";

    private TestSchema schema;
    private TransactionTemplate transaction;
    private ManagedLicenseRepository licenses;
    private LicenseBucketRepository buckets;

    @BeforeEach
    void setUp() throws Exception {
        schema = new TestSchema();
        // Acquire and release are run inside transactions on the schema's data source.
        transaction = new TransactionTemplate(new DataSourceTransactionManager(schema.dataSource()));
        JdbcOperations operations = new JdbcOperations(new NamedParameterJdbcTemplate(schema.dataSource()),
                Validation.buildDefaultValidatorFactory().getValidator());
        SqlTypeConverter converter = new SqlTypeConverter(new ObjectMapper());
        licenses = new ManagedLicenseRepository(operations, converter);
        buckets = new LicenseBucketRepository(operations, converter);
    }

    @AfterEach
    void tearDown() throws Exception {
        schema.close();
    }

    @Test
    void onlyAvailableLicensesAreAcquiredAndOnlyThoseOfTheNamedInstanceReleased() throws Exception {
        schema.execute(INSERT_BUCKET, "b1", "i1", "n1", validDate(true), null, null);
        schema.execute(INSERT_LICENSE, "l1", "h1", null, "AVAILABLE");
        schema.execute(INSERT_LICENSE, "l2", "h2", "JPD-2", "ACQUIRED");
        schema.execute(INSERT_LICENSE, "l3", "h3", "JPD-3", "IN_USE");
        Set<String> all = Set.of("l1", "l2", "l3");

        assertEquals(List.of("l1"), ids(licenses.findAllAvailableLicenses("b1")));
        // Of the three ids given, only l1 is AVAILABLE, so one license is acquired and l2 stays
        // with JPD-2.
        assertEquals(1, inTransaction(() -> licenses.acquireLicenses("JPD-1", all)));
        assertEquals(List.of("l1"), ids(licenses.findAllUsedByInstanceName("JPD-1")));
        // An ACQUIRED license counts as used by its instance, as does an IN_USE one below.
        assertEquals(List.of("l2"), ids(licenses.findAllUsedByInstanceName("JPD-2")));

        // Given all three ids, only l1, held by JPD-1, is released. l2 and l3 keep their instances
        // and states.
        assertEquals(1, inTransaction(() -> licenses.releaseLicenses("JPD-1", all)));
        assertEquals(List.of("l1"), ids(licenses.findAllAvailableLicenses("b1")));
        assertEquals(List.of("l2"), ids(licenses.findAllUsedByInstanceName("JPD-2")));
        assertEquals(List.of("l3"), ids(licenses.findAllUsedByInstanceName("JPD-3")));
    }

    @Test
    void pipelineExecutionNodesAreCountedForValidTopLevelBucketsOnly() throws Exception {
        // Only b1 counts toward the expected 5. b2 expired two days ago, b3 holds an unencrypted
        // value, and b4 has a split parent.
        schema.execute(INSERT_BUCKET, "b1", "i1", "valid", validDate(true), null, encrypted(5));
        schema.execute(INSERT_BUCKET, "b2", "i2", "expired", validDate(false), null, encrypted(7));
        schema.execute(INSERT_BUCKET, "b3", "i3", "plain", validDate(true), null, "9");
        schema.execute(INSERT_BUCKET, "b4", "i4", "child", validDate(true), "b1", encrypted(4));

        assertEquals(5, buckets.calculatePipelineExecutionNodeCount());
    }

    private <T> T inTransaction(Supplier<T> work) {
        return transaction.execute(status -> work.get());
    }

    private static String validDate(boolean valid) {
        // Dates are ISO strings relative to today: one year ahead for a valid bucket, two days
        // back for an expired one.
        return (valid ? LocalDate.now().plusYears(1) : LocalDate.now().minusDays(2)).toString();
    }

    private static String encrypted(int count) {
        // The qualified name is needed because a different SqlTypeConverter is imported.
        return org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.toEncrypted(String.valueOf(count));
    }

    private static List<String> ids(List<ManagedLicense> managedLicenses) {
        // Sorting makes the comparison independent of query order.
        return managedLicenses.stream().map(ManagedLicense::getId).sorted().collect(Collectors.toList());
    }
}
