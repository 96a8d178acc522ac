/*
 * Registers JSON support with one shared ObjectMapper, multipart handling, the two annotation
 * features and validation error reporting, then the subclass's resources.
 */
package org.jalrenor.mc.servercommon.jersey;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ext.ContextResolver;

import java.util.Set;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

/**
 * Jersey application: JSON through the given ObjectMapper, multipart bodies, bean validation, the
 * ResponseStatus and JsonSchema annotations, and the resources the subclass names.
 */
public abstract class AbstractJerseyConfig extends ResourceConfig {

    protected AbstractJerseyConfig(ObjectMapper objectMapper) {
        register(JacksonFeature.class);
        // Makes Jackson use the given mapper. JsonSchemaFeature gets the same instance, so schema
        // checks and binding parse bodies alike.
        register(new ObjectMapperResolver(objectMapper));
        register(MultiPartFeature.class);
        register(new ResponseStatusFeature());
        register(new JsonSchemaFeature(objectMapper));
        // Bean validation failures then carry their error details in the response.
        property(ServerProperties.BV_SEND_ERROR_IN_RESPONSE, true);
        // Called from this constructor, before the subclass's field initializers and constructor
        // body run, so getResourcesToAdd must not depend on subclass fields.
        getResourcesToAdd().forEach(this::register);
    }

    protected abstract Set<Class<?>> getResourcesToAdd();

    /**
     * Returns the same mapper for every type asked for.
     */
    private static final class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
        private final ObjectMapper objectMapper;

        private ObjectMapperResolver(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return objectMapper;
        }
    }
}
