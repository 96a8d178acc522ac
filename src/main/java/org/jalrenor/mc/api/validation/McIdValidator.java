package org.jalrenor.mc.api.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.validation.constraints.McId;

@Slf4j
public class McIdValidator implements ConstraintValidator<McId, String> {

    @Override
    public boolean isValid(String id, ConstraintValidatorContext constraintValidatorContext) {
        if (id == null) {
            // if you have validation for null and not empty, just use that annotation together (i.e. @NotNull)
            return true;
        }

        try {
            // Only the parse result matters: any string UUID.fromString accepts is a valid id,
            // otherwise false is returned.
            UUID.fromString(id);
            return true;
        } catch (IllegalArgumentException e) {
            log.debug("Id {} is not a valid UUID.", id, e);
            return false;
        }
    }

}
