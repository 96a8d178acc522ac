/*
 * Writes one PDN usage report for a JPD in a single transactional job. The total row is replaced
 * by a delete and an insert. Each reported month and year is upserted by trying an UPDATE first
 * and inserting only when no row matched. Months and years missing from the report keep their
 * stored rows. Failures are rethrown to the caller.
 */
package org.jalrenor.mc.jdbc.repositories;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.mc.clients.monitoring.PdnUsageResult;
import org.jalrenor.primitives.JpdId;

import static java.text.MessageFormat.format;

/**
 * Stores a JPD's PDN usage as UberPdnUsageRepository reads it: one mc_jpd_pdn_usage row per JPD
 * (its total), and a row per reported month and year, updated in place when the JPD reports it
 * again.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PdnUsageMonitoringRepositoryFacade {

    private static final String DELETE_USAGE = "DELETE FROM mc_jpd_pdn_usage WHERE jpd_id_ref = ?";
    private static final String INSERT_USAGE = "INSERT INTO mc_jpd_pdn_usage (jpd_id_ref, collect_timestamp, service_id, download_size)"
            + " VALUES (?, ?, ?, ?)";
    /**
     * Its parameters are ordered like INSERT_MONTH's columns, download size first, so one
     * SqlParameters object serves both statements.
     */
    private static final String UPDATE_MONTH = "UPDATE mc_jpd_pdn_usage_month SET download_size = ?"
            + " WHERE jpd_id_ref = ? AND collect_year = ? AND collect_month = ?";
    private static final String INSERT_MONTH = "INSERT INTO mc_jpd_pdn_usage_month (download_size, jpd_id_ref, collect_year, collect_month)"
            + " VALUES (?, ?, ?, ?)";
    /**
     * Same ordering as the month statements (download size, JPD key, year), so one row object fits
     * both the update and the insert.
     */
    private static final String UPDATE_YEAR = "UPDATE mc_jpd_pdn_usage_year SET download_size = ?"
            + " WHERE jpd_id_ref = ? AND collect_year = ?";
    private static final String INSERT_YEAR = "INSERT INTO mc_jpd_pdn_usage_year (download_size, jpd_id_ref, collect_year)"
            + " VALUES (?, ?, ?)";

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;

    public PdnUsageMonitoringRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner());
    }

    public void save(JpdId jpdId, PdnUsageResult usage) {
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(format("Store the PDN usage of {0}", jpdId))
                .main(connection -> {
                    JdbcOperations operations = new JdbcOperations(connection);
                    // Drops the previous total so the JPD keeps a single current usage row.
                    operations.deleteMany(DELETE_USAGE, SqlParameters.of(jpdId.getKey()));
                    operations.insertOne(INSERT_USAGE, SqlParameters.of(jpdId.getKey(), usage.getCollectTimestamp(),
                            usage.getServiceId(), usage.getDownloadSize()));
                    for (PdnUsageResult.Month month : usage.getMonths()) {
                        SqlParameters row = SqlParameters.of(month.getDownloadSize(), jpdId.getKey(), month.getYear(), month.getMonth());
                        // An update count of zero means this year and month are new for the JPD;
                        // e.g. a report with months 3 and 4, when only month 3 is stored, updates
                        // month 3 and inserts month 4.
                        if (operations.update(UPDATE_MONTH, row) == 0) {
                            operations.insertOne(INSERT_MONTH, row);
                        }
                    }
                    for (PdnUsageResult.Year year : usage.getYears()) {
                        SqlParameters row = SqlParameters.of(year.getDownloadSize(), jpdId.getKey(), year.getYear());
                        // As for months: an existing year's figure is overwritten, otherwise the
                        // year is inserted.
                        if (operations.update(UPDATE_YEAR, row) == 0) {
                            operations.insertOne(INSERT_YEAR, row);
                        }
                    }
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
    }
}
