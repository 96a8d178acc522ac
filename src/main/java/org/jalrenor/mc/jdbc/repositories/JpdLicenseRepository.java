/*
 * Stores and reads the licenses of JPDs in mc_jpd_license through JdbcOperations on one
 * connection. Rows that are read map to JpdLicense: the type column becomes a LicenseType by name
 * and the date column becomes a LocalDate. Writes turn integrity and write-one failures into
 * IllegalStateException and let duplicate-key and deadlock exceptions pass up.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Licenses installed on each JPD (mc_jpd_license; the JPD column is jpd_ref).
 */
public class JpdLicenseRepository implements EntityRepository<JpdLicense> {
    /**
     * The column order here fixes the offsets that mapRow reads, so the two must change together.
     */
    private static final String SELECT = "SELECT id, jpd_ref, valid_through, type, licensed_to, license_hash, node_id FROM mc_jpd_license";

    private final JdbcOperations operations;

    public JpdLicenseRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    @Override
    public List<JpdLicense> findAll() {
        // Rows are sorted by JPD, then by id, so each JPD's licenses come out together.
        return operations.query(SELECT + " ORDER BY jpd_ref, id", SqlParameters.emptySqlParameters(), JpdLicenseRepository::mapRow);
    }

    public List<JpdLicense> findByJpdId(long jpdId) {
        return operations.query(SELECT + " WHERE jpd_ref = ? ORDER BY id", SqlParameters.of(jpdId), JpdLicenseRepository::mapRow);
    }

    @Override
    public void create(JpdLicense license) throws DuplicateKeyException, TransactionDeadlockException {
        // A license without an id gets a random UUID string. The id is set on the object only
        // after the insert succeeds, so a failed insert leaves the object unchanged.
        EntityId id = license.getId() != null ? license.getId() : EntityId.of(UUID.randomUUID().toString());
        try {
            // A null validThrough is stored as SQL NULL. The type is stored by its enum name,
            // which mapRow reads back with valueOf, so a non-null type is required here.
            operations.insertOne("INSERT INTO mc_jpd_license (id, jpd_ref, valid_through, type, licensed_to, license_hash, node_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    SqlParameters.of(id.getImpl(), license.getJpdIdRef(),
                            license.getValidThrough() == null ? null : Date.valueOf(license.getValidThrough()),
                            license.getType().name(), license.getLicensedTo(), license.getLicenseHash(), license.getNodeId()));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        }
        license.setId(id);
    }

    public void deleteByJpdId(long jpdId) throws TransactionDeadlockException {
        try {
            // Removes every license of the JPD in one statement.
            operations.deleteMany("DELETE FROM mc_jpd_license WHERE jpd_ref = ?", SqlParameters.of(jpdId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JpdLicense mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
        // getDate gives null for SQL NULL, and the check below keeps that null instead of calling
        // toLocalDate on it. A stored type outside LicenseType makes valueOf throw.
        Date validThrough = rs.getDate(startColumn + 2);
        return JpdLicense.builder()
                .id(EntityId.of(rs.getString(startColumn)))
                .jpdIdRef(rs.getLong(startColumn + 1))
                .validThrough(validThrough == null ? null : validThrough.toLocalDate())
                .type(LicenseType.valueOf(rs.getString(startColumn + 3)))
                .licensedTo(rs.getString(startColumn + 4))
                .licenseHash(rs.getString(startColumn + 5))
                .nodeId(rs.getString(startColumn + 6))
                .build();
    }
}
