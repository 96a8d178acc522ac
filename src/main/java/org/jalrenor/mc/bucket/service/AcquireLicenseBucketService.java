/*
 * Takes licenses out of a license bucket and either deploys them to a Jpd instance through its
 * REST client, synchronously or asynchronously, or hands their keys back to the caller. Licenses
 * are always obtained first through managedLicenseService.getAndMarkAcquired. After a successful
 * deploy, the bucket status is updated and the service polls until the instance's stored license
 * hashes cover the deployed ones. On a deploy failure, handleException passes the licenses to
 * managedLicenseService.release and raises DeployLicenseException, which is wrapped unchecked on
 * the asynchronous path.
 */
package org.jalrenor.mc.bucket.service;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.bucket.DeployLicenseAsyncException;
import org.jalrenor.mc.bucket.DeployLicenseException;
import org.jalrenor.mc.bucket.model.Jpd;
import org.jalrenor.mc.bucket.repository.JpdLicenseHashesRepository;
import org.jalrenor.mc.clients.JpdClient;
import org.jalrenor.mc.clients.JpdClientProvider;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.common.Pause;
import org.jalrenor.mc.events.LocalPollingTrigger;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.ManagedLicense;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class AcquireLicenseBucketService {

    private final LicenseBucketService licenseBucketService;
    private final ManagedLicenseService managedLicenseService;
    private final JpdClientProvider jpdClientProvider;
    private final ClusterEventBus clusterEventBus;
    private final JpdLicenseHashesRepository jpdLicenseHashesRepository;

    /**
     * Regex character class matching a single carriage return or line feed, so each one is removed
     * separately.
     */
    private static final String NEW_LINE = "[\r\n]";
    private static final String EMPTY_STRING = "";

    /**
     * The order matters here: if the deploy throws, handleException has already released the
     * licenses, and the status update and the wait are skipped.
     */
    public void deployLicenses(LicenseBucket licenseBucket, Jpd jpd, int licenseCount) throws DeployLicenseException {
        Collection<ManagedLicense> licenses = getLicensesFromBucket(licenseBucket, jpd.getJpdId().getValue(), licenseCount);
        deployAcquiredLicenses(licenseBucket, licenses, jpd);
        licenseBucketService.updateStatus(licenseBucket);
        waitUntilJpdAcceptsLicenses(jpd, licenses);
    }

    /**
     * Licenses are taken before the call returns, and deployment finishes later. Success work runs
     * in DeployCallback, while failure handling runs in the exceptionally stage of the returned
     * future.
     */
    public CompletableFuture<Void> deployLicensesAsync(LicenseBucket licenseBucket, Jpd jpd, int licenseCount) {
        Collection<ManagedLicense> licenses = getLicensesFromBucket(licenseBucket, jpd.getJpdId().getValue(), licenseCount);
        return deployAcquiredLicensesAsync(licenseBucket, licenses, jpd, new DeployCallback(licenseBucket, jpd, licenses));
    }

    /**
     * Inner class, so it can reach the enclosing service's licenseBucketService and
     * waitUntilJpdAcceptsLicenses.
     */
    @RequiredArgsConstructor
    private class DeployCallback implements RestCallback<Void> {

        private final LicenseBucket licenseBucket;
        private final Jpd jpd;
        private final Collection<ManagedLicense> licenses;

        @Override
        public void onSuccess(Void entity) {
            licenseBucketService.updateStatus(licenseBucket);
            waitUntilJpdAcceptsLicenses(jpd, licenses);
        }

        /**
         * Failures are released and rethrown by the exceptionally stage in
         * deployAcquiredLicensesAsync rather than here.
         */
        public void onError(RestException error) {
            //no-op
        }
    }

    /**
     * Returns without error even if the hashes never show up after the third attempt. Callers get
     * no signal that acceptance was not confirmed.
     */
    private void waitUntilJpdAcceptsLicenses(Jpd jpd, Collection<ManagedLicense> licenses) {
        int retry = 0;
        while (retry < 3) { //check up to three times whether the instance reports the deployed licenses
            // Each attempt asks for a license poll of this instance, so the hashes stored in the
            // repository can be refreshed before they are read.
            clusterEventBus.submit(new LocalPollingTrigger("license", jpd.getJpdId()));
            Pause.pause(3); //wait before checking the instance's license hashes
            Collection<String> deployedLicenseHashes = licenses.stream().map(ManagedLicense::getLicenseHash).collect(Collectors.toSet());
            Collection<String> licenseHashes = jpdLicenseHashesRepository.findLicenseHashesByJpdId(jpd.getJpdId());
            // Succeeds once every deployed hash is present. Extra hashes already on the instance
            // do not matter.
            if (licenseHashes.containsAll(deployedLicenseHashes)) {
                break;
            }
            retry++;
        }
    }

    /**
     * Hands out keys without deploying them anywhere. With removeLineBreak set, a key "AB\r\nCD"
     * comes back as "ABCD".
     */
    public List<String> acquireLicenses(LicenseBucket licenseBucket, String nameOrJpdId, int numberOfLicenses, boolean removeLineBreak) {
        Collection<ManagedLicense> licenses = getLicensesFromBucket(licenseBucket, nameOrJpdId, numberOfLicenses);
        licenseBucketService.updateStatus(licenseBucket);
        return licenses.stream().map(ManagedLicense::getLicenseKey)
                .map(license -> removeLineBreaks(license, removeLineBreak)).collect(Collectors.toList());
    }

    private String removeLineBreaks(String license, boolean removeLineBreak) {
        return (removeLineBreak) ? license.replaceAll(NEW_LINE, EMPTY_STRING) : license;
    }

    /**
     * The Integer parameter is auto-unboxed from the int arguments of the public callers.
     */
    private Collection<ManagedLicense> getLicensesFromBucket(LicenseBucket licenseBucket, String nameOrJpdId, Integer numberOfLicenses) {
        return managedLicenseService.getAndMarkAcquired(licenseBucket, nameOrJpdId, numberOfLicenses);
    }

    private void deployAcquiredLicenses(LicenseBucket licenseBucket, Collection<ManagedLicense> licenses, Jpd jpd)
            throws DeployLicenseException {
        try {
            List<String> licenseKeys = licenses.stream().map(ManagedLicense::getLicenseKey).collect(Collectors.toList());
            JpdClient client = jpdClientProvider.get(jpd.getUrl());
            client.license().deploy(licenseKeys);
        } catch (RestException | UnrecoverableClientException e) {
            handleException(licenseBucket, jpd, licenses, e.getMessage(), e);
        }
    }

    private CompletableFuture<Void> deployAcquiredLicensesAsync(LicenseBucket licenseBucket, Collection<ManagedLicense> licenses, Jpd jpd,
                                                                RestCallback<Void> callback) {
        List<String> licenseKeys = licenses.stream().map(ManagedLicense::getLicenseKey).collect(Collectors.toList());
        JpdClient client = jpdClientProvider.get(jpd.getUrl());
        return client.license().deployAsync(licenseKeys, callback)
                .exceptionally(e -> {
                    Throwable actualException = e;
                    // Failures from a later stage usually arrive wrapped in CompletionException,
                    // so the real cause is unwrapped before it is passed on.
                    if (e instanceof CompletionException) {
                        actualException = e.getCause();
                    }
                    // Only Exception causes are released and rethrown. Any other Throwable, such
                    // as an Error, falls through to return null, and the future completes
                    // normally.
                    if (actualException instanceof Exception) {
                        try {
                            handleException(licenseBucket, jpd, licenses, actualException.getMessage(), (Exception) actualException);
                        } catch (DeployLicenseException deployLicenseException) {
                            // The lambda cannot throw a checked exception, so it is wrapped
                            // unchecked.
                            throw new DeployLicenseAsyncException(deployLicenseException);
                        }
                    }
                    // Reached only for non-Exception causes, because handleException always
                    // throws.
                    return null;
                });
    }

    /**
     * Release is best effort: a failing release is logged and swallowed, so the caller still gets
     * the original deploy error.
     */
    private void handleException(LicenseBucket licenseBucket, Jpd jpd, Collection<ManagedLicense> licenses, String message, Exception exception)
            throws DeployLicenseException {
        try {
            log.debug("Releasing acquired licenses while handling exception: bucket `{}`, instance {}", licenseBucket.getIdentifier(),
                    jpd.getJpdId().getValue());
            managedLicenseService.release(licenses);
        } catch (Exception e) {
            log.warn("Release licenses has failed.", e);
        }

        throw new DeployLicenseException(licenseBucket, jpd.getJpdId(), message, exception);
    }
}
