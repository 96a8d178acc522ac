/*
 * Classifies a request's credentials, treating null, empty and whitespace-only strings as absent.
 */
package org.jalrenor.mc.jpd;

import org.apache.commons.lang3.StringUtils;

/**
 * A request that carries either an access token or a username/password pair.
 */
public interface HasCredentials {

    String getToken();

    String getUsername();

    String getPassword();

    /**
     * A token together with any non-blank username or password counts as mixed.
     */
    static boolean mixedCredentials(HasCredentials request) {
        return hasToken(request)
                && (StringUtils.isNotBlank(request.getUsername()) || StringUtils.isNotBlank(request.getPassword()));
    }

    /**
     * Needs a token or both a username and a password; a username without a password counts as no
     * credentials.
     */
    static boolean noCredentials(HasCredentials request) {
        return !hasToken(request) && !hasUsernameAndPassword(request);
    }

    static boolean hasToken(HasCredentials request) {
        return StringUtils.isNotBlank(request.getToken());
    }

    static boolean hasUsernameAndPassword(HasCredentials request) {
        return StringUtils.isNotBlank(request.getUsername()) && StringUtils.isNotBlank(request.getPassword());
    }
}
