/*
 * Accepts null or a UUID-form id on a field or parameter; McIdValidator decides the check, and a
 * failure reports the message below.
 */
package org.jalrenor.mc.api.validation.constraints;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import org.jalrenor.mc.api.validation.McIdValidator;

/**
 * The value is null or an id in UUID form.
 */
@Documented
@Constraint(validatedBy = McIdValidator.class)
@Target({FIELD, PARAMETER})
@Retention(RUNTIME)
public @interface McId {

    // Default text of a failed check.
    String message() default "must be a valid id";

    // Standard Bean Validation members; empty means the default group and no payload.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
