/*
 * Status, headers and raw body of one HTTP answer.
 */
package org.jalrenor.mc.clients.rest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.Value;

@Value
public class RestCallResponse {
    int statusCode;
    Map<String, List<String>> headers;
    byte[] body;

    /**
     * @return null when the response has no body
     */
    public InputStream getResponseBodyAsStream() {
        // An empty array also counts as no body.
        return body == null || body.length == 0 ? null : new ByteArrayInputStream(body);
    }

    public String getResponseBodyAsString() {
        // A null body gives an empty string. Bytes are always decoded as UTF-8, whatever charset
        // the headers name.
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }
}
