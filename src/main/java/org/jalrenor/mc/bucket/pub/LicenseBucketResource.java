/*
 * Admin-only endpoints for license buckets: creating, listing, reporting on and deleting buckets,
 * and acquiring, deploying and releasing licenses from them. Acquire, deploy and release go
 * through PubLicenseBucketService, which checks names and JPDs first. Create, report, list and
 * delete call LicenseBucketService directly. Results are wrapped in snake_case response types
 * before JAX-RS serializes them as JSON.
 */
package org.jalrenor.mc.bucket.pub;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.MULTIPART_FORM_DATA;
import static jakarta.ws.rs.core.Response.Status.CREATED;
import static jakarta.ws.rs.core.Response.Status.NO_CONTENT;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.io.InputStream;
import java.util.Collection;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.jalrenor.mc.bucket.service.LicenseBucketService;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.servercommon.api.ResponseStatus;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The external rest resource to manage license buckets
 * <p>
 * The path template {version:v1} matches only the literal segment v1, so every route here sits
 * under /v1/buckets. Each handler calls assertAdmin before any service call, so a non-admin
 * request fails before a bucket is looked up or changed.
 */
@Path("{version:v1}")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Component
@RequiredArgsConstructor
public class LicenseBucketResource {

    /**
     * Used for the three operations that need extra request checks (acquire, deploy, release)
     * before they reach the bucket services.
     */
    private final PubLicenseBucketService pubLicenseBucketService;
    /**
     * Used directly for bucket lookup by name or identifier, creation, status, listing and
     * deletion.
     */
    private final LicenseBucketService licenseBucketService;
    private final AuthorizationService authorizationService;

    /**
     * When the remove_new_line query parameter is absent, JAX-RS binds the primitive boolean to
     * false, so keys keep their line breaks by default.
     */
    @POST
    @Path("buckets/{id}/acquire")
    public LicenseKeysResponse acquireLicense(@PathParam("id") String bucketNameOrIdentifier,
        @QueryParam("remove_new_line") boolean removeNewLine,
        @Valid @NotNull AcquireLicenseRequest acquireLicenseRequest) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The {id} segment may be a bucket name or an identifier; the service resolves it only
        // after validating the requested license name.
        return pubLicenseBucketService.acquire(bucketNameOrIdentifier, removeNewLine, acquireLicenseRequest);

    }

    @POST
    @Path("buckets/{id}/deploy")
    public DeployLicenseResponse deployLicenses(@PathParam("id") String bucketNameOrIdentifier,
        @Valid @NotNull DeployLicenseRequest deployLicenseRequest) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        return pubLicenseBucketService.deploy(bucketNameOrIdentifier, deployLicenseRequest);

    }

    @GET
    @Path("buckets/{id}/report")
    public BucketStatusResponse status(@PathParam("id") String bucketNameOrIdentifier) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The bucket entity is resolved first because getStatus works on the entity rather than on
        // the path string.
        LicenseBucket licenseBucket = licenseBucketService.getLicenseBucket(bucketNameOrIdentifier);
        return new BucketStatusResponse(licenseBucketService.getStatus(licenseBucket));
    }

    @POST
    @Path("buckets/{id}/release")
    @ResponseStatus(NO_CONTENT)
    public void release(@PathParam("id") String bucketNameOrIdentifier,
        @NotNull(message = "invalid. Release license request body is mandatory")
        @Valid ReleaseLicenseRequest request) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // Only the name field of the body is used; the @NotNull on the parameter is what keeps
        // this dereference from failing on an empty body.
        pubLicenseBucketService.release(bucketNameOrIdentifier, request.getName());
    }

    @POST
    @Path("buckets")
    @ResponseStatus(CREATED)
    public LicenseBucketResponse create(
        @NotNull(message = "invalid. Create license request body is mandatory")
        @Valid CreateLicenseBucketRequest request) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The service call takes its arguments in the order url, key, name.
        return new LicenseBucketResponse(
            licenseBucketService.create(request.getUrl(), request.getKey(), request.getName()));
    }

    /**
     * Multipart variant: the bucket contents come from the uploaded file part, plus name and key
     * form fields that must not be blank.
     */
    @POST
    @Path("buckets")
    @ResponseStatus(CREATED)
    @Consumes(MULTIPART_FORM_DATA)
    public LicenseBucketResponse create(@NotNull @FormDataParam("file") InputStream bucketFile,
        @NotBlank @FormDataParam("name") String bucketName,
        @NotBlank @FormDataParam("key") String bucketKey) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The form fields are declared name then key, but the service takes stream, key, name, so
        // keep this order when editing.
        return new LicenseBucketResponse(licenseBucketService.create(bucketFile, bucketKey, bucketName));
    }

    @GET
    @Path("buckets")
    public Collection<BucketResponse> getBuckets() {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // Each stored bucket becomes one BucketResponse; with no buckets the response is an empty
        // JSON array.
        return licenseBucketService.getAllBuckets().stream().map(BucketResponse::new).collect(Collectors.toList());
    }

    @DELETE
    @Path("buckets/{id}")
    public void deleteBucket(@PathParam("id") String bucketNameOrIdentifier) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The bucket is resolved first so delete receives an entity, not the raw name or
        // identifier.
        LicenseBucket licenseBucket = licenseBucketService.getLicenseBucket(bucketNameOrIdentifier);
        licenseBucketService.delete(licenseBucket);
    }
}
