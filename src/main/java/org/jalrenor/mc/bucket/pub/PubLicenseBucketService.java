/*
 * Request rules applied before license work is delegated to the bucket services, with failures
 * turned into JAX-RS errors. Deploy resolves the JPD by id, runs the SaaS check, requires the JPD
 * to be live, and only then looks up the bucket and deploys. Acquire and release both refuse names
 * used by a split bucket; acquire also refuses names that parse as a JPD id. Name checks run
 * before the bucket lookup, so name errors surface even for an unknown bucket.
 */
package org.jalrenor.mc.bucket.pub;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;

import java.text.MessageFormat;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.bucket.DeployLicenseException;
import org.jalrenor.mc.bucket.model.Jpd;
import org.jalrenor.mc.bucket.repository.BucketRepository;
import org.jalrenor.mc.bucket.service.AcquireLicenseBucketService;
import org.jalrenor.mc.bucket.service.LicenseBucketService;
import org.jalrenor.mc.bucket.service.ManagedLicenseService;
import org.jalrenor.mc.jdbc.repository.LicenseBucketRepository;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.saas.JpdSaasHelper;
import org.jalrenor.mc.service.AlreadyExistsException;
import org.jalrenor.mc.service.exception.ValidationException;
import org.jalrenor.primitives.InvalidJpdIdException;
import org.jalrenor.primitives.JpdId;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
class PubLicenseBucketService {

    private final AcquireLicenseBucketService acquireLicenseBucketService;
    private final BucketRepository bucketRepository;
    private final LicenseBucketService licenseBucketService;
    private final ManagedLicenseService managedLicenseService;
    private final JpdSaasHelper jpdSaasHelper;
    private final LicenseBucketRepository licenseBucketRepository;

    DeployLicenseResponse deploy(String bucketNameOrIdentifier, DeployLicenseRequest deployLicenseRequest) {
        try {
            // JpdId.of can throw InvalidJpdIdException for a malformed id, which the catch below
            // turns into 400. A well-formed id with no JPD also ends as 400, not 404.
            Jpd jpd = bucketRepository.findJpd(JpdId.of(deployLicenseRequest.getJpdId()))
                .orElseThrow(() -> new BadRequestException(MessageFormat.format("JPD with id {0} was not found.",
                    deployLicenseRequest.getJpdId())));

            // This runs before the liveness check, so it also applies to JPDs that are not live.
            jpdSaasHelper.checkSaas(jpd.getJpdId());

            if (jpd.isLive()) {
                return deployLicenses(bucketNameOrIdentifier, deployLicenseRequest.getLicenseCount(), jpd);
            }
            // Reached only when the JPD exists but is not live.
            throw new BadRequestException(MessageFormat.format("JPD {0} is unavailable.", jpd.getJpdId()));
        } catch (InvalidJpdIdException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    void release(String bucketNameOrIdentifier, String name) {

        // Checked before the bucket lookup, so a split-bucket name is refused with
        // ValidationException even if the bucket does not exist. Acquire refuses the same case
        // with AlreadyExistsException instead.
        if (nameIsUsedBySplitBucket(name)) {
            throw new ValidationException(
                MessageFormat.format("{0} belongs to a split bucket and cannot be released", name)
            );
        }

        LicenseBucket licenseBucket = licenseBucketService.getLicenseBucket(bucketNameOrIdentifier);
        managedLicenseService.detach(licenseBucket, name);
    }

    /**
     * Called only after the JPD has been found and confirmed live.
     */
    private DeployLicenseResponse deployLicenses(String bucketNameOrIdentifier, int licenseCount, Jpd jpd) {
        try {
            LicenseBucket licenseBucket = licenseBucketService.getLicenseBucket(bucketNameOrIdentifier);
            acquireLicenseBucketService.deployLicenses(licenseBucket, jpd, licenseCount);
            // Logs the requested count, which is also the count reported in the response; no count
            // is read back from deployLicenses.
            log.info("{} licenses added to JPD {}", licenseCount, jpd.getJpdId());
            return DeployLicenseResponse.success(licenseCount, bucketNameOrIdentifier, jpd.getJpdId());
        } catch (DeployLicenseException e) {
            // A deployment failure becomes 500 and keeps the original message.
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    LicenseKeysResponse acquire(String bucketNameOrIdentifier, boolean removeNewLine,
        AcquireLicenseRequest acquireLicenseRequest) {
        // Validation runs before the bucket lookup, so a bad name fails even for an unknown
        // bucket.
        validate(acquireLicenseRequest.getName());

        LicenseBucket licenseBucket = licenseBucketService.getLicenseBucket(bucketNameOrIdentifier);
        return new LicenseKeysResponse(
            acquireLicenseBucketService.acquireLicenses(licenseBucket, acquireLicenseRequest.getName(),
                acquireLicenseRequest.getLicenseCount(), removeNewLine));
    }

    /**
     * Two rules, in order. A name that JpdId.parse accepts (the message describes these as
     * ^JPD-[0-9]+$) gets 400. A name already used by a split bucket gets AlreadyExistsException.
     */
    private void validate(String name) {
        JpdId.parse(name).ifPresent((jpdId) -> {
            throw new BadRequestException(MessageFormat.format(
                "Invalid name: ''{0}''. The name must not match the pattern ^JPD-[0-9]+$", name));
        });

        if (nameIsUsedBySplitBucket(name)) {
            throw new AlreadyExistsException(MessageFormat.format("Name ''{0}'' already exists.", name));
        }
    }

    /**
     * Shared by acquire and release, so both treat the same names as reserved by split buckets.
     */
    private boolean nameIsUsedBySplitBucket(String name) {
        return licenseBucketRepository.isSplitBucket(name);
    }
}
