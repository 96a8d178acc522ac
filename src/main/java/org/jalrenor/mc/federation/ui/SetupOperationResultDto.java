/*
 * Immutable outcome of one setup step, made of a status and a message and serialised in
 * snake_case. Results are normally made through the three factories, one per status.
 */
package org.jalrenor.mc.federation.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SetupOperationResultDto {
    public enum Status { SUCCESS, WARNING, ERROR }

    Status status;
    String message;

    /**
     * Each factory only fixes the status; the message is stored exactly as passed, including null.
     */
    public static SetupOperationResultDto createSuccess(String message) {
        return new SetupOperationResultDto(Status.SUCCESS, message);
    }

    public static SetupOperationResultDto createWarning(String message) {
        return new SetupOperationResultDto(Status.WARNING, message);
    }

    public static SetupOperationResultDto createError(String message) {
        return new SetupOperationResultDto(Status.ERROR, message);
    }
}
