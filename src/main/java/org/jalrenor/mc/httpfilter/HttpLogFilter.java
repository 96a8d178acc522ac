/*
 * Servlet filter that writes wire-style debug logs of HTTP exchanges to the org.apache.http.wire
 * logger. It handles only requests whose URI starts with /api and that are not multipart. For
 * these it copies the whole request body into memory so the body can be logged and still be read
 * by the handler. It also wraps the response so every byte written is sent to the client and
 * copied into a buffer. The request is logged before the chain runs and the response after it.
 * Each exchange gets a name from a shared counter and an MDC entry that is set for the duration of
 * the exchange.
 */
package org.jalrenor.mc.httpfilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.web.filter.GenericFilterBean;

@Slf4j(topic = "org.apache.http.wire")
public class HttpLogFilter extends GenericFilterBean {

    /**
     * ServletInputStream over an in-memory stream that records end of stream for isFinished and
     * supports only blocking reads: isReady is always true and setReadListener throws.
     */
    private static class DelegatingServletInputStream extends ServletInputStream {

        private final InputStream sourceStream;

        private boolean finished = false;

        DelegatingServletInputStream(InputStream sourceStream) {
          this.sourceStream = sourceStream;
        }
        /**
         * Only the single-byte read is overridden, so bulk reads go through InputStream's default
         * loop over this method and still set finished when they reach -1.
         */
        @Override
        public int read() throws IOException {
            int data = this.sourceStream.read();
            if (data == -1) {
                this.finished = true;
            }
            return data;
        }
        @Override
        public int available() throws IOException {
            return this.sourceStream.available();
        }
        @Override
        public void close() throws IOException {
            super.close();
            this.sourceStream.close();
        }
        public boolean isFinished() {
            return this.finished;
        }
        public boolean isReady() { return true; }
        public void setReadListener(ReadListener readListener) { throw new UnsupportedOperationException(); }
    }

    /**
     * As {@link HttpServletRequest#getInputStream()} can be called only once, we need to make a copy of it for
     * further use. See {@link #isMultiPart(ServletRequest)}
     */
    private static class HijackedRequest extends HttpServletRequestWrapper {

        private final String name;

        /**
         * Holds the whole request body, or an empty array if the container returned no stream.
         */
        private final byte[] body;

        HijackedRequest(String name, HttpServletRequest request) throws IOException {
            super(request);

            this.name = name;

            // A form body is parsed into the parameters before the stream is read, as reading it
            // first would leave the parameters empty.
            request.getParameterMap();

            // The whole body is read into memory here, byte for byte.
            try (InputStream inputStream = request.getInputStream()) {
                this.body = inputStream == null ? new byte[0] : inputStream.readAllBytes();
            }
        }

        /**
         * Each call returns a new stream positioned at the start of the same bytes, so
         * logRequestBody can read the body and the handler can read it again from the beginning.
         */
        public ServletInputStream getInputStream() {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.body);
            return new DelegatingServletInputStream(byteArrayInputStream);
        }

