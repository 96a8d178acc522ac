/*
 * Immutable status answer that pairs a code with a readable message.
 */
package org.jalrenor.mc.service.system;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class LivenessReadinessResponse {
    String code;
    String message;
}
