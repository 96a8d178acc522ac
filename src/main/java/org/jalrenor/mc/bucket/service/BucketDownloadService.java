/*
 * Fetches an encrypted license bucket from a URL, decrypts it with a key, and parses the resulting
 * JSON into BucketMetadata. The download is an asynchronous GET on externalServiceRestExecutor.
 * The package-private downloadBucket blocks on it for at most the configured async timeout and
 * maps failures to ServiceException. Callers are expected to go download, then decryptBucket, then
 * getBucketContent.
 */
package org.jalrenor.mc.bucket.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.common.security.AesUtils;
import org.jalrenor.mc.common.util.IOUtils;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.service.exception.ServiceException;
import org.jalrenor.mc.service.exception.UnauthorizedServiceException;
import org.jalrenor.mc.service.model.BucketMetadata;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class BucketDownloadService {

    static final String DOWNLOAD_EXCEPTION_MESSAGE = "Your license bucket could not be downloaded. Please verify that the download URL is " +
            "correct and has not expired.";

    private final RestExecutor externalServiceRestExecutor;
    private final Timeouts timeouts;

    byte[] downloadBucket(String url) {
        try {
            // A malformed URL raises MalformedURLException, an IOException, so it ends up as the
            // same generic download message as a timeout.
            return downloadBucket(new URL(url)).get(timeouts.getAsyncTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (IOException | TimeoutException e) {
            throw new ServiceException(DOWNLOAD_EXCEPTION_MESSAGE, e);
        } catch (InterruptedException e) {
            log.warn("Call to download bucket interrupted: {}", e.getMessage(), e);
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A ServiceException raised inside deserialize, such as a null body, is rethrown as is
            // to keep its own message. Other causes get the generic message.
            if (cause instanceof ServiceException) {
                throw (ServiceException) cause;
            }
            throw new ServiceException(DOWNLOAD_EXCEPTION_MESSAGE, e);
        }
    }

    private CompletableFuture<byte[]> downloadBucket(URL url) {
        return externalServiceRestExecutor.execute(RestCall.builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(() -> url)
                .deserializer(this::deserialize)
                .callback(RestCallbacks.delegateError(error -> log.error("Error while downloading bucket.", error)))
                .build()
        );
    }

    /**
     * Reads the entire body into memory, and try-with-resources closes the stream afterwards.
     */
    private byte[] deserialize(RestCallResponse response) throws IOException {
        try (InputStream responseBody = response.getResponseBodyAsStream()) {
            if (responseBody == null) {
                throw new ServiceException("Unable to get bucket because the response is null.");
            }

            return IOUtils.readBytes(responseBody);
        }
    }

    /**
     * Any failure, including a bad key, becomes UnauthorizedServiceException. The decrypted bytes
     * are decoded with the platform default charset.
     */
    String decryptBucket(byte[] rawInput, String key) {
        try {
            AesUtils aesUtils = new AesUtils(key);
            return new String(aesUtils.decrypt(rawInput));
        } catch (Exception e) {
            throw new UnauthorizedServiceException("Can not decrypt bucket", e);
        }
    }

    public BucketMetadata getBucketContent(String content) {
        try {
            return ObjectMappers.objectMapper().readValue(content, BucketMetadata.class);
        } catch (IOException e) {
            throw new ServiceException("Can not parse bucket content", e);
        }
    }
}
