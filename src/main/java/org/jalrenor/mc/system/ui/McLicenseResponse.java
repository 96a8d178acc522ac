/*
 * JSON wrapper for the license name, whose key is written even when the value is null.
 */
package org.jalrenor.mc.system.ui;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Value;

@Value
final class McLicenseResponse {
    @JsonInclude(JsonInclude.Include.ALWAYS)
    String license;
}
