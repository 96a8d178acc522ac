package org.jalrenor.mc.clients.rest;

/**
 * Turns an error answer into the message of a {@link RestException}.
 */
public interface ErrorMessageDeserializer {
    /**
     * Called with non-2xx answers; the result becomes the RestException message.
     */
    String deserialize(RestCallResponse response);
}
