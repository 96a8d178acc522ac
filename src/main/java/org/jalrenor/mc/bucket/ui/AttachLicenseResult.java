/*
 * Immutable row that reports one attempt to attach licenses to a JPD, written out by Jackson with
 * snake_case property names. The constructor is private, so rows come only from the static
 * factories. Each factory builds a human-readable label with MessageFormat and pairs it with a
 * status, an optional error message and the caller-supplied execution time.
 */
package org.jalrenor.mc.bucket.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.text.MessageFormat;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
final class AttachLicenseResult {

    /**
     * Placeholders are {0} the count, {1} the noun chosen in buildResultMessage and {2} the JPD
     * id; MessageFormat formats the count as a locale number, so 1000 becomes "1,000" in an
     * English locale.
     */
    private final static String ADDED_LICENSES_TO_JPD = "Added {0} {1} to JPD {2}.";
    private final static String UNKNOWN_JPD = "JPD {0} was not found.";

    String label;
    Status status;
    String errorMessage;
    LocalDateTime executionTime;

    static AttachLicenseResult createSuccess(final int numberOfLicenses, final String jpdId, final LocalDateTime executionTime) {
        return new AttachLicenseResult(buildResultMessage(numberOfLicenses, jpdId),
                Status.OK,
                null,
                executionTime);
    }

    /**
     * The noun is plural for zero and for anything above one, so a count of 0 gives "Added 0
     * licenses to JPD x." and a count of 1 gives "Added 1 license to JPD x.".
     */
    private static String buildResultMessage(final int numberOfLicenses, final String jpdId) {
        return MessageFormat.format(ADDED_LICENSES_TO_JPD,
                numberOfLicenses,
                numberOfLicenses == 0 || numberOfLicenses > 1 ? "licenses" : "license",
                jpdId);
    }

    /**
     * Reuses the success-style label for the attempted count, so the failure reason is carried
     * only by errorMessage.
     */
    static AttachLicenseResult createError(final int numberOfLicenses, final String jpdId, final String message, final LocalDateTime executionTime) {
        return new AttachLicenseResult(buildResultMessage(numberOfLicenses, jpdId),
                Status.ERROR,
                message,
                executionTime);
    }

    /**
     * The caller chooses the status; the label is still the "Added ..." text.
     */
    static AttachLicenseResult create(final int numberOfLicenses, final String jpdId, final Status status, final String message, final LocalDateTime executionTime) {
        return new AttachLicenseResult(buildResultMessage(numberOfLicenses, jpdId),
                status,
                message,
                executionTime);
    }

    /**
     * The label leaves out the count and reports only the JPD id.
     */
    static AttachLicenseResult createJpdNotFoundError(final String jpdId, final String message, final LocalDateTime executionTime) {
        return new AttachLicenseResult(MessageFormat.format(UNKNOWN_JPD, jpdId), Status.ERROR, message, executionTime);
    }

    enum Status {
        OK, ERROR
    }
}
