/*
 * Immutable holder of a single project count.
 */
package org.jalrenor.mc.persistence.entity;

import lombok.Value;

@Value
public class ProjectsInfo {
    int quantity;
}
