package org.jalrenor.mc.federation;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

import lombok.experimental.UtilityClass;

/**
 * Brings JPD URLs to one form (lower-case scheme and host, no trailing slash) so they can be matched.
 */
@UtilityClass
public class CustomJpdUrlHelper {

    /**
     * Brings a JPD URL to one form so that equal addresses compare equal. Throws
     * IllegalArgumentException for any input it cannot parse.
     */
    public static URL of(String url) {
        try {
            URI uri = new URI(url.trim());
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
            return new URI(uri.getScheme().toLowerCase(Locale.ROOT), null, uri.getHost().toLowerCase(Locale.ROOT),
                    uri.getPort(), path, null, null).toURL();
        } catch (URISyntaxException | MalformedURLException | RuntimeException e) {
            // A null url, or one with no scheme or host, also ends up here through the
            // RuntimeException catch.
            throw new IllegalArgumentException(MessageFormat.format("Invalid JPD URL {0}", url), e);
        }
    }
}
