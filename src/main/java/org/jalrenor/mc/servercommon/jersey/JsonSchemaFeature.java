/*
 * At deployment, configure scans each resource method's parameters for JsonSchema, loads the named
 * schema once and registers a reader interceptor for that method. On each request the interceptor
 * buffers the body and parses it with the application's ObjectMapper. It rejects malformed or
 * empty JSON, and when a schema was loaded, any violation of it. It then puts the same bytes back
 * for normal binding.
 */
package org.jalrenor.mc.servercommon.jersey;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.ReaderInterceptor;
import jakarta.ws.rs.ext.ReaderInterceptorContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.mc.servercommon.api.JsonSchema;
import org.jalrenor.mc.service.exception.ValidationException;

/**
 * A body parameter annotated with JsonSchema must be well-formed JSON and, when the annotation names a
 * classpath schema, match it; otherwise the request fails with a ValidationException.
 */
class JsonSchemaFeature implements DynamicFeature {

    /**
     * One draft-7 factory shared by every instance of the feature.
     */
    private static final JsonSchemaFactory SCHEMA_FACTORY = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7);

    private final ObjectMapper objectMapper;

    JsonSchemaFeature(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        // Only the first JsonSchema parameter's location is used. Another annotated parameter of
        // the same method is checked against that first schema, because the interceptor checks any
        // read that carries the annotation. A missing or unreadable schema throws
        // IllegalStateException here, at configuration time, not on a request.
        Arrays.stream(resourceInfo.getResourceMethod().getParameterAnnotations())
                .flatMap(Arrays::stream)
                .filter(JsonSchema.class::isInstance)
                .map(JsonSchema.class::cast)
                .findFirst()
                .ifPresent(jsonSchema -> context.register(new SchemaInterceptor(objectMapper, load(jsonSchema.value()))));
    }

    private static com.networknt.schema.JsonSchema load(String location) {
        // An empty location, the annotation's default, loads no schema; the body must still be
        // non-empty, well-formed JSON.
        if (location.isEmpty()) {
            return null;
        }
        // Class.getResourceAsStream resolves a location without a leading slash against this
        // class's package; "/schemas/x.json" is looked up from the classpath root.
        try (InputStream schema = JsonSchemaFeature.class.getResourceAsStream(location)) {
            if (schema == null) {
                throw new IllegalStateException(MessageFormat.format("JSON schema {0} is not on the classpath", location));
            }
            return SCHEMA_FACTORY.getSchema(schema);
        } catch (IOException e) {
            throw new IllegalStateException(MessageFormat.format("Cannot read JSON schema {0}", location), e);
        }
    }

    private static final class SchemaInterceptor implements ReaderInterceptor {
        private final ObjectMapper objectMapper;
        private final com.networknt.schema.JsonSchema schema;

        private SchemaInterceptor(ObjectMapper objectMapper, com.networknt.schema.JsonSchema schema) {
            this.objectMapper = objectMapper;
            this.schema = schema;
        }

        @Override
        public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException {
            // Runs for every entity read in the method; reads without JsonSchema pass through
            // untouched.
            if (!isSchemaParameter(context.getAnnotations())) {
                return context.proceed();
            }
            // Buffered in full, because the stream can be read only once and binding needs the
            // bytes again.
            byte[] body = context.getInputStream().readAllBytes();
            JsonNode json;
            try {
                json = objectMapper.readTree(body);
            } catch (JsonProcessingException e) {
                throw new ValidationException(MessageFormat.format("The request body is not valid JSON: {0}",
                        e.getOriginalMessage()));
            }
            // An empty body parses to null or a MissingNode and is refused. A literal null parses
            // to a NullNode and passes this check.
            if (json == null || json.isMissingNode()) {
                throw new ValidationException("The request body is empty");
            }
            if (schema != null) {
                Set<ValidationMessage> errors = schema.validate(json);
                if (!errors.isEmpty()) {
                    // Messages are sorted and joined with "; ", so the same invalid body always
                    // gives the same text; errors b and a read "...: a; b".
                    throw new ValidationException(MessageFormat.format("The request body does not match its schema: {0}",
                            errors.stream().map(ValidationMessage::getMessage).sorted().collect(Collectors.joining("; "))));
                }
            }
            // Without this reset, binding would find the stream already consumed.
            context.setInputStream(new ByteArrayInputStream(body));
            return context.proceed();
        }

        /**
         * Null annotations count as not annotated.
         */
        private static boolean isSchemaParameter(Annotation[] annotations) {
            return annotations != null && Arrays.stream(annotations).anyMatch(JsonSchema.class::isInstance);
        }
    }
}
