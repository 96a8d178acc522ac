/*
 * Single-method contract that turns a raw token string into an Authentication, as used by
 * AccessTokenFilter.
 */
package org.jalrenor.mc.security;

import org.springframework.security.core.Authentication;

public interface AuthenticationProvider {
    Authentication authenticate(String token);
}
