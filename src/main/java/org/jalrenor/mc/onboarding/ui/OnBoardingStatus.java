/*
 * Immutable JSON body for the on-boarding endpoint holding one done flag; Jackson creates it
 * through the all-args constructor and names the property in snake case.
 */
package org.jalrenor.mc.onboarding.ui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
final class OnBoardingStatus {

  boolean done;
}
