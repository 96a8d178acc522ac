package org.jalrenor.mc.events;

import java.util.Map;

import lombok.Value;

/**
 * The platform's security flags changed, e.g. "hide_unauthorized_resources".
 */
@Value
public class JpdSecurityFlagsChange {
    /**
     * Maps each flag name to whether it is on.
     */
    Map<String, Boolean> jpdSecurityFlags;
}
