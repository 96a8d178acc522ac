/*
 * Static URL helpers that collapse runs of slashes and compare two URLs by host and port, ignoring
 * case and treating an omitted port as the default port.
 */
package org.jalrenor.mc.util;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.jalrenor.mc.common.util.StringUtils;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class UrlUtils {

    private static final int NO_PORT = -1;

    static String normalize(String url) {
        return url.replaceAll("(?<!(http:|https:))[//]+", "/");
    }

    public static boolean equals(String source, String destination) throws MalformedURLException {
        // Empty input on either side counts as unequal instead of failing in URL parsing.
        if (StringUtils.isEmpty(source) || StringUtils.isEmpty(destination)) {
            return false;
        }
        // Uppercasing both inputs makes the host comparison case-insensitive.
        URL sourceUrl = new URL(source.toUpperCase());
        URL destinationUrl = new URL(destination.toUpperCase());
        return sourceUrl.getHost().equals(destinationUrl.getHost()) && (sourceUrl.getPort() == destinationUrl.getPort()
                || sourceUrl.getPort() == NO_PORT && sourceUrl.getDefaultPort() == destinationUrl.getPort()
                || destinationUrl.getPort() == NO_PORT && sourceUrl.getPort() == destinationUrl.getDefaultPort());
    }
}
