/*
 * Reads a successful answer into T; IOException marks unreadable content.
 */
package org.jalrenor.mc.clients.rest;

import java.io.IOException;

@FunctionalInterface
public interface RestCallDeserializer<T> {
    T deserialize(RestCallResponse response) throws IOException;
}
