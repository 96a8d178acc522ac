// Stands for the maker's primitives library: a JPD's platform base URL without trailing slashes (null when none is set).
package org.jalrenor.primitives;

public final class JpdUrlHelper {

    private JpdUrlHelper() {
    }

    public static String getBaseUrlOrDefault(String customUrl) {
        if (customUrl == null || customUrl.isBlank()) {
            return null;
        }
        String url = customUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
