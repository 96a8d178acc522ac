/*
 * Immutable holder of a count of pipeline execution nodes.
 */
package org.jalrenor.mc.persistence.entity;

import lombok.Value;

@Value
public class PipelineInfo {
    int executionNodes;
}
