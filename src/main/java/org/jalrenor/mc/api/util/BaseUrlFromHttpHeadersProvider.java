/*
 * Resolves the base URL for a request by trying the Artifactory override header, then the JFrog
 * override header, then the supplied platform fallback, and returns the first non-null value with
 * a trailing slash.
 */
package org.jalrenor.mc.api.util;

import jakarta.ws.rs.core.HttpHeaders;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class BaseUrlFromHttpHeadersProvider {
    private static final String X_ARTIFACTORY_OVERRIDE_BASE_URL = "X-Artifactory-Override-Base-Url";
    private static final String X_JFROG_OVERRIDE_BASE_URL = "X-Jfrog-Override-Base-Url";

    @Nonnull
    public static String getBaseUrl(HttpHeaders headers, Supplier<String> platformBaseUrlSupplier) {
        String baseUrl = headers.getHeaderString(X_ARTIFACTORY_OVERRIDE_BASE_URL);

        if (baseUrl == null) {
            baseUrl = headers.getHeaderString(X_JFROG_OVERRIDE_BASE_URL);
        }

        if (baseUrl == null) {
            baseUrl = platformBaseUrlSupplier.get();
        }
        baseUrl = addTrailingSlashIfMissing(baseUrl);

        return baseUrl;
    }

    private static String addTrailingSlashIfMissing(String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl.concat("/");
    }
}
