/*
 * Implements each PdnMonitoringMapper conversion by copying fields one-to-one through the response
 * builders. Every map returns null for null input. The list helpers return null for a null list
 * and otherwise map each element, keeping order and size. The Jpd and Summary conversions reuse
 * the month and year helpers, and Jpd routes its ids through the interface's default converters.
 */
package org.jalrenor.mc.system.ui;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.JpdPdnUsage;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.Month;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.Summary;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.Year;

class PdnMonitoringMapperImpl implements PdnMonitoringMapper {

    @Override
    public PdnUsageResponse.Summary map(Summary summary) {
        // A null summary gives a null response summary rather than an empty one.
        if (summary == null) {
            return null;
        }

        PdnUsageResponse.Summary.SummaryBuilder summary1 = PdnUsageResponse.Summary.builder();

        // The total is copied as-is and is not recomputed from the months or years.
        summary1.downloadSize(summary.getDownloadSize());
        summary1.months(monthListToMonthList(summary.getMonths()));
        summary1.years(yearListToYearList(summary.getYears()));

        return summary1.build();
    }

    @Override
    public PdnUsageResponse.Jpd map(JpdPdnUsage report) {
        if (report == null) {
            return null;
        }

        PdnUsageResponse.Jpd.JpdBuilder jpd = PdnUsageResponse.Jpd.builder();

        // Goes through the default ServiceId converter, so a null service id cannot be passed
        // here.
        jpd.serviceId(map(report.getArtifactoryServiceId()));
        jpd.jpdId(map(report.getJpdId()));
        jpd.jpdName(report.getJpdName());
        jpd.collectTimestamp(report.getCollectTimestamp());
        jpd.downloadSize(report.getDownloadSize());
        // Null month or year lists stay null instead of becoming empty lists.
        jpd.months(monthListToMonthList(report.getMonths()));
        jpd.years(yearListToYearList(report.getYears()));

        return jpd.build();
    }

    @Override
    public PdnUsageResponse.Month map(Month monthly) {
        if (monthly == null) {
            return null;
        }

        PdnUsageResponse.Month.MonthBuilder month = PdnUsageResponse.Month.builder();

        month.year(monthly.getYear());
        month.month(monthly.getMonth());
        month.downloadSize(monthly.getDownloadSize());

        return month.build();
    }

    @Override
    public PdnUsageResponse.Year map(Year yearly) {
        if (yearly == null) {
            return null;
        }

        PdnUsageResponse.Year.YearBuilder year = PdnUsageResponse.Year.builder();

        year.year(yearly.getYear());
        year.downloadSize(yearly.getDownloadSize());

        return year.build();
    }

    protected List<PdnUsageResponse.Month> monthListToMonthList(List<Month> list) {
        if (list == null) {
            return null;
        }

        // Presized to the source size. Null elements map to null entries rather than being
        // dropped, so [m1, null] becomes [M1, null].
        List<PdnUsageResponse.Month> list1 = new ArrayList<PdnUsageResponse.Month>(list.size());
        for (Month month : list) {
            list1.add(map(month));
        }

        return list1;
    }

    protected List<PdnUsageResponse.Year> yearListToYearList(List<Year> list) {
        if (list == null) {
            return null;
        }

        // Same element rule as the month helper: the order is kept and null years become null
        // entries.
        List<PdnUsageResponse.Year> list1 = new ArrayList<PdnUsageResponse.Year>(list.size());
        for (Year year : list) {
            list1.add(map(year));
        }

        return list1;
    }
}
