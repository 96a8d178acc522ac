/*
 * Admin-only REST endpoints under ui/v1/buckets for license buckets: listing them with their
 * used-license counts, creating one from an uploaded file or from a URL, deleting, splitting a
 * child bucket off a parent, bulk-attaching licenses, downloading a child bucket as an encrypted
 * stream and reading its status. Each endpoint first runs the admin check against the current
 * Spring Security authentication. Most endpoints then resolve the bucket entity by its identifier
 * through licenseBucketService and hand that entity to the matching service. Returned entities are
 * wrapped in DTOs before they go back to the client.
 */
package org.jalrenor.mc.bucket.ui;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.jalrenor.mc.bucket.service.DownloadSplitBucketService;
import org.jalrenor.mc.bucket.service.LicenseBucketService;
import org.jalrenor.mc.bucket.service.ManagedLicenseService;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.servercommon.api.JsonSchema;
import org.jalrenor.mc.servercommon.api.ResponseStatus;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Path("ui/v1/buckets")
@Component
@Slf4j
@AllArgsConstructor
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LicenseBucketResource {
    private static final String SCHEMAS_PATH = "/com/jalrenor/mc/ui/v1/buckets/";
    private static final String CREATE_LICENSE_BUCKET_DTO_SCHEMA = SCHEMAS_PATH + "CreateLicenseBucketDto.json";
    private static final String SPLIT_LICENSE_BUCKET_REQUEST_SCHEMA = SCHEMAS_PATH + "SplitLicenseBucketRequest.json";
    private static final String LIST_OF_DEPLOY_LICENSE_REQUEST_SCHEMA = SCHEMAS_PATH + "list_of_DeployLicenseRequest.json";
    /**
     * MessageFormat pattern where {0} takes the requested identifier, so identifier "b7" gives
     * "Bucket b7 cannot be downloaded.".
     */
    static final String BUCKET_CANNOT_BE_DOWNLOADED = "Bucket {0} cannot be downloaded.";
    /**
     * MessageFormat pattern that names the download after the bucket, so identifier "b7" gives
     * attachment; filename="b7.json".
     */
    private static final String CONTENT_DISPOSITION = "attachment; filename=\"{0}.json\"";

    private final LicenseBucketService licenseBucketService;
    private final ManagedLicenseService managedLicenseService;
    private final DownloadSplitBucketService downloadSplitBucketService;
    private final BulkDeployLicensesService bulkDeployLicensesService;
    private final AuthorizationService authorizationService;

    @GET
    public Collection<LicenseBucketDto> getBuckets() {
        // The admin check comes first in every endpoint here, ahead of any service call.
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // Each bucket is paired with its own count from managedLicenseService, so there is one
        // getUsedCount call per bucket.
        return licenseBucketService.getAllBuckets().stream()
                .map(item -> new LicenseBucketDto(item, managedLicenseService.getUsedCount(item)))
                .collect(Collectors.toList());
    }

    /**
     * Shares the POST path with the JSON create below, and JAX-RS picks between them by request
     * Content-Type: multipart form data comes here, and JSON goes to the class-level media type.
     */
    @POST
    @ResponseStatus(Response.Status.CREATED)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public LicenseBucketDto create(@NotNull @FormDataParam("file") InputStream bucketFile,
                                   @NotBlank @FormDataParam("name") String bucketName,
                                   @NotBlank @FormDataParam("key") String bucketKey ) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The service takes the key before the name, which is the reverse of the form parameter
        // order.
        return new LicenseBucketDto(licenseBucketService.create(bucketFile, bucketKey, bucketName));
    }

    @POST
    @ResponseStatus(Response.Status.CREATED)
    public LicenseBucketDto create(@JsonSchema(CREATE_LICENSE_BUCKET_DTO_SCHEMA) CreateLicenseBucketDto bucketDto) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        String url = bucketDto.getUrl();
        String name = bucketDto.getName();

        return new LicenseBucketDto(licenseBucketService.create(url, bucketDto.getKey(), name));
    }

    @DELETE
    @Path("/{id}")
    public void deleteBucket(@PathParam("id") String bucketIdentifier) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The identifier is resolved to the entity first because delete works on the entity, not
        // on the identifier.
        LicenseBucket licenseBucket = licenseBucketService.getByIdentifier(bucketIdentifier);
        licenseBucketService.delete(licenseBucket);
    }

    @POST
    @Path("/{id}/split")
    @ResponseStatus(Response.Status.CREATED)
    public LicenseBucketDto createSplitBucket(@PathParam("id") String parentIdentifier,
                                              @JsonSchema(SPLIT_LICENSE_BUCKET_REQUEST_SCHEMA) SplitLicenseBucketRequest request) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        LicenseBucket parentBucket = licenseBucketService.getByIdentifier(parentIdentifier);
        // The parent entity, the new name and the number of licenses to move go to the service,
        // and the new child comes back with status 201.
        LicenseBucket childBucket = licenseBucketService.createSplitBucket(parentBucket, request.getName(), request.getLicenseCount());
        return new LicenseBucketDto(childBucket);
    }

    @POST
    @Path("/{id}/attach")
    public List<AttachLicenseResult> attachLicensesFromBucket(@PathParam("id") @NotBlank String bucketIdentifier,
                                                              @JsonSchema(LIST_OF_DEPLOY_LICENSE_REQUEST_SCHEMA) Collection<DeployLicenseRequest> attachLicenseRequests) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        LicenseBucket bucket = licenseBucketService.getByIdentifier(bucketIdentifier);
        // Deployment gets the identifier of the resolved entity, so an unknown path id is handled
        // by getByIdentifier before any deployment starts.
        return bulkDeployLicensesService.deployLicenses(bucket.getIdentifier(), attachLicenseRequests);
    }

    @GET
    @Path("/{id}/download")
    public Response downloadSplitBucket(@PathParam("id") String bucketIdentifier) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        LicenseBucket bucket = licenseBucketService.getByIdentifier(bucketIdentifier);
        // Only child buckets, the kind created by the split endpoint, can be downloaded, and any
        // other bucket gets a 400 response.
        if (!bucket.isChildBucket()) {
            throw new BadRequestException(MessageFormat.format(BUCKET_CANNOT_BE_DOWNLOADED, bucketIdentifier));
        }
        // JAX-RS writes the StreamingOutput after this method returns, and the Content-Type header
        // set below replaces the class-level JSON type for this response.
        StreamingOutput streamingOutput = downloadSplitBucketService.toEncryptedOutputStream(bucket);
        return Response
                .ok(streamingOutput)
                .header("Content-Disposition", MessageFormat.format(CONTENT_DISPOSITION, bucket.getIdentifier()))
                .header("Content-Type", "application/octet-stream")
                .build();
    }

    @GET
    @Path("/{id}/status")
    public BucketStatusDto status(@PathParam("id") String bucketIdentifier) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // Status is looked up directly by the identifier string, with no entity lookup first.
        return new BucketStatusDto(licenseBucketService.getStatus(bucketIdentifier));
    }
}
