/*
 * Implements the mapper's abstract conversions by copying fields one by one into the response
 * builders. The Jpd and Summary conversions pass their month and year lists to two helpers, which
 * map each element through the Month and Year methods. ServiceId and JpdId values go through the
 * interface's String converters. Each conversion returns null for null input instead of throwing.
 */
package org.jalrenor.mc.system.internal;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository;

class PdnMonitoringMapperImpl implements PdnMonitoringMapper {

    @Override
    public PdnUsageResponse.Jpd map(UberPdnUsageRepository.JpdPdnUsage report) {
        if ( report == null ) {
            return null;
        }

        PdnUsageResponse.Jpd.JpdBuilder jpd = PdnUsageResponse.Jpd.builder();

        // A null service id or jpd id on the row reaches those converters, which dereference it
        // and throw NullPointerException.
        jpd.serviceId( map( report.getArtifactoryServiceId() ) );
        jpd.jpdId( map( report.getJpdId() ) );
        jpd.jpdName( report.getJpdName() );
        jpd.collectTimestamp( report.getCollectTimestamp() );
        jpd.downloadSize( report.getDownloadSize() );
        // A null months or years list stays null in the output rather than becoming an empty list.
        jpd.months( monthListToMonthList( report.getMonths() ) );
        jpd.years( yearListToYearList( report.getYears() ) );

        return jpd.build();
    }

    @Override
    public PdnUsageResponse.Summary map(UberPdnUsageRepository.Summary summary) {
        if ( summary == null ) {
            return null;
        }

        // The local is named summary1 because it cannot reuse the parameter's name.
        PdnUsageResponse.Summary.SummaryBuilder summary1 = PdnUsageResponse.Summary.builder();

        summary1.downloadSize( summary.getDownloadSize() );
        summary1.months( monthListToMonthList( summary.getMonths() ) );
        summary1.years( yearListToYearList( summary.getYears() ));

        return summary1.build();
    }

    @Override
    public PdnUsageResponse.Month map(UberPdnUsageRepository.Month monthly) {
        if ( monthly == null ) {
            return null;
        }

        PdnUsageResponse.Month.MonthBuilder month = PdnUsageResponse.Month.builder();

        month.year( monthly.getYear() );
        month.month( monthly.getMonth() );
        month.downloadSize( monthly.getDownloadSize() );

        return month.build();
    }

    @Override
    public PdnUsageResponse.Year map(UberPdnUsageRepository.Year yearly) {
        if ( yearly == null ) {
            return null;
        }

        PdnUsageResponse.Year.YearBuilder year = PdnUsageResponse.Year.builder();

        year.year( yearly.getYear() );
        year.downloadSize( yearly.getDownloadSize() );

        return year.build();
    }

    protected List<PdnUsageResponse.Month> monthListToMonthList(List<UberPdnUsageRepository.Month> list) {
        if ( list == null ) {
            return null;
        }

        // The list is sized to the source and filled in order, so three source months give three
        // entries in the same order. A null element becomes a null entry.
        List<PdnUsageResponse.Month> list1 = new ArrayList<>( list.size() );
        for ( UberPdnUsageRepository.Month month : list ) {
            list1.add( map( month ) );
        }

        return list1;
    }

    protected List<PdnUsageResponse.Year> yearListToYearList(List<UberPdnUsageRepository.Year> list) {
        if ( list == null ) {
            return null;
        }

        // Years follow the same rule: for example, a single 2019 entry maps to a one-element list
        // holding that year and its download size.
        List<PdnUsageResponse.Year> list1 = new ArrayList<>( list.size() );
        for ( UberPdnUsageRepository.Year year : list ) {
            list1.add( map( year ) );
        }

        return list1;
    }
}
