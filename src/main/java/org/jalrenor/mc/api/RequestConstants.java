/*
 * Holds the regular expression and the error message used to validate template names.
 */
package org.jalrenor.mc.api;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RequestConstants {
    /**
     * Requires at least one character, each being a letter, digit, underscore, hyphen or dot;
     * whitespace fails the match.
     */
    public static final String TEMPLATE_NAME_REGEXP = "^[\\w\\-\\.]+$";
    public static final String TEMPLATE_NAME_VALIDATION_MESSAGE = "must contain only word characters and no whitespace";
}
