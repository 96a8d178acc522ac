/*
 * Reads PDN download usage per JPD from the database and turns it into immutable value objects.
 * findAll and findTop first load usage rows into Lombok builders and keep those builders in a map
 * keyed by JPD id. They then run separate month and year queries whose rows are attached to the
 * matching builder before everything is built. getSummary instead sums download sizes overall, for
 * the previous and current month and for the previous and current year, using the Clock to pick
 * those periods. Every query goes through DatabaseJobRunner, with a new JdbcOperations wrapped
 * around the connection it hands over.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import org.intellij.lang.annotations.Language;
import org.jalrenor.mc.common.util.DateUtils;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.ServiceId;

import static java.lang.String.format;
import static java.util.stream.Collectors.joining;
import static org.jalrenor.mc.jdbc.repositories.SqlParameters.emptySqlParameters;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class UberPdnUsageRepository {

    @Language("SQL")
    private static final String SELECT_ALL_USAGE =
            "SELECT " +
            " jpd_id, jpd_name, collect_timestamp, service_id, download_size " +
            " FROM mc_jpd_pdn_usage " +
            " INNER JOIN mc_jpd ON mc_jpd.jpd_id = mc_jpd_pdn_usage.jpd_id_ref";

    /**
     * The %s slot takes an optional WHERE clause, and findAll fills it with nothing so every row
     * is read. Rows come ordered by JPD, year and month, so each builder receives its months in
     * chronological order.
     */
    @Language("SQL")
    private static final String SELECT_ALL_USAGE_MONTHS =
            "SELECT " +
            " jpd_id_ref, collect_year, collect_month, download_size " +
            " FROM mc_jpd_pdn_usage_month %s " +
            " ORDER BY jpd_id_ref, collect_year, collect_month ";

    /**
     * Same %s filter slot as the month query; ordering by year gives each builder its years in
     * ascending order.
     */
    @Language("SQL")
    private static final String SELECT_ALL_USAGE_YEARS =
            "SELECT " +
            " jpd_id_ref, collect_year, download_size " +
            " FROM mc_jpd_pdn_usage_year %s " +
            " ORDER BY jpd_id_ref, collect_year ";

    /**
     * Filled with a comma-joined list of numeric JPD ids and then spliced into the %s slot of the
     * month or year query; for example, ids 7 and 12 give " WHERE jpd_id_ref IN (7, 12) ".
     */
    private static final String WHERE_ID_IN =
            " WHERE jpd_id_ref IN (%s) ";

    /**
     * Parameters in order are the month and year for the monthly table, then the year for the
     * yearly table. Rows are ranked by the JPD's monthly total, then its yearly total, then the
     * usage row's own size, largest first. The inner joins drop any JPD without a month and a year
     * row for that period.
     */
    @Language("SQL")
    private static final String SELECT_TOP_USAGE =
            "SELECT " +
            " jpd_id, jpd_name, collect_timestamp, service_id, mc_jpd_pdn_usage.download_size " +
            " FROM mc_jpd_pdn_usage " +
            " INNER JOIN mc_jpd ON mc_jpd.jpd_id = mc_jpd_pdn_usage.jpd_id_ref " +
            " INNER JOIN mc_jpd_pdn_usage_month ON mc_jpd.jpd_id = mc_jpd_pdn_usage_month.jpd_id_ref " +
            " INNER JOIN mc_jpd_pdn_usage_year ON mc_jpd.jpd_id = mc_jpd_pdn_usage_year.jpd_id_ref " +
            " WHERE mc_jpd_pdn_usage_month.collect_month = ? " +
            " AND mc_jpd_pdn_usage_month.collect_year = ? " +
            " AND mc_jpd_pdn_usage_year.collect_year = ? " +
            " ORDER BY mc_jpd_pdn_usage_month.download_size DESC, " +
            " mc_jpd_pdn_usage_year.download_size DESC, " +
            " mc_jpd_pdn_usage.download_size DESC ";

    /**
     * SUM yields NULL when no rows match; mapNullableLong turns that into 0.
     */
    @Language("SQL")
    private static final String TOTAL_SIZE =
            "SELECT SUM(download_size) FROM mc_jpd_pdn_usage";

    @Language("SQL")
    private static final String MONTH_TOTAL_SIZE =
            "SELECT SUM(download_size) " +
            " FROM mc_jpd_pdn_usage_month " +
            " WHERE collect_year = ? AND collect_month = ?";

    @Language("SQL")
    private static final String YEAR_TOTAL_SIZE =
            "SELECT SUM(download_size) " +
            " FROM mc_jpd_pdn_usage_year " +
            " WHERE collect_year = ?";

    private final DataSource dataSource;
    private final Clock clock;
    private final DatabaseJobRunner databaseJobRunner;

    /**
     * Supplies its own DatabaseJobRunner, while the package-private all-args constructor lets code
     * in this package pass a different one.
     */
    public UberPdnUsageRepository(DataSource dataSource, Clock clock) {
        this(dataSource, clock, new DatabaseJobRunner());
    }

    /**
     * Поиск всех записей использования PDN по JPD вместе с их месячными и годовыми данными
     * <ul>
     * <li>Сначала загружаем записи и складываем билдеры в мапу по id JPD.</li>
     * <li>Затем дополняем билдеры из мапы месячными и годовыми данными.</li>
     * </ul>
     *
     * @return список всех записей использования с их месячными и годовыми данными
     */
    public Collection<JpdPdnUsage> findAll() {
        // The map holds the same builder objects as the list returned by the first query. Months
        // and years added through the map therefore appear in what buildAll later builds.
        Map<Long, JpdPdnUsage.JpdPdnUsageBuilder> entities = new HashMap<>();

        List<JpdPdnUsage.JpdPdnUsageBuilder> builders = databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            return operations.query(
                    SELECT_ALL_USAGE,
                    emptySqlParameters(),
                    (rs, rowNum, startColumn) -> {
                        JpdPdnUsage.JpdPdnUsageBuilder usage = mapUsage(rs, startColumn);
                        entities.put(usage.jpdId.getKey(), usage);
                        return usage;
                    }
            );
        });

        // Must run after the usage query, because mapMonth only finds builders already in the map;
        // month rows for JPDs that have no usage row are ignored.
        databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            return operations.query(
                    format(SELECT_ALL_USAGE_MONTHS, ""),
                    emptySqlParameters(),
                    (rs, rowNum, startColumn) -> {
                        mapMonth(entities, rs, startColumn);
                        return null;
                    }
            );
        });

        // Also depends on the map filled by the usage query; unmatched year rows are skipped in
        // mapYear.
        databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            return operations.query(
                    format(SELECT_ALL_USAGE_YEARS, ""),
                    emptySqlParameters(),
                    (rs, rowNum, startColumn) -> {
                        mapYear(entities, rs, startColumn);
                        return null;
                    }
            );
        });

        return buildAll(builders);
    }

    public Summary getSummary() {
        // The previous month is paired with its own year value rather than currentYear, so the two
        // months can fall in different years.
        DateUtils.MonthsAndYears monthsAndYears = new DateUtils.MonthsAndYears(clock);

        int currentMonth = monthsAndYears.getCurrentMonth();
        int currentYear = monthsAndYears.getCurrentYear();
        int previousMonth = monthsAndYears.getPreviousMonth();
        int previousMonthYear = monthsAndYears.getPreviousMonthYear();
        int previousYear = monthsAndYears.getPreviousYear();

        long total = databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations ops = new JdbcOperations(connection);
            return ops.<Long>queryForObject(
                    TOTAL_SIZE,
                    emptySqlParameters(),
                    this::mapNullableLong
            );
        });

        Summary.SummaryBuilder builder = Summary.builder();

        builder.downloadSize(total);

        // Call order sets list order: months end up as previous then current, and years likewise,
        // two entries each.
        setMonthTotal(previousMonth, previousMonthYear, builder);
        setMonthTotal(currentMonth, currentYear, builder);
        setYearTotal(previousYear, builder);
        setYearTotal(currentYear, builder);

        return builder.build();
    }

    private void setMonthTotal(int month, int year, Summary.SummaryBuilder builder) {
        long total = databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations ops = new JdbcOperations(connection);
            return ops.<Long>queryForObject(
                    MONTH_TOTAL_SIZE,
                    SqlParameters.of(year, month),
                    this::mapNullableLong
            );
        });

        builder.month(Month.of(year, month, total));
    }

    private void setYearTotal(int year, Summary.SummaryBuilder builder) {
        long total = databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations ops = new JdbcOperations(connection);
            return ops.<Long>queryForObject(
                    YEAR_TOTAL_SIZE,
                    SqlParameters.of(year),
                    this::mapNullableLong
            );
        });

        builder.year(Year.of(year, total));
    }

    /**
     * For a SUM over no rows, getLong gives 0 and wasNull is true, so 0 is returned; a non-null
     * sum is returned as read.
     */
    private long mapNullableLong(ResultSet rs, int rowNum, int startColumn) throws SQLException {
        long val = rs.getLong(startColumn);

        if (rs.wasNull()) return 0;

        return val;
    }

    /**
     * Column reads follow the select order shared by SELECT_ALL_USAGE and SELECT_TOP_USAGE: id,
     * name, timestamp, service id, size. Reordering either select list requires reordering these
     * reads. The builder is returned unbuilt so months and years can still be added to it.
     */
    private JpdPdnUsage.JpdPdnUsageBuilder mapUsage(ResultSet rs, int startColumn) throws SQLException {
        int col = startColumn;

        return JpdPdnUsage.builder()
                .jpdId(JpdId.of(rs.getLong(col++)))
                .jpdName(rs.getString(col++))
                .collectTimestamp(rs.getLong(col++))
                .artifactoryServiceId(ServiceId.of(rs.getString(col++)))
                .downloadSize(rs.getLong(col));
    }

    /**
     * Expects jpd_id_ref, collect_year, collect_month and download_size, in that order, from a
     * month query. Adds one Month to that JPD's builder, or does nothing when no builder exists
     * for the id.
     */
    private void mapMonth(Map<Long, JpdPdnUsage.JpdPdnUsageBuilder> entities,
                          ResultSet rs,
                          int startColumn) throws SQLException {
        int col = startColumn;

        long jpdId = rs.getLong(col++);
        int year = rs.getInt(col++);
        int month = rs.getInt(col++);
        long size = rs.getLong(col);

        JpdPdnUsage.JpdPdnUsageBuilder builder = entities.get(jpdId);
        if (builder == null) {
            return;
        }
        builder.month(Month.of(year, month, size));
    }

    /**
     * Expects jpd_id_ref, collect_year and download_size from a year query, and adds one Year to
     * the matching builder only.
     */
    private void mapYear(Map<Long, JpdPdnUsage.JpdPdnUsageBuilder> entities,
                         ResultSet rs,
                         int startColumn) throws SQLException {
        int col = startColumn;

        long jpdId = rs.getLong(col++);
        int year = rs.getInt(col++);
        long size = rs.getLong(col);

        JpdPdnUsage.JpdPdnUsageBuilder builder = entities.get(jpdId);
        if (builder == null) {
            return;
        }
        builder.year(Year.of(year, size));
    }

    /**
     * top goes to queryWithLimit as the row limit for the ranked query. Months and years are then
     * loaded only for the JPDs that query returned.
     */
    public List<JpdPdnUsage> findTop(int top) {
        DateUtils.MonthsAndYears monthsAndYears = new DateUtils.MonthsAndYears(clock);
        int month = monthsAndYears.getCurrentMonth();
        int year = monthsAndYears.getCurrentYear();

        Map<Long, JpdPdnUsage.JpdPdnUsageBuilder> entities = new HashMap<>();

        List<JpdPdnUsage.JpdPdnUsageBuilder> builders = databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            return operations.queryWithLimit(
                    SELECT_TOP_USAGE,
                    SqlParameters.of(month, year, year),
                    top,
                    (rs, rowNum, startColumn) -> {
                        JpdPdnUsage.JpdPdnUsageBuilder usage = mapUsage(rs, startColumn);
                        entities.put(usage.jpdId.getKey(), usage);
                        return usage;
                    }
            );
        });

        // Returns before the IN filter is built, since with no ids it would read "IN ()".
        if (builders.isEmpty()) return Collections.emptyList();

        Set<Long> ids = entities.keySet();
        // Ids come from the map's keys, so each JPD appears once in the filter even if several
        // usage rows share it.
        String where = format(WHERE_ID_IN, ids.stream().map(String::valueOf).collect(joining(", ")));

        databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            return operations.query(
                    format(SELECT_ALL_USAGE_MONTHS, where),
                    emptySqlParameters(),
                    (rs, rowNum, startColumn) -> {
                        mapMonth(entities, rs, startColumn);
                        return null;
                    }
            );
        });

        databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            return operations.query(
                    format(SELECT_ALL_USAGE_YEARS, where),
                    emptySqlParameters(),
                    (rs, rowNum, startColumn) -> {
                        mapYear(entities, rs, startColumn);
                        return null;
                    }
            );
        });

        return buildAll(builders);
    }

    /**
     * Builds in list order, which keeps the order rows came back from the usage query, such as
     * findTop's ranking.
     */
    private List<JpdPdnUsage> buildAll(List<JpdPdnUsage.JpdPdnUsageBuilder> builders) {
        return builders.stream()
                .map(JpdPdnUsage.JpdPdnUsageBuilder::build)
                .collect(Collectors.toList());
    }

    @Value
    @Builder
    public static class JpdPdnUsage {
        JpdId jpdId;
        String jpdName;
        ServiceId artifactoryServiceId;
        long collectTimestamp;
        long downloadSize;
        @Singular("month") List<Month> months;
        @Singular("year") List<Year> years;
    }

    /**
     * Overall total plus the two monthly and two yearly totals added by getSummary.
     */
    @Value
    @Builder
    public static class Summary {
        long downloadSize;
        @Singular("month") List<Month> months;
        @Singular("year") List<Year> years;
    }

    @Value
    public static class Month {
        int year;
        int month;
        long downloadSize;

        public static Month of(int year, int month, long downloadSize) {
            return new Month(year, month, downloadSize);
        }
    }

    @Value
    public static class Year {
        int year;
        long downloadSize;

        public static Year of(int year, long downloadSize) {
            return new Year(year, downloadSize);
        }
    }

}
