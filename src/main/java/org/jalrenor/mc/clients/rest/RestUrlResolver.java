/*
 * Gives the URL at send time; may throw IOException.
 */
package org.jalrenor.mc.clients.rest;

import java.io.IOException;
import java.net.URL;

@FunctionalInterface
public interface RestUrlResolver {
    URL resolve() throws IOException;
}
