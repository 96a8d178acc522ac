package org.jalrenor.mc.servercommon.api;

import jakarta.ws.rs.core.Response;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The status a resource method answers with when it succeeds.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseStatus {

    /**
     * Replaces only 2xx statuses. NO_CONTENT also drops the response entity.
     */
    Response.Status value();
}
