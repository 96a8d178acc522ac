// Stands for the maker's access library: an access token the platform has verified, with its claims.
package org.jalrenor.access.token;

import java.time.Instant;
import java.util.Set;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class JwtAccessToken {
    String tokenId;
    String subject;
    String issuer;
    @Singular
    Set<String> scopes;
    Instant expiresAt;

    public boolean isExpired(Instant now) {
        return expiresAt != null && !now.isBefore(expiresAt);
    }
}
