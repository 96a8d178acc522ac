package org.jalrenor.mc.jpd.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A registered platform deployment or legacy service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Jpd {
    /**
     * Numeric JPD key; null until stored.
     */
    private Long id;
    private String name;
    private String url;
    private boolean legacy;
    private boolean saas;
    /**
     * May be null. JpdResponse turns null into an empty set.
     */
    private Set<String> tags;
}
