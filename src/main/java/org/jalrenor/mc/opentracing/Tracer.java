package org.jalrenor.mc.opentracing;

import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;
import io.opentracing.tag.Tags;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's entry to OpenTracing: a span per incoming request, continuing the caller's trace when its
 * headers carry one.
 */
public class Tracer {

    private final io.opentracing.Tracer tracer;

    public Tracer(io.opentracing.Tracer tracer) {
        this.tracer = tracer;
    }

    public Scope startSpanFromIncomingHttpRequest(String spanName, Map<String, String> headers) {
        // Reads the caller's trace context from the HTTP headers. The adapter works on a copy of
        // the map.
        SpanContext parent = tracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapAdapter(new HashMap<>(headers)));
        Span span = tracer.buildSpan(spanName)
                .asChildOf(parent)
                .withTag(Tags.SPAN_KIND.getKey(), Tags.SPAN_KIND_SERVER)
                .start();
        // The new span becomes active. Closing the returned Scope both deactivates and finishes
        // it.
        return new Scope(span, tracer.activateSpan(span));
    }
}
