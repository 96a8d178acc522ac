// Stands for the maker's common library: one incoming HTTP request, for the request log.
package org.jalrenor.common.audit.request;

import lombok.Getter;

@Getter
public class HttpRequestLogEntry {
    private String remoteAddress;
    private String method;
    private String requestUri;
    private long requestContentLength = -1;
    private String userAgent;
    private int status;
    private String username;
    private Long responseContentLength;
    private long startNanos;
    private long durationMillis;

    public HttpRequestLogEntry remoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
        return this;
    }

    public HttpRequestLogEntry method(String method) {
        this.method = method;
        return this;
    }

    public HttpRequestLogEntry requestUri(String requestUri) {
        this.requestUri = requestUri;
        return this;
    }

    public HttpRequestLogEntry requestContentLength(long requestContentLength) {
        this.requestContentLength = requestContentLength;
        return this;
    }

    public HttpRequestLogEntry userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpRequestLogEntry status(int status) {
        this.status = status;
        return this;
    }

    public HttpRequestLogEntry username(String username) {
        this.username = username;
        return this;
    }

    public HttpRequestLogEntry responseContentLength(Long responseContentLength) {
        this.responseContentLength = responseContentLength;
        return this;
    }

    public HttpRequestLogEntry start() {
        this.startNanos = System.nanoTime();
        return this;
    }

    public HttpRequestLogEntry stop() {
        this.durationMillis = (System.nanoTime() - startNanos) / 1_000_000;
        return this;
    }
}
