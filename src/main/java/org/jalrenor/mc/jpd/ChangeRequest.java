package org.jalrenor.mc.jpd;

import java.util.Set;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * What a register or update request asks for; the credentials are those given by the caller, if
 * any.
 */
@Value
@Builder
public class ChangeRequest implements HasCredentials {
    String name;
    String url;
    /**
     * Token and password are left out of toString, so logging a request never prints them.
     */
    @ToString.Exclude
    String token;
    String username;
    @ToString.Exclude
    String password;
    Set<String> tags;
}
