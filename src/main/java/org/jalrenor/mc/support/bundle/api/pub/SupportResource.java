/*
 * Exposes admin-only REST operations that create a support bundle and delete one by id. Each
 * operation first checks admin rights from the Spring security context, then refuses when the
 * bundle service reports SaaS mode, and then delegates to SupportBundleService. An
 * IllegalArgumentException from that work becomes a ValidationException. Generation returns the
 * service's stream as a zip download named after the bundle id, and the stream is read only when
 * the response body is written.
 */
package org.jalrenor.mc.support.bundle.api.pub;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.mc.service.exception.UnauthorizedServiceException;
import org.jalrenor.mc.service.exception.ValidationException;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Creates a support bundle and streams the zip back; the zip stays in the work folder until it is
 * deleted. Not offered in SaaS mode, where the node's files are not the customer's.
 */
@Slf4j
@Path("v1/system/support/bundle")
@RequiredArgsConstructor
@Component
public class SupportResource {
    static final String ZIP = "application/zip";

    private final SupportBundleService supportBundleService;
    private final AuthorizationService authorizationService;

    /**
     * @param serviceId the platform service asking for the bundle, if any
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ZIP, MediaType.APPLICATION_JSON})
    public Response generate(SupportBundleConfig bundleConfig, @QueryParam("service_id") String serviceId) throws IOException {
        // Authorization runs before the SaaS check, so a non-admin gets the admin failure even in
        // SaaS mode.
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        assertNotSaas();
        // A missing body still yields a bundle: a fresh config whose id the next step fills.
        SupportBundleConfig config = bundleConfig == null ? new SupportBundleConfig() : bundleConfig;
        if (config.getId() == null || config.getId().isBlank()) {
            // A blank id such as "  " is replaced too, because the id later names the download,
            // e.g. <uuid>.zip.
            config.setId(UUID.randomUUID().toString());
        }
        InputStream bundle;
        try {
            // ServiceId.of is inside the try, so an IllegalArgumentException from parsing
            // service_id or from generation is reported as a validation error; a null service_id
            // passes null on.
            bundle = supportBundleService.generateBundle(config, serviceId == null ? null : ServiceId.of(serviceId));
        } catch (IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
        // Copying is deferred until JAX-RS writes the body, and try-with-resources closes the
        // bundle stream afterwards, even when the copy fails.
        StreamingOutput output = out -> {
            try (InputStream in = bundle) {
                in.transferTo(out);
            }
        };
        return Response.ok(output, ZIP)
                .header("Content-Disposition", MessageFormat.format("attachment; filename=\"{0}.zip\"", config.getId()))
                .build();
    }

    @DELETE
    @Path("{id}")
    public Response delete(@PathParam("id") String id) throws IOException {
        // Same order as generate: the admin check first, then the SaaS check.
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        assertNotSaas();
        try {
            supportBundleService.delete(id);
        } catch (IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
        // Answers 204 with no body once the service has deleted the bundle.
        return Response.noContent().build();
    }

    private void assertNotSaas() {
        if (supportBundleService.isSaas()) {
            // Raised with a null cause because nothing failed underneath; the mode alone decides.
            throw new UnauthorizedServiceException("Support bundles are not available in SaaS mode", null);
        }
    }
}
