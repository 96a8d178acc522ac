package org.jalrenor.mc.servercommon.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The request body must match the JSON schema at this classpath location before it is bound.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonSchema {

    /**
     * An empty value checks only that the body is well-formed, non-empty JSON.
     */
    String value() default "";
}
