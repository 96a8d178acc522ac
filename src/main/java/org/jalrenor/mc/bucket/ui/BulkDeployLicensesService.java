/*
 * Deploys licenses from one bucket to several JPDs at once and returns one AttachLicenseResult per
 * request. The public deployLicenses method runs each request on the executor.
 * deployLicensesFromRequest looks up and checks the JPD, and the private deployLicenses overload
 * calls the async acquire service when the JPD is live. Expected failures at each stage become
 * ERROR rows instead of thrown exceptions. All rows go into one synchronized list shared by the
 * executor threads, so their order follows completion, not input.
 */
package org.jalrenor.mc.bucket.ui;

import static java.time.LocalDateTime.now;
import static org.jalrenor.primitives.JpdId.of;

import java.text.MessageFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.mc.bucket.DeployLicenseAsyncException;
import org.jalrenor.mc.bucket.model.Jpd;
import org.jalrenor.mc.bucket.repository.BucketRepository;
import org.jalrenor.mc.bucket.service.AcquireLicenseBucketService;
import org.jalrenor.mc.bucket.service.LicenseBucketService;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.saas.JpdSaasHelper;
import org.jalrenor.mc.saas.McSaasException;
import org.jalrenor.primitives.InvalidJpdIdException;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
class BulkDeployLicensesService {
    private final AcquireLicenseBucketService acquireLicenseBucketService;

    private final LicenseBucketService licenseBucketService;
    private final BucketRepository bucketRepository;

    private final Clock clock;

    private final JpdSaasHelper jpdSaasHelper;
    private final Executor bulkDeployLicensesExecutor;

    /**
     * Blocks until every request has finished. Starting from a completed future and using
     * thenComposeAsync moves even the synchronous lookup onto the executor. An empty collection
     * completes at once and yields an empty list. If a request's future fails with an uncaught
     * exception, get throws ExecutionException, which is only logged, and that request has no row.
     */
    List<AttachLicenseResult> deployLicenses(final String bucketIdentifier, final Collection<DeployLicenseRequest> attachLicenseRequests) {
        // Synchronized because report::add is called from several executor threads at the same
        // time.
        List<AttachLicenseResult> report = Collections.synchronizedList(new ArrayList<>(attachLicenseRequests.size()));
        try {
            CompletableFuture
                    .allOf(attachLicenseRequests.stream()
                            .map(request ->
                                    CompletableFuture.completedFuture((Void) null)
                                            .thenComposeAsync(v -> deployLicensesFromRequest(bucketIdentifier, request), bulkDeployLicensesExecutor)
                                            .thenAcceptAsync(report::add, bulkDeployLicensesExecutor)
                            )
                            .toArray(CompletableFuture[]::new))
                    .get();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and returns whatever rows have arrived so far, which may
            // be only some of them.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
        }

        return report;
    }

    /**
     * A JPD that is not live gets an ERROR row without the bucket being read. The bucket is
     * fetched again for every request.
     */
    private CompletableFuture<AttachLicenseResult> deployLicenses(final String bucketIdentifier, final int nbLicenses, final Jpd jpd) {
        if (jpd.isLive()) {
            try {
                final LicenseBucket licenseBucket = licenseBucketService.getByIdentifier(bucketIdentifier);
                return acquireLicenseBucketService.deployLicensesAsync(licenseBucket, jpd, nbLicenses)
                        .thenComposeAsync(convertToAttachLicenseResult(nbLicenses, jpd), bulkDeployLicensesExecutor)
                        .exceptionally(handleAsyncException(nbLicenses, jpd));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return CompletableFuture.completedFuture(AttachLicenseResult.createError(nbLicenses, jpd.getJpdId().getValue(), e.getMessage(), now(clock)));
            }
        }
        return CompletableFuture.completedFuture(AttachLicenseResult.createError(nbLicenses, jpd.getJpdId().getValue(), MessageFormat.format("JPD {0} is unavailable.", jpd.getJpdId()), now(clock)));
    }

    @NotNull
    private Function<Void, CompletionStage<AttachLicenseResult>> convertToAttachLicenseResult(final int nbLicenses, final Jpd jpd) {
        return v -> {
            log.info("{} licenses added to Artifactory {}", nbLicenses, jpd.getJpdId());
            return CompletableFuture.completedFuture(AttachLicenseResult.createSuccess(nbLicenses, jpd.getJpdId().getValue(), now(clock)));
        };
    }

    private Function<Throwable, AttachLicenseResult> handleAsyncException(final int nbLicenses, final Jpd jpd) {
        return e -> {
            // Unwrap the completion wrapper and, if present, the DeployLicenseAsyncException around the real cause
            Throwable actualException = e.getCause();
            actualException = actualException instanceof DeployLicenseAsyncException ? actualException.getCause() : actualException;
            log.error(actualException.getMessage(), actualException);
            // The row carries the unwrapped cause's message, not the wrapper's.
            return AttachLicenseResult.createError(nbLicenses, jpd.getJpdId().getValue(), actualException.getMessage(), now(clock));
        };
    }

    /**
     * An unknown JPD gives a not-found row. An InvalidJpdIdException or McSaasException gives an
     * ERROR row built from the raw request id and count. Any other exception escapes and fails
     * this request's future.
     */
    private CompletableFuture<AttachLicenseResult> deployLicensesFromRequest(final String bucketIdentifier, final DeployLicenseRequest request) {
        try {
            final Optional<Jpd> jpd = bucketRepository.findJpd(of(request.getJpdId()));
            if (jpd.isPresent()) {
                // The SaaS check runs before any deployment; if it throws McSaasException, that is
                // caught below.
                jpdSaasHelper.checkSaas(jpd.get().getJpdId());
                return deployLicenses(bucketIdentifier, request.getLicenseCount(), jpd.get());
            }
            return CompletableFuture.completedFuture(AttachLicenseResult.createJpdNotFoundError(request.getJpdId(), MessageFormat.format("JPD with id {0} was not found.", request.getJpdId()), now(clock)));
        } catch (InvalidJpdIdException | McSaasException e) {
            log.error(e.getMessage(), e);
            return CompletableFuture.completedFuture(AttachLicenseResult.createError(request.getLicenseCount(), request.getJpdId(), e.getMessage(), now(clock)));
        }
    }
}
