/*
 * Name and token issuer of the current user, empty when none.
 */
package org.jalrenor.mc.common.security;

import java.util.Optional;

public interface CurrentUserProvider {

    Optional<String> getCurrentUserName();

    Optional<String> getCurrentTokenIssuer();
}
