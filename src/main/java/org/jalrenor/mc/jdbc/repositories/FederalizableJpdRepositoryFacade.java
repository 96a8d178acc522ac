/*
 * Each lookup runs as one read job on a fresh connection. JPD rows flagged legacy are skipped, and
 * each remaining row gets its ACCESS service id and custom URL from per-JPD queries on the same
 * connection. Failures, including a stored URL that cannot be parsed, surface as
 * UnrecoverableRepositoryException.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.net.URL;
import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.federation.CustomJpdUrlHelper;
import org.jalrenor.mc.federation.model.FederalizableJpd;
import org.jalrenor.mc.federation.repository.FederalizableJpdRepository;
import org.jalrenor.primitives.JpdId;

/**
 * Reads registered JPDs with their Access service id (from their monitored services) and custom URL.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class FederalizableJpdRepositoryFacade implements FederalizableJpdRepository {
    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    private final DatabaseJobRunner databaseJobRunner;

    /**
     * The package-level constructor accepts any runner; this injected constructor creates its own.
     */
    @Inject
    public FederalizableJpdRepositoryFacade(DataSource dataSource, IdGenerator idGenerator) {
        this(dataSource, idGenerator, new DatabaseJobRunner());
    }

    @Override
    public Optional<FederalizableJpd> findByJpdId(JpdId jpdId) {
        // A missing or legacy JPD gives an empty Optional.
        return databaseJobRunner.runJob(dataSource, connection ->
                Optional.ofNullable(new JpdRepository(connection, idGenerator).findByJpdId(jpdId.getKey()))
                        .filter(jpd -> !jpd.isLegacy())
                        .map(jpd -> toFederalizableJpd(connection, jpd)));
    }

    /**
     * Matches the Access service id first, then the URL (custom URL, else base URL) in normal form.
     */
    @Override
    public Optional<FederalizableJpd> findByAccessServiceIdOrCustomJpdUrl(String accessServiceId, URL customJpdUrl) {
        // With no URL, Objects.equals(null, ...) matches only a federation URL whose string form
        // is null.
        String url = customJpdUrl == null ? null : customJpdUrl.toString();
        return databaseJobRunner.runJob(dataSource, connection -> {
            // Every non-legacy JPD is fully built before any matching, which costs two extra
            // queries per JPD.
            List<FederalizableJpd> jpds = new JpdRepository(connection, idGenerator).findAll().stream()
                    .filter(jpd -> !jpd.isLegacy())
                    .map(jpd -> toFederalizableJpd(connection, jpd))
                    .toList();
            // The Access id wins over the URL: if JPD A has the id and JPD B has the URL, A is
            // returned. A null accessServiceId goes straight to the URL pass. On ties, the first
            // match in findAll order is returned.
            return jpds.stream()
                    .filter(jpd -> accessServiceId != null && accessServiceId.equals(jpd.getAccessServiceId()))
                    .findFirst()
                    .or(() -> jpds.stream().filter(jpd -> Objects.equals(url, jpd.getFederationUrl().toString())).findFirst());
        });
    }

    private FederalizableJpd toFederalizableJpd(Connection connection, Jpd jpd) {
        try {
            // The base URL is parsed with JpdBaseUrl.create(url, false), and a rejected URL aborts
            // the whole lookup. Only the first ACCESS service is kept: no ACCESS service gives a
            // null id, and no custom URL row gives a null customJpdUrl.
            return FederalizableJpd.builder()
                    .jpdId(JpdId.of(jpd.getJpdId()))
                    .name(jpd.getName())
                    .baseUrl(JpdBaseUrl.create(jpd.getUrl(), false))
                    .accessServiceId(new ServiceRepository(connection).findByJpdId(jpd.getJpdId()).stream()
                            .filter(service -> service.getType() == ServiceType.ACCESS)
                            .map(Service::getServiceId)
                            .findFirst().orElse(null))
                    .customJpdUrl(new CustomJpdUrlRepository(connection).findByJpdId(jpd.getJpdId()).orElse(null))
                    .build();
        } catch (InvalidJpdBaseUrlException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }
}
