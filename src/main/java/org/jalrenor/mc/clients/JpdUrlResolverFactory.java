package org.jalrenor.mc.clients;

import java.net.URL;

import lombok.Getter;
import lombok.SneakyThrows;

import org.jalrenor.mc.clients.rest.RestUrlResolver;

/**
 * Builds call URLs under a JPD's base URL; the router URL is the base URL of the local platform.
 */
public class JpdUrlResolverFactory {
    @Getter
    private final JpdBaseUrl localBaseUrl;

    @SneakyThrows(InvalidJpdBaseUrlException.class)
    public JpdUrlResolverFactory(String routerUrl) {
        this.localBaseUrl = JpdBaseUrl.ofPlatform(routerUrl);
    }

    /**
     * @param path relative to the base URL, without a leading slash; may carry a query
     */
    public RestUrlResolver create(JpdBaseUrl baseUrl, String path) {
        // Base URLs never end with "/", so the path must not start with one. The URL is built only
        // when the resolver is invoked, so a malformed one fails then.
        return () -> new URL(baseUrl.getRawValue() + "/" + path);
    }
}