        /**
         * InputStreamReader without a charset decodes with the platform default, not the request's
         * character encoding.
         */
        public BufferedReader getReader(){
            return new BufferedReader(new InputStreamReader(getInputStream()));
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Wraps the response to be able to capture the response body. See {@link #isMultiPart(ServletRequest)}
     */
    private static class HijackedResponse extends HttpServletResponseWrapper {

        private final String name;

        /**
         * Taken from the request, because a response has no protocol of its own to report in the
         * logged status line.
         */
        private final String protocol;

        /**
         * Created on first use, and once one of output or writer exists the other cannot be
         * obtained, following the servlet rule that only one of them may be used.
         */
        private ServletOutputStream output;
        private PrintWriter writer;

        /**
         * The internal capture stream, where the response body is buffered.
         */
        private final ByteArrayOutputStream captureStream;

        HijackedResponse(String name, String protocol, HttpServletResponse response) {
            super(response);
            this.name = name;
            this.protocol = protocol;
            // The response buffer size is only the starting capacity, and the buffer grows as the
            // body is written.
            captureStream = new ByteArrayOutputStream(response.getBufferSize());
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {

            if (writer != null) {
                throw new IllegalStateException("getWriter() has already been called on this response.");
            }

            if (output == null) {
                output = new DelegatingServletOutputStream(getResponse().getOutputStream(), captureStream);
            }

            return output;
        }

        @Override
        public PrintWriter getWriter() throws IOException {

            // Creating the writer calls getOutputStream itself, which sets output, so the writer
            // == null part lets repeated getWriter calls return the same writer instead of
            // throwing.
            if (output != null && writer == null) {
                throw new IllegalStateException("getOutputStream() has already been called on this response.");
            }

            if (writer == null) {
                // The writer encodes with the response's character encoding and writes through the
                // teeing stream, so text reaches both the client and the capture.
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
            }

            return writer;
        }

        private byte[] getCaptureAsBytes() {
            // Text the handler left in the writer's buffer reaches the capture and the client here.
            if (writer != null) {
                writer.flush();
            }
            return captureStream.toByteArray();
        }

        /**
         * Decodes the captured bytes with the response encoding, and it is called twice per
         * exchange (for the length line and for the body), copying the buffer each time.
         */
        public String getBody() throws IOException {
            return new String( getCaptureAsBytes(), getCharacterEncoding());
        }

        public String getName() {
            return name;
        }

        String getProtocol() {
            return protocol;
        }

    }


    /**
     * Tee stream: each byte goes to the real response stream and to the capture, and flush and
     * close act on both.
     */
    private static class DelegatingServletOutputStream extends ServletOutputStream {

        private final OutputStream targetStream;

        /**
         * The internal stream where the response body is buffered, while written.
         */
        private final ByteArrayOutputStream captureStream;

        DelegatingServletOutputStream(OutputStream targetStream, ByteArrayOutputStream captureStream) {
            Objects.requireNonNull(targetStream, "Target OutputStream must not be null");
            this.targetStream = targetStream;
            this.captureStream = captureStream;
        }

        /**
         * Only the single-byte write is overridden, so array writes arrive here one byte at a time
         * through OutputStream's default loop.
         */
        @Override
        public void write(int byt) throws IOException {
            // Write the byte to the destination stream.
            this.targetStream.write(byt);

            // Write the byte to the capture stream.
            this.captureStream.write(byt);
        }

        @Override
        public void flush() throws IOException {
            super.flush();
            this.targetStream.flush();
            this.captureStream.flush();
        }

        @Override
        public void close() throws IOException {
            super.close();
            this.targetStream.close();
            this.captureStream.close();
        }

        public boolean isReady() { return true; }
        public void setWriteListener(WriteListener writeListener) { throw new UnsupportedOperationException(); }
    }


    /**
     * Shared by all request threads, and getAndIncrement gives each logged exchange a distinct
     * number from 0 upward, as in http-incoming-0, http-incoming-1.
     */
    private AtomicLong requestIndex = new AtomicLong(0L);

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Multipart bodies are skipped, so binary uploads are neither buffered nor logged as text;
        // non-/api paths are skipped entirely.
        if (isMultiPart(request)
                || !isApiCall(request)) {
            // Do not log multi-part content or non-API calls
            chain.doFilter(request, response);
            return;
        }

        String requestName = "http-incoming-" + requestIndex.getAndIncrement();
        long timestamp = System.nanoTime();
        // Slashes become underscores, so "/api/v1/x" gives "_api_v1_x" and an MDC value like
        // "<nanoTime>_in__api_v1_x".
        String requestUriSuffix = ((HttpServletRequest) request).getRequestURI().replaceAll("/", "_");

        // Building the wrapper reads the whole request body before the chain runs.
        HijackedRequest httpRequest = new HijackedRequest(requestName, (HttpServletRequest) request);
        HijackedResponse httpResponse = new HijackedResponse(requestName, httpRequest.getProtocol(), (HttpServletResponse) response);

        MDC.put("wsmContextId", timestamp + "_in_" + requestUriSuffix);

        // Logged before the handler runs, so the log shows the request as it arrived even if the
        // handler later fails.
        logRequest(httpRequest);

        // Even if the chain throws, the response is logged and the MDC entry leaves this thread.
        try {
            chain.doFilter(httpRequest, httpResponse);
        } finally {
            logResponse(httpResponse);

            MDC.remove("wsmContextId");
        }
    }

    private boolean isApiCall(ServletRequest request) {
        HttpServletRequest req = (HttpServletRequest) request;
        // Plain prefix match on the request URI, which includes any context path.
        return req.getRequestURI().startsWith("/api");
    }

    private boolean isMultiPart(ServletRequest request) {
        HttpServletRequest req = (HttpServletRequest) request;
        String contentType = req.getHeader("Content-Type");
        // Substring match, so a value such as "multipart/form-data; boundary=xyz" also counts as
        // multipart.
        return contentType != null && contentType.contains("multipart/form-data");
    }

    private void logRequest(HijackedRequest request) {
        logRequestFirstLine(request);
        logRequestHeader(request);
        logRequestBody(request);
    }

    private void logResponse(HijackedResponse response) throws IOException {
        logResponseFirstLine(response);
        logResponseHeader(response);
        logResponseBody(response);
    }

    private void logRequestFirstLine(HijackedRequest request) {
        String firstLine = String.join(" ",
                request.getMethod(),
                request.getRequestURI(),
                request.getProtocol()
        );
        // The control text shows the CR LF that ends the line on the wire, for example
        // http-incoming-0 >> "GET /api/x HTTP/1.1[\r][\n]".
        logRequestLine(request.getName(), firstLine, "[\\r][\\n]");
    }

    private void logRequestHeader(HijackedRequest request) {
        // -1 means the length is unknown, and a Content-Length header sent by the client is also
        // printed again in the header loop below.
        if (request.getContentLength() != -1) {
            logRequestLine(request.getName(), "Content-Length: " + request.getContentLength(), "[\\r][\\n]");
        }
        Collections.list(request.getHeaderNames()).forEach(
                headerName -> logRequestLine(request.getName(), headerName + ": " + request.getHeader(headerName), "[\\r][\\n]")
        );
        // An empty line marks the end of the headers, as it does on the wire.
        logRequestLine(request.getName(), "", "[\\r][\\n]");
    }

    private void logRequestBody(HijackedRequest request) {
        // Reads from a fresh copy of the buffered body, leaving the handler its own stream, and
        // the last line gets no [\n] marker: the body "a\nb" logs "a[\n]" then "b".
        List<String> lines = request.getReader().lines().collect(Collectors.toList());
        for (int i = 0; i < lines.size(); i++) {
            logRequestLine(request.getName(), lines.get(i), i == lines.size() - 1 ? "" : "[\\n]");
        }
    }

    private void logRequestLine(String requestName, String line, String control) {
        String logLine = requestName + " >> \"" + line + control + "\"";
        log.debug(logLine);
    }

    private void logResponseFirstLine(HijackedResponse response) {
        // By now the chain has finished, so this is the status the handler set.
        String firstLine = String.join(" ", response.getProtocol(), "" + response.getStatus());
        logResponseLine(response.getName(), firstLine, "[\\r][\\n]");
    }

    private void logResponseHeader(HijackedResponse response) throws IOException {
        // The value is the character count of the decoded captured body, not any Content-Length
        // header the response carries.
        logResponseLine(response.getName(), "Content-Length: " + response.getBody().length(), "[\\r][\\n]");
        response.getHeaderNames().forEach(
                headerName -> logResponseLine(response.getName(), headerName + ": " + response.getHeader(headerName), "[\\r][\\n]")
        );
        logResponseLine(response.getName(), "", "[\\r][\\n]");
    }

    private void logResponseBody(HijackedResponse response) throws IOException {
        // Splits the decoded body into lines and marks them the same way as the request body, with
        // every line but the last ending in [\n].
        try (BufferedReader br = new BufferedReader(new StringReader(response.getBody()))) {
            List<String> lines = br.lines().collect(Collectors.toList());
            for (int i = 0; i < lines.size(); i++) {
                logResponseLine(response.getName(), lines.get(i), i == lines.size() - 1 ? "" : "[\\n]");
            }
        }
    }

    private void logResponseLine(String requestName, String line, String control) {
        String logLine = requestName + " << \"" + line + control + "\"";
        log.debug(logLine);
    }
}
