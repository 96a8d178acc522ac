/*
 * Immutable JSON body holding one integer, written in snake case as execution_nodes; its all-args
 * constructor is marked as Jackson's creator.
 */
package org.jalrenor.mc.bucket.internal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@AllArgsConstructor(onConstructor_ = @JsonCreator)
class PipelineInfoResponse {

    int executionNodes;

}
