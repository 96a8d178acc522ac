package org.jalrenor.mc.api.dto;

import lombok.Value;

/**
 * A single string, written in JSON as a bare string.
 */
@Value
public class StringValueDto {
    String value;
}
