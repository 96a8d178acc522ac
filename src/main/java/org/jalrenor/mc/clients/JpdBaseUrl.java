/*
 * Validates and normalizes a base URL once, so later code can append "/" and a path without
 * doubling slashes.
 */
package org.jalrenor.mc.clients;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import lombok.Value;

/**
 * An absolute http(s) base URL of a JPD (or of a legacy service), kept without trailing slashes.
 */
@Value
public class JpdBaseUrl {
    String rawValue;
    boolean legacy;

    /**
     * Platform URLs are never marked legacy.
     */
    public static JpdBaseUrl ofPlatform(String url) throws InvalidJpdBaseUrlException {
        return create(url, false);
    }

    public static JpdBaseUrl create(String url, boolean legacy) throws InvalidJpdBaseUrlException {
        // Null, empty and whitespace-only values are rejected before trimming.
        if (url == null || url.isBlank()) {
            throw new InvalidJpdBaseUrlException("The URL is empty");
        }
        String value = url.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        try {
            URI uri = new URI(value);
            // The scheme check ignores case, so "HTTPS" passes; a URL without a host, such as
            // "host:8080", is rejected.
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null) {
                throw new InvalidJpdBaseUrlException(MessageFormat.format("Invalid URL {0}: an absolute http or https URL is expected", url));
            }
        } catch (URISyntaxException e) {
            throw new InvalidJpdBaseUrlException(MessageFormat.format("Invalid URL {0}: {1}", url, e.getMessage()), e);
        }
        // The stored value is the trimmed one, while error messages quote the input as given.
        return new JpdBaseUrl(value, legacy);
    }

    /**
     * Gives the bare URL, as used in messages such as the timeout text of DefaultJpdClient.
     */
    @Override
    public String toString() {
        return rawValue;
    }
}
