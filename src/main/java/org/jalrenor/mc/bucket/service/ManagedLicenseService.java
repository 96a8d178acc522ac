/*
 * Keeps per-license rows for buckets: it stores imported licenses as AVAILABLE, acquires them for
 * a JPD id or split bucket name, and marks them available again on release or detach.
 * getAndMarkAcquired holds a lock from selecting free rows through acquiring them, and checks the
 * acquired count to catch rows taken in between. It also answers LicenseBucketService's hash
 * checks and usage counts, in which split children count as fully used.
 */
package org.jalrenor.mc.bucket.service;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jalrenor.mc.bucket.model.Jpd;
import org.jalrenor.mc.bucket.repository.BucketRepository;
import org.jalrenor.mc.jdbc.repository.ManagedLicenseRepository;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.ManagedLicense;
import org.jalrenor.mc.persistence.entity.ManagedLicenseState;
import org.jalrenor.mc.service.exception.LicenseAcquireException;
import org.jalrenor.mc.service.exception.LicenseReleasingException;
import org.jalrenor.mc.service.model.BucketMetadata;
import org.jalrenor.mc.service.model.BucketMetadata.ManagedLicenseMetadata;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class ManagedLicenseService
{
    /**
     * These are String.format patterns. The not-enough message takes the available count, then the
     * bucket identifier, then the requested count.
     */
    public static final String BUCKET_EMPTY_ERROR = "The bucket (%s) is empty, there are no more licenses available. Please contact JFrog Sales for new bucket";
    private static final String BUCKET_NOT_ENOUGH_LICENSES_ERROR = "There are only %s licences available in bucket (%s), failed to deploy %s licenses. Please contact JFrog Sales for new bucket";
    private static final String UNABLE_TO_ACQUIRE_LICENSES_ERROR = "Unable to acquire %s licences from bucket (%s). Please try again later.";
    private static final String NO_LICENSES_TO_RELEASE_ERROR = "No licenses to release for bucket: %s, instance name: %s";

    private final ManagedLicenseRepository managedLicenseRepository;
    private final BucketRepository bucketRepository;

    // Serializes selecting and acquiring available licenses within this service instance.
    private final ReentrantLock lock = new ReentrantLock();

    public void createManagedLicenses(String bucketId, BucketMetadata bucketMetadata)
    {
        managedLicenseRepository.save(toManagedLicenses(bucketId, bucketMetadata));
    }

    /**
     * A child has no license rows of its own, because its licenses are recorded as acquired in the
     * parent, so it reports its whole quantity as used.
     */
    public long getUsedCount(LicenseBucket bucket)
    {
        if (bucket.isChildBucket()) {
            return bucket.getQuantity();
        }
        return managedLicenseRepository.countUsedByBucketId(bucket.getId());
    }

    /**
     * Fails fast when nothing is free, or when fewer are free than requested; for example, 3 free
     * against a request for 5 gives There are only 3 licences available.
     */
    public Collection<ManagedLicense> getAndMarkAcquired(LicenseBucket licenseBucket, String jpdIdOrSplitBucketName, int numberOfLicenses)
    {
        lock.lock();
        try {
            Collection<ManagedLicense> free = managedLicenseRepository.findAllAvailableLicenses(licenseBucket.getId());
            if (CollectionUtils.isEmpty(free)) {
                throw new LicenseAcquireException(String.format(BUCKET_EMPTY_ERROR, licenseBucket.getIdentifier()));
            }
            if (free.size() < numberOfLicenses) {
                throw new LicenseAcquireException(
                        String.format(BUCKET_NOT_ENOUGH_LICENSES_ERROR, free.size(), licenseBucket.getIdentifier(), numberOfLicenses));
            }

            // Math.max turns a negative request into limit(0), because Stream.limit throws on a
            // negative size.
            Set<String> ids = free.stream().limit(Math.max(numberOfLicenses, 0)).map(ManagedLicense::getId).collect(Collectors.toSet());

            int acquiredCount = managedLicenseRepository.acquireLicenses(jpdIdOrSplitBucketName, ids);
            log.debug("Acquired {}/{} licenses for {}.", acquiredCount, numberOfLicenses, jpdIdOrSplitBucketName);
            // If another acquisition took some of the selected rows, for example 4 acquired out of
            // 5, every selected id is released under this name and the call fails.
            if (acquiredCount < numberOfLicenses) {
                log.debug("Releasing licenses {} for {}", ids, jpdIdOrSplitBucketName);
                // Roll back the partial acquisition
                managedLicenseRepository.releaseLicenses(jpdIdOrSplitBucketName, ids);
                throw new LicenseAcquireException(String.format(UNABLE_TO_ACQUIRE_LICENSES_ERROR, numberOfLicenses, licenseBucket.getIdentifier()));
            }

            log.info("Acquired {} licenses from bucket '{}', to be used by '{}'", numberOfLicenses, licenseBucket.getIdentifier(), jpdIdOrSplitBucketName);

            return managedLicenseRepository.findByIds(ids);
        } finally {
            // Unlocking in finally keeps any exception from leaving the lock held.
            lock.unlock();
        }
    }

    /**
     * Refuses only when the JPD is known and live; an unknown name is allowed. Unlike release,
     * finding nothing to free is an error here.
     */
    public void detach(LicenseBucket licenseBucket, String name)
    {
        Optional<Jpd> optionalJpd = bucketRepository.findJpd(name);
        if (optionalJpd.isPresent() && optionalJpd.get().isLive()) {
            throw new LicenseReleasingException("The Jpd must be offline before you can detach its license");
        }
        log.info("Detaching licenses: bucket `{}`, instance {}", licenseBucket.getIdentifier(), name);
        Collection<ManagedLicense> allUsed = managedLicenseRepository.findAllUsedByBucketId(licenseBucket.getId(), name);
        if (CollectionUtils.isEmpty(allUsed)) {
            throw new LicenseReleasingException(String.format(NO_LICENSES_TO_RELEASE_ERROR, licenseBucket.getIdentifier(), name));
        }
        release(allUsed);
    }

    /**
     * Finding no licenses raises nothing here; an empty collection is passed on.
     */
    private void doRelease(LicenseBucket licenseBucket, String name)
    {
        log.info("Releasing licenses: bucket `{}`, instance {}", licenseBucket.getIdentifier(), name);
        Collection<ManagedLicense> allUsed = managedLicenseRepository.findAllUsedByBucketId(licenseBucket.getId(), name);
        release(allUsed);
    }

    void release(LicenseBucket licenseBucket, String name)
    {
        doRelease(licenseBucket, name);
    }

    /**
     * Every license is marked available in memory first, and then all of them are saved in one
     * repository call.
     */
    void release(Collection<ManagedLicense> licensesToRelease)
    {
        licensesToRelease.forEach(ManagedLicense::markAvailable);
        managedLicenseRepository.save(licensesToRelease);
    }

    public Collection<ManagedLicense> getUsedLicensesForInstanceName(String instanceName)
    {
        return managedLicenseRepository.findAllUsedByInstanceName(instanceName);
    }

    /**
     * True when any of the given hashes is already stored, which blocks an import.
     */
    boolean containsDuplicateLicense(Collection<String> licenseHashes)
    {
        return managedLicenseRepository.exists(licenseHashes);
    }

    /**
     * Every imported license starts in the AVAILABLE state under the given bucket id.
     */
    private Collection<ManagedLicense> toManagedLicenses(String bucketId, BucketMetadata bucketMetadata)
    {
        Collection<ManagedLicenseMetadata> licenses = bucketMetadata.getLicenses();
        return licenses.stream()
                .map(license -> new ManagedLicense(bucketId, license.getHash(), license.getKey(), ManagedLicenseState.AVAILABLE))
                .collect(Collectors.toList());
    }

    /**
     * Set equality, so the order of hashes does not matter.
     */
    boolean allLicensesAreTheSame(Set<String> newHashes, String bucketId)
    {
        Set<String> existingHashes = managedLicenseRepository.findAllHashes(bucketId);
        return existingHashes.equals(newHashes);
    }
}
