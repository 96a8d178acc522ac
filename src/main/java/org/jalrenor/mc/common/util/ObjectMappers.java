/*
 * Builds Jackson mappers that bind constructor parameters by name, handle Optional and java.time
 * types, skip unknown JSON properties and write dates as ISO text rather than numbers.
 */
package org.jalrenor.mc.common.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ObjectMappers {

    /**
     * A new mapper on every call, so callers may register modules on it without touching others.
     */
    public static ObjectMapper objectMapper() {
        // ParameterNamesModule sees parameter names only in classes compiled with -parameters.
        return new ObjectMapper()
                .registerModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES))
                .registerModule(new Jdk8Module())
                .registerModule(new JavaTimeModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
