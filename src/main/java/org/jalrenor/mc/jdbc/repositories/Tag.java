package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

/**
 * Row of mc_tag; a tag is its value.
 */
@Value
@Builder
public class Tag {
    /**
     * This is the only column, and findByValues matches it exactly.
     */
    String value;
}
