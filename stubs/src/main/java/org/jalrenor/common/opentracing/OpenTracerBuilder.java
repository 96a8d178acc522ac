// Stands for the maker's common library: builds the OpenTracing tracer; here OpenTracing's no-op tracer.
package org.jalrenor.common.opentracing;

import io.opentracing.Tracer;
import io.opentracing.noop.NoopTracerFactory;

public final class OpenTracerBuilder {

    private OpenTracerBuilder() {
    }

    public static Tracer getQuietJaegerTracer(String serviceName) {
        return NoopTracerFactory.create();
    }
}
