/*
 * Formats an error answer as status and body, for example HTTP 404: not found; a missing body
 * leaves nothing after the colon.
 */
package org.jalrenor.mc.clients.rest;

import java.text.MessageFormat;

public class HttpErrorMessageDeserializer implements ErrorMessageDeserializer {

    @Override
    public String deserialize(RestCallResponse response) {
        return MessageFormat.format("HTTP {0}: {1}", String.valueOf(response.getStatusCode()),
                response.getResponseBodyAsString());
    }
}
