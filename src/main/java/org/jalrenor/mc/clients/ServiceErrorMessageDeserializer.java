package org.jalrenor.mc.clients;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.MessageFormat;

import org.jalrenor.mc.clients.rest.ErrorMessageDeserializer;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.common.util.ObjectMappers;

/**
 * Reads the "error" (or "message") field of a platform service's JSON error answer; plain text otherwise.
 */
public class ServiceErrorMessageDeserializer implements ErrorMessageDeserializer {

    @Override
    public String deserialize(RestCallResponse response) {
        String body = response.getResponseBodyAsString();
        // Starts as the raw body, so a non-JSON answer, or JSON with neither field, is reported
        // exactly as sent.
        String message = body;
        try {
            JsonNode json = ObjectMappers.objectMapper().readTree(body);
            // "error" wins over "message" when both are present; a field holding JSON null counts
            // as absent.
            if (json != null && json.hasNonNull("error")) {
                message = json.get("error").asText();
            } else if (json != null && json.hasNonNull("message")) {
                message = json.get("message").asText();
            }
        } catch (IOException e) {
            // not JSON: the body is the message
        }
        // String.valueOf keeps MessageFormat from applying number formatting to the status, e.g.
        // "HTTP 404: not found".
        return MessageFormat.format("HTTP {0}: {1}", String.valueOf(response.getStatusCode()), message);
    }
}
