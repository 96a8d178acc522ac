/*
 * Checks the summary, top and findAll reads of UberPdnUsageRepository with fixed clocks, in a
 * random schema built from /schema.sql before each test and dropped after. jpd() inserts one JPD
 * with a total usage row plus its monthly and yearly rows. repository() builds the repository on a
 * UTC Clock.fixed, which pins the current month for each assertion. The tests check the two-month
 * window across a year boundary and a month boundary, which JPDs findTop keeps and in what order,
 * and that findAll returns every JPD.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.JpdPdnUsage;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.Month;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.Summary;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.Year;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The top and summary rules of the PDN usage reads, in a schema of their own.
 */
class UberPdnUsageRepositoryTest {

    /**
     * Dashes are removed so the random schema name is a valid unquoted identifier.
     */
    private final String schema = "pdn_rules_" + UUID.randomUUID().toString().replace("-", "");
    private DriverManagerDataSource dataSource;

    @BeforeEach
    void createSchema() throws SQLException, IOException {
        execute(new DriverManagerDataSource(TestProgram.DB_URL, TestProgram.DB_USER, TestProgram.DB_PASSWORD),
                "CREATE SCHEMA " + schema);
        dataSource = new DriverManagerDataSource(TestProgram.DB_URL + "?currentSchema=" + schema,
                TestProgram.DB_USER, TestProgram.DB_PASSWORD);
        try (InputStream in = getClass().getResourceAsStream("/schema.sql")) {
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                // Skips pieces of schema.sql that hold only "--" comment lines or whitespace after
                // the split on ';'.
                if (!statement.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                    execute(dataSource, statement);
                }
            }
        }
    }

    @AfterEach
    void dropSchema() throws SQLException {
        execute(dataSource, "DROP SCHEMA " + schema + " CASCADE");
    }

    @Test
    void acrossAYearBoundaryTheSummaryTakesDecemberAndTheLastYear() throws SQLException {
        // In each call, months are {year, month, size} and years are {year, size}. The third
        // argument is the total download size.
        jpd(1, "a", 100, new int[][] {{2026, 12, 30}, {2027, 1, 5}}, new int[][] {{2026, 90}, {2027, 5}});
        jpd(2, "b", 50, new int[][] {{2026, 12, 10}, {2027, 1, 20}}, new int[][] {{2026, 30}, {2027, 20}});
        jpd(3, "c", 70, new int[][] {{2026, 12, 40}}, new int[][] {{2026, 70}});
        UberPdnUsageRepository repository = repository("2027-01-10T12:00:00Z");

        Summary summary = repository.getSummary();
        // Totals add up to 100 + 50 + 70 = 220. December is 30 + 10 + 40 = 80, January is 5 + 20 =
        // 25, 2026 is 90 + 30 + 70 = 190, and 2027 is 5 + 20 = 25.
        assertEquals(220, summary.getDownloadSize());
        assertEquals(List.of(Month.of(2026, 12, 80), Month.of(2027, 1, 25)), summary.getMonths());
        assertEquals(List.of(Year.of(2026, 190), Year.of(2027, 25)), summary.getYears());

        // c has no January row and is left out of the top. b comes before a even though a's total
        // is larger (100 against 50), matching January usage of 20 against 5.
        assertEquals(List.of("b"), names(repository.findTop(1)));
        List<JpdPdnUsage> top = repository.findTop(5);
        assertEquals(List.of("b", "a"), names(top));
        assertEquals(List.of(Month.of(2026, 12, 10), Month.of(2027, 1, 20)), top.get(0).getMonths());
        assertEquals(List.of(Year.of(2026, 30), Year.of(2027, 20)), top.get(0).getYears());
        // findAll still returns c, which findTop leaves out.
        assertEquals(3, repository.findAll().size());
    }

    @Test
    void acrossAMonthBoundaryTopKeepsOnlyJpdsWithUsageInTheCurrentMonth() throws SQLException {
        // At June 30 the top holds a (7) and b (1). The months are May at 0, since no row exists,
        // and June at 7 + 1 = 8.
        jpd(1, "a", 14, new int[][] {{2026, 6, 7}, {2026, 7, 3}}, new int[][] {{2025, 4}, {2026, 10}});
        jpd(2, "b", 1, new int[][] {{2026, 6, 1}}, new int[][] {{2026, 1}});

        UberPdnUsageRepository june = repository("2026-06-30T23:59:59Z");
        assertEquals(List.of("a", "b"), names(june.findTop(100)));
        assertEquals(List.of(Month.of(2026, 5, 0), Month.of(2026, 6, 8)), june.getSummary().getMonths());

        // One second later, July holds only a's 3, so b drops out of the top. The total is 14 + 1
        // = 15, 2025 is 4, and 2026 is 10 + 1 = 11.
        UberPdnUsageRepository july = repository("2026-07-01T00:00:00Z");
        assertEquals(List.of("a"), names(july.findTop(100)));
        Summary summary = july.getSummary();
        assertEquals(15, summary.getDownloadSize());
        assertEquals(List.of(Month.of(2026, 6, 8), Month.of(2026, 7, 3)), summary.getMonths());
        assertEquals(List.of(Year.of(2025, 4), Year.of(2026, 11)), summary.getYears());
    }

    private UberPdnUsageRepository repository(String instant) {
        // The fixed UTC clock makes the repository's "now", and so the current month, the given
        // instant.
        return new UberPdnUsageRepository(dataSource, Clock.fixed(Instant.parse(instant), ZoneOffset.UTC));
    }

    private static List<String> names(List<JpdPdnUsage> usages) {
        return usages.stream().map(JpdPdnUsage::getJpdName).toList();
    }

    private void jpd(long id, String name, long total, int[][] months, int[][] years) throws SQLException {
        update("INSERT INTO mc_jpd (jpd_id, jpd_name, url) VALUES (?, ?, ?)", id, name, "http://127.0.0.1/" + name + "/");
        // Every JPD gets the same collect_timestamp, and its service_id is "jfrt@" plus its name.
        update("INSERT INTO mc_jpd_pdn_usage (jpd_id_ref, collect_timestamp, service_id, download_size) VALUES (?, ?, ?, ?)",
                id, 1578554962L, "jfrt@" + name, total);
        for (int[] m : months) {
            update("INSERT INTO mc_jpd_pdn_usage_month (jpd_id_ref, collect_year, collect_month, download_size) VALUES (?, ?, ?, ?)",
                    id, m[0], m[1], (long) m[2]);
        }
        for (int[] y : years) {
            update("INSERT INTO mc_jpd_pdn_usage_year (jpd_id_ref, collect_year, download_size) VALUES (?, ?, ?)",
                    id, y[0], (long) y[1]);
        }
    }

    private void update(String sql, Object... values) throws SQLException {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Runs DDL over a plain Statement with no parameters, for CREATE and DROP SCHEMA and the
     * schema.sql statements.
     */
    private static void execute(DriverManagerDataSource dataSource, String sql) throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
