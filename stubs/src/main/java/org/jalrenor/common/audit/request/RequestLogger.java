// Stands for the maker's common library: writes the request log through the logger of this class name,
// with the entry's fields in the MDC under req.* and res.* keys.
package org.jalrenor.common.audit.request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class RequestLogger {

    private static final Logger LOG = LoggerFactory.getLogger(RequestLogger.class);
    private static final String UNKNOWN = "UNKNOWN";

    private RequestLogger() {
    }

    public static boolean isEnabled() {
        return LOG.isInfoEnabled();
    }

    public static void log(HttpRequestLogEntry entry) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("req.remoteAddress", entry.getRemoteAddress());
        values.put("req.username", entry.getUsername());
        values.put("req.method", entry.getMethod());
        values.put("req.uri", entry.getRequestUri());
        values.put("req.contentLength", entry.getRequestContentLength() < 0 ? UNKNOWN : String.valueOf(entry.getRequestContentLength()));
        values.put("req.userAgent", entry.getUserAgent());
        values.put("req.status", String.valueOf(entry.getStatus()));
        values.put("req.duration", String.valueOf(entry.getDurationMillis()));
        values.put("res.contentLength", entry.getResponseContentLength() == null ? UNKNOWN : String.valueOf(entry.getResponseContentLength()));
        values.forEach((key, value) -> {
            if (value != null) {
                MDC.put(key, value);
            }
        });
        try {
            LOG.info("{} {} {} {}ms", entry.getMethod(), entry.getRequestUri(), entry.getStatus(), entry.getDurationMillis());
        } finally {
            values.keySet().forEach(MDC::remove);
        }
    }
}
