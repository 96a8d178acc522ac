/*
 * Pairs a span with its activation so try-with-resources ends both.
 */
package org.jalrenor.mc.opentracing;

import io.opentracing.Span;

/**
 * An active span; closing it ends the span.
 */
public class Scope implements AutoCloseable {

    private final Span span;
    private final io.opentracing.Scope scope;

    Scope(Span span, io.opentracing.Scope scope) {
        this.span = span;
        this.scope = scope;
    }

    @Override
    public void close() {
        // Deactivates before finishing, so the span is no longer current when it ends.
        scope.close();
        span.finish();
    }
}
