/*
 * Imports license buckets from a downloaded URL or an uploaded stream, decrypting and parsing them
 * through BucketDownloadService. An import either refreshes the existing bucket with the same
 * identifier or validates and stores a new bucket together with its managed licenses. Bucket
 * status combines usage counts from ManagedLicenseService with the instance names, JPDs and split
 * children read from BucketReportRepository. Split buckets are carved out of a parent by acquiring
 * parent licenses under the child's name, and deleting a split bucket releases those licenses back
 * to the parent. Changes that affect distribution are announced to the cluster as BucketChanged
 * events.
 */
package org.jalrenor.mc.bucket.service;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.events.BucketChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jdbc.repository.BucketReportRepository;
import org.jalrenor.mc.jdbc.repository.LicenseBucketRepository;
import org.jalrenor.mc.persistence.entity.EntityNotFoundException;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.ManagedLicense;
import org.jalrenor.mc.persistence.entity.PipelineInfo;
import org.jalrenor.mc.persistence.entity.ProjectsInfo;
import org.jalrenor.mc.persistence.entity.SplitBucket;
import org.jalrenor.mc.service.AlreadyExistsException;
import org.jalrenor.mc.service.aspect.McTransactional;
import org.jalrenor.mc.service.exception.InvalidLicenseBucketException;
import org.jalrenor.mc.service.exception.ServiceException;
import org.jalrenor.mc.service.exception.UnauthorizedServiceException;
import org.jalrenor.mc.service.exception.ValidationException;
import org.jalrenor.mc.service.model.BucketMetadata;
import org.jalrenor.mc.service.model.BucketMetadata.ManagedLicenseMetadata;
import org.jalrenor.mc.service.model.BucketStatus;
import org.jalrenor.mc.service.model.Jpd;
import org.jalrenor.primitives.JpdId;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class LicenseBucketService
{
    /**
     * These messages are MessageFormat patterns, in which doubled single quotes print one literal
     * quote around the argument; for example, NAME_ALREADY_EXISTS formatted with gold gives Name
     * 'gold' already exists.
     */
    public static final String NAME_ALREADY_EXISTS = "Name ''{0}'' already exists.";
    public static final String LICENSE_ALREADY_EXISTS = "The license bucket ''{0}'' contains licenses belonging to another bucket.";
    public static final String FAILED_TO_CREATE_THE_LICENSE_BUCKET = "Failed to create the license bucket.";
    public static final String FAILED_TO_DECRYPT_THE_LICENSE_BUCKET = "Your bucket file could not be used. Please verify that the file is correct and that the key is valid.";
    public static final String CANT_SPLIT_A_JFMC_BUCKET = "Unable to split a bucket created by another Mission Control.";
    private static final String IDENTIFIER_ALREADY_EXISTS = "The license bucket identifier ''{0}'' already exists.";
    private static final String FAILED_TO_UPLOAD_THE_LICENSE_BUCKET = "Your bucket upload failed. Please verify that the bucket file is correct.";
    public static final String ACQUIRE_LICENSE_JPD_NAME_VALIDATION_MESSAGE = "Invalid name: ''{0}''. The name must not match the pattern ^JPD-[0-9]+$";
    public static final String NAME_ALREADY_USED_ACQUIRING_LICENSE = "Name ''{0}'' already used for acquiring licenses";

    private final BucketDownloadService bucketDownloadService;
    private final LicenseBucketRepository licenseBucketRepository;
    private final ManagedLicenseService managedLicenseService;
    private final ClusterProperties serverClusterProperties;
    /**
     * Supplies the current time stamped as the issued date of every split bucket.
     */
    private final Clock clock;
    private final BucketReportRepository bucketReportRepository;
    private final ClusterEventBus clusterEventBus;

    /**
     * Create bucket from a downloaded bucket file. Service failures are reported as {@link ValidationException}.
     *
     * @param url        url to download bucket from.
     * @param bucketKey  bucket encryption key.
     * @param bucketName custom name for the bucket.
     * @return {@link LicenseBucket} object.
     */
    public LicenseBucket create(String url, String bucketKey, String bucketName)
    {
        // A ValidationException passes through with its own message, while any other
        // ServiceException from the download or the creation is logged and replaced by a
        // ValidationException carrying the generic creation message.
        try {
            return create(bucketDownloadService.downloadBucket(url), bucketKey, bucketName);
        } catch (ValidationException e) {
            log.warn(FAILED_TO_CREATE_THE_LICENSE_BUCKET, e);
            throw e;
        } catch (ServiceException e) {
            log.warn(FAILED_TO_CREATE_THE_LICENSE_BUCKET, e);
            throw new ValidationException(FAILED_TO_CREATE_THE_LICENSE_BUCKET);
        }
    }

    /**
     * Create bucket from an uploaded bucket file stream. Read and service failures are reported as {@link ValidationException}.
     *
     * @param bucketContent  uploaded stream.
     * @param bucketKey      bucket encryption key.
     * @param bucketName     custom name for the bucket.
     * @return {@link LicenseBucket} object.
     */
    public LicenseBucket create(InputStream bucketContent, String bucketKey, String bucketName)
    {
        // Read failures get the upload message and unauthorized failures get the decrypt message.
        // Any remaining ServiceException gets the generic creation message, so callers only ever
        // receive ValidationException for these cases.
        try {
            return create(getBytes(bucketContent), bucketKey, bucketName);
        } catch (IOException e) {
            log.warn(FAILED_TO_UPLOAD_THE_LICENSE_BUCKET, e);
            throw new ValidationException(FAILED_TO_UPLOAD_THE_LICENSE_BUCKET);
        } catch (UnauthorizedServiceException e) {
            log.warn(FAILED_TO_DECRYPT_THE_LICENSE_BUCKET, e);
            throw new ValidationException(FAILED_TO_DECRYPT_THE_LICENSE_BUCKET);
        } catch (ServiceException e) {
            log.warn(FAILED_TO_CREATE_THE_LICENSE_BUCKET, e);
            throw new ValidationException(FAILED_TO_CREATE_THE_LICENSE_BUCKET);
        }
    }

    /**
     * Decrypts and parses the file first, because the parsed identifier decides between refreshing
     * an existing bucket and creating a new one.
     */
    private LicenseBucket create(byte[] bucketContent, String bucketKey, String bucketName)
    {
        log.info("Creating bucket {}", bucketName);
        String decryptedBucket = bucketDownloadService.decryptBucket(bucketContent, bucketKey);
        BucketMetadata bucketMetadata = bucketDownloadService.getBucketContent(decryptedBucket);

        // If the bucket already exists, we don't create a new one, but we update its pipeline execution nodes and projects from the provided bucket
        LicenseBucket existingBucket = licenseBucketRepository.findByIdentifier(bucketMetadata.getIdentifier());
        // When the identifier is already stored, the stored entity is returned as is; the supplied
        // bucketName is neither validated nor applied on this path.
        if (existingBucket != null) {
            updateBucketPipelinesAndProjects(bucketMetadata, existingBucket);
            return existingBucket;
        }

        // Both validations run before anything is saved, so a rejected name or duplicate license
        // leaves no bucket row behind.
        validateBucketName(bucketName);
        validateLicenses(bucketMetadata);
        LicenseBucket licenseBucket = licenseBucketRepository.save(new LicenseBucket(bucketMetadata, bucketName));

        // This must follow the save, because the licenses are keyed by the id that the save
        // assigned to the new bucket.
        managedLicenseService.createManagedLicenses(licenseBucket.getId(), bucketMetadata);

        log.info("Created bucket {} with {} licenses.", bucketName, bucketMetadata.getLicenses().size());

        // Submitted only after the bucket and its licenses are stored, so listeners reacting to
        // the event can read both.
        clusterEventBus.submit(new BucketChanged(licenseBucket.getId()));

        return licenseBucket;
    }

    /**
     * This method updates the pipelines and projects of an existing bucket with quantities from a new provided bucket.
     * @param bucketMetadata The metadata of the provided bucket.
     * @param existingBucket The existing bucket found by the bucket identifier.
     */
    private void updateBucketPipelinesAndProjects(BucketMetadata bucketMetadata, LicenseBucket existingBucket)
    {
        // The comparison is between sets, so order and repeated hashes are ignored. For example,
        // stored {a, b} against imported {a, b, b} passes, while imported {a, c} throws
        // InvalidLicenseBucketException before anything is updated.
        Set<String> newHashes = bucketMetadata.getLicenses().stream().map(ManagedLicenseMetadata::getHash).collect(Collectors.toSet());
        if (!managedLicenseService.allLicensesAreTheSame(newHashes, existingBucket.getId())) {
            throw new InvalidLicenseBucketException(bucketMetadata.getIdentifier());
        }

        boolean needToSave = false;
        boolean needRedistribute = false;
        // A section that is missing (null) from the imported file leaves the stored value
        // untouched.
        if (bucketMetadata.getPipelines() != null) {
            existingBucket.setPipelineExecutionNodes(bucketMetadata.getPipelines().getExecutionNodes());
            log.info("Updated bucket {} with {} pipeline execution nodes.", existingBucket.getIdentifier(), bucketMetadata.getPipelines().getExecutionNodes());
            needToSave = true;
        }
        if (bucketMetadata.getProjects() != null) {
            existingBucket.setProjectsQuantity(bucketMetadata.getProjects().getQuantity());
            log.info("Updated bucket {} with {} projects.", existingBucket.getIdentifier(), bucketMetadata.getProjects().getQuantity());
            needToSave = true;
            // Only a project change leads to a BucketChanged event; a pipeline-only change is
            // saved without one.
            needRedistribute = true;
        }
        // Saved once, even when both sections changed.
        if (needToSave) {
            licenseBucketRepository.save(existingBucket);
        }

        if (needRedistribute) {
            clusterEventBus.submit(new BucketChanged(existingBucket.getId()));
        }
    }

    /**
     * Reads the input stream, limited to buckets.maxFileSize megabytes.
     * @throws IOException when input stream cant be read.
     */
    private byte[] getBytes(InputStream inputStream) throws IOException
    {
        // The property is in megabytes; for example, a value of 10 gives 10 * 1024 * 1024 =
        // 10485760 bytes.
        String bucketSizeLimit = serverClusterProperties.getHiddenPropertiesLayer().getValue("buckets.maxFileSize");
        long limit = Long.parseLong(bucketSizeLimit) * 1024 * 1024;
        // ByteStreams.limit stops reading at the limit rather than failing, so a larger file
        // reaches decryption cut short.
        return IOUtils.toByteArray(ByteStreams.limit(inputStream, limit));
    }

    /**
     * The checks run in order: format, then JpdId shape, then uniqueness. bucketName must be
     * non-null, because matches is called on it directly.
     */
    private void validateBucketName(String bucketName)
    {
        // Requires one or more letters, digits, underscores, hyphens or dots; my-bucket.1 passes,
        // while my bucket or an empty name fails.
        if (!bucketName.matches("^[\\w\\-\\.]+$")) {
            throw new ValidationException("must contain only word characters and no whitespace");
        }
        // Rejecting names that parse as a JpdId keeps split bucket names, which are recorded as
        // instance names, from being read as JPD ids in getStatus.
        JpdId.parse(bucketName).ifPresent(jpdId -> {
            throw new ValidationException(MessageFormat.format(ACQUIRE_LICENSE_JPD_NAME_VALIDATION_MESSAGE, bucketName));
        });
        LicenseBucket bucket = licenseBucketRepository.findByName(bucketName);
        if (bucket != null) {
            throw new AlreadyExistsException(MessageFormat.format(NAME_ALREADY_EXISTS, bucketName));
        }
    }

    /**
     * Fails if any hash of the imported file is already stored for any bucket.
     */
    private void validateLicenses(BucketMetadata bucketMetadata)
    {
        List<String> licenseHashes = bucketMetadata.getLicenses().stream()
                .map(ManagedLicenseMetadata::getHash)
                .toList();
        if (managedLicenseService.containsDuplicateLicense(licenseHashes)) {
            throw new AlreadyExistsException(MessageFormat.format(LICENSE_ALREADY_EXISTS, bucketMetadata.getIdentifier()));
        }
    }

    /**
     * Used for generated split identifiers, which must not collide with an existing bucket.
     */
    private void validateIdentifier(String identifier)
    {
        LicenseBucket existingBucket = licenseBucketRepository.findByIdentifier(identifier);
        if (existingBucket != null) {
            throw new AlreadyExistsException(MessageFormat.format(IDENTIFIER_ALREADY_EXISTS, identifier));
        }
    }

    public BucketStatus getStatus(String bucketIdentifier)
    {
        LicenseBucket licenseBucket = getByIdentifier(bucketIdentifier);
        return getStatus(licenseBucket);
    }

    /**
     * available is quantity minus used; for example, quantity 10 with 3 used gives 7. A split
     * child counts its whole quantity as used, so its available value is 0.
     */
    public BucketStatus getStatus(LicenseBucket licenseBucket)
    {
        long countOfUsage = managedLicenseService.getUsedCount(licenseBucket);
        String bucketId = licenseBucket.getId();

        List<String> instanceNames = bucketReportRepository.findManagedLicenseInstanceNames(bucketId);
        // Names that do not parse as a JpdId are dropped only from this lookup; split bucket names
        // and unknown names stay in instanceNames for the next two steps.
        List<JpdId> jpdIds = instanceNames.stream().map(JpdId::parse).filter(Optional::isPresent).map(Optional::get).toList();

        List<Jpd> jpds = bucketReportRepository.findJpdsByIds(jpdIds);

        List<BucketStatus.SplitBucketStatus> childrenForBucket = bucketReportRepository.findChildrenForBucket(bucketId);

        List<BucketStatus.UnknownUses> unknownUsages = getUnknownUsages(jpds, instanceNames, childrenForBucket);

        List<BucketStatus.JpdStatus> jpdStatus = getJpdStatus(instanceNames, jpds);

        return BucketStatus.builder()
                .identifier(licenseBucket.getIdentifier())
                .size(licenseBucket.getQuantity())
                .used(countOfUsage)
                .available(licenseBucket.getQuantity() - countOfUsage)
                .maxUsed(licenseBucket.getMaxOfUsage())
                .name(licenseBucket.getName())
                .type(licenseBucket.getLicenseType())
                .issuedDate(licenseBucket.getIssuedDate())
                .validDate(licenseBucket.getValidDate())
                .pipelines(new BucketStatus.PipelineInfo(licenseBucket.getPipelines().getExecutionNodes()))
                .projects(new BucketStatus.ProjectsInfo(licenseBucket.getProjects().getQuantity()))
                .jpds(jpdStatus)
                .splitBuckets(childrenForBucket)
                .unknownUses(unknownUsages)
                .build();
    }

    /**
     * Each repeated instance name counts as one license. For example, with names [a, a, b] and a
     * JPD whose id equals a, that JPD gets licenseCount 2. Every JPD scans the whole name list.
     */
    List<BucketStatus.JpdStatus> getJpdStatus(List<String> instanceNames, List<Jpd> jpds)
    {
        return jpds.stream().map(jpd ->
            BucketStatus.JpdStatus.builder().name(jpd.getName()).licenseCount(
                            instanceNames.stream().filter(instance -> jpd.getJpdId().equals(instance)).count())
                    .build()).toList();
    }

    /**
     * Counts the licenses held by names that match neither a JPD id nor a split child name. For
     * example, names [x, x, s1, y] with split child s1 and no JPDs give x:2 and y:1. groupingBy
     * gives no guarantee of ordering, so the result order may differ from the input order.
     */
    List<BucketStatus.UnknownUses> getUnknownUsages(List<Jpd> jpdUsages, List<String> instanceNames, List<BucketStatus.SplitBucketStatus> splitBucketUsages)
    {
        // All valid instance names, either JPD IDs or split bucket names
        List<String> validUsages = Stream.concat(jpdUsages.stream().map(Jpd::getJpdId), splitBucketUsages.stream().map(BucketStatus.SplitBucketStatus::getName)).distinct().toList();

        // Get unique entries for unknown names, with their license count
        return instanceNames.stream()
                .filter(instanceName -> !validUsages.contains(instanceName))
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet()
                .stream()
                .map(entry -> BucketStatus.UnknownUses.builder().name(entry.getKey()).licenseCount(entry.getValue()).build())
                .toList();
    }

    public Collection<LicenseBucket> getAllBuckets()
    {
        return licenseBucketRepository.findAll();
    }

    /**
     * Only split children release licenses before deletion; deleting a top-level bucket here
     * touches no managed licenses.
     */
    public void delete(LicenseBucket licenseBucket)
    {
        log.info("Deleting bucket {}", licenseBucket.getIdentifier());

        // If it is a split bucket, we must release its licenses from the parent bucket
        if (licenseBucket.isChildBucket()) {
            String parentId = licenseBucket.getSplitBucket().getParentId();
            LicenseBucket parentBucket = licenseBucketRepository.findOne(parentId);

            // If the parent no longer exists, the child is still deleted, and only a warning
            // records the licenses that could not be released.
            if (parentBucket != null) {
                log.info("Releasing licenses from bucket {} before deleting split bucket {}.", parentBucket.getIdentifier(), licenseBucket.getIdentifier());
                managedLicenseService.release(parentBucket, licenseBucket.getName());
            }
            else {
                log.warn("Cannot release licenses because bucket with id {} was not found.", parentId);
            }
        }

        licenseBucketRepository.delete(licenseBucket.getId());
        log.info("Bucket {} was deleted.", licenseBucket.getIdentifier());
    }

    public LicenseBucket getByIdentifier(String bucketIdentifier)
    {
        // A null from the repository becomes EntityNotFoundException, so callers never receive
        // null.
        return Optional.ofNullable(licenseBucketRepository.findByIdentifier(bucketIdentifier)).orElseThrow(() -> new EntityNotFoundException(LicenseBucket.class, bucketIdentifier));
    }

    /**
     * maxOfUsage works as a high-water mark that is only raised. For example, with a maximum of 5,
     * a usage of 7 sets it to 7 and saves, while a usage of 4 changes nothing and skips the save.
     */
    void updateStatus(LicenseBucket licenseBucket)
    {
        long countOfUsage = managedLicenseService.getUsedCount(licenseBucket);
        if (countOfUsage > licenseBucket.getMaxOfUsage()) {
            licenseBucket.setMaxOfUsage(countOfUsage);
            licenseBucketRepository.save(licenseBucket);
        }
    }

    /**
     * Interpret bucketNameOrIdentifier as a bucket name or, failing that, an identifier and look up the corresponding bucket.
     *
     * @param bucketNameOrIdentifier bucket name or identifier to lookup the bucket
     * @return found LicenseBucket
     */
    public LicenseBucket getLicenseBucket(String bucketNameOrIdentifier)
    {
        // A bucket whose name equals the argument wins over one whose identifier equals it.
        LicenseBucket byName = licenseBucketRepository.findByName(bucketNameOrIdentifier);
        if (byName != null) {
            return byName;
        }
        return getByIdentifier(bucketNameOrIdentifier);
    }

    public int calculateTotalPipelineExecutionsAvailable()
    {
        return licenseBucketRepository.calculatePipelineExecutionNodeCount();
    }

    /**
     * Steps run in a fixed order: reject parents created by Jfmc, validate the name, reject names
     * that already hold licenses, reserve an identifier, save the child, acquire parent licenses,
     * then raise the parent's high-water mark.
     */
    @McTransactional
    public LicenseBucket createSplitBucket(LicenseBucket parentBucket, String name, int numberOfLicenses)
    {
        log.info("Creating split bucket {} from parent bucket {}.", name, parentBucket.getName());

        if (parentBucket.isCreatedByJfmc()) {
            throw new ValidationException(CANT_SPLIT_A_JFMC_BUCKET);
        }
        validateBucketName(name);

        // A name that already holds licenses as an instance would have its counts mixed with the
        // new child's acquisitions, so it is refused.
        Collection<ManagedLicense> usedLicensesForName = managedLicenseService.getUsedLicensesForInstanceName(name);
        if (!usedLicensesForName.isEmpty()) {
            throw new AlreadyExistsException(MessageFormat.format(NAME_ALREADY_USED_ACQUIRING_LICENSE, name));
        }

        String splitBucketIdentifier = generateSplitBucketIdentifier(parentBucket);
        validateIdentifier(splitBucketIdentifier);

        // The child copies the parent and clears its id so that the save inserts a new row. Its
        // usage, projects and pipelines start at zero.
        LicenseBucket childBucket = parentBucket.toBuilder()
                .id(null)
                .name(name)
                .identifier(splitBucketIdentifier)
                .quantity(numberOfLicenses)
                .issuedDate(ZonedDateTime.now(clock).format(DateTimeFormatter.ISO_ZONED_DATE_TIME))
                .maxOfUsage(0L)
                .projects(new ProjectsInfo(0))
                .pipelines(new PipelineInfo(0))
                .splitBucket(SplitBucket.builder()
                        .parentId(parentBucket.getId())
                        .parentIdentifier(parentBucket.getIdentifier())
                        .build())
                .build();

        licenseBucketRepository.save(childBucket);
        // Throws LicenseAcquireException if the parent has fewer free licenses than requested.
        // Licenses acquired here under the child's name are the ones delete later releases.
        managedLicenseService.getAndMarkAcquired(parentBucket, name, numberOfLicenses);
        updateStatus(parentBucket);
        log.info("Split bucket {} created with {} licenses with the identifier {}.", childBucket.getName(), numberOfLicenses, childBucket.getIdentifier());
        return childBucket;
    }

    /**
     * Persists the incremented counter on the parent before returning. For example, parent P with
     * index 2 is saved with index 3, and the method returns P-3, so later splits never reuse a
     * suffix even after a child is deleted.
     */
    private String generateSplitBucketIdentifier(LicenseBucket parentBucket)
    {
        int identifierIndex = parentBucket.getIdentifierIndex() + 1;
        parentBucket.setIdentifierIndex(identifierIndex);

        licenseBucketRepository.save(parentBucket);
        return parentBucket.getIdentifier() + "-" + identifierIndex;
    }
}
