/*
 * Builds encrypted bucket files and exchanges them with the running program over HTTP for the
 * bucket tests. bucket assembles a map of license, pipeline and project fields, serializes it with
 * the shared ObjectMapper and encrypts it with AesUtils under KEY. The returned Bucket keeps the
 * plain keys and a random name beside the encrypted bytes, so tests can check answers against
 * them. upload wraps those bytes in a hand-built multipart body, download and serve move raw
 * bytes, and send turns an exchange into a TestProgram.Response. Checked failures are rethrown as
 * IllegalStateException, except in decrypt, which passes them on.
 */
package org.jalrenor.mc.bucket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.common.security.AesUtils;

/**
 * Makes bucket files the way the bucket endpoints read them (JSON encrypted with AesUtils and a key), and
 * uploads them.
 */
final class BucketFiles {

    /**
     * One mapper writes bucket content and request bodies and parses answers, both here and in the
     * test classes.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Every bucket built here is encrypted with this key, and upload(path, bucket) sends it
     * alongside the file; tests that send any other key expect the program to refuse the file.
     */
    static final String KEY = "bucket-test-key";
    /**
     * Values for valid_until, the first far in the future and the second in the past, so a bucket
     * can be built either usable or expired.
     */
    static final String VALID = "2099-12-31T00:00:00Z";
    static final String EXPIRED = "2000-01-01T00:00:00Z";

    /**
     * identifier is also written into the file, name travels only with the upload, licenseKeys are
     * the plain keys in file order, and file holds the encrypted bytes.
     */
    record Bucket(String identifier, String name, List<String> licenseKeys, byte[] file) {
    }

    private BucketFiles() {
    }

    /**
     * Keeps the first eight hex digits of a random UUID, so unique("bucket") gives "bucket-" plus
     * eight hex digits and tests against the same program do not collide on names or identifiers.
     */
    static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Keys of two lines, so that remove_new_line has something to remove. */
    static List<String> licenseKeys(int count) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The CRLF sits inside the key between two random UUIDs, so each key is unique and a
            // test can tell whether acquire returned it with or without the line break.
            keys.add("LICENSE-" + UUID.randomUUID() + "\r\n" + UUID.randomUUID());
        }
        return keys;
    }

    static Bucket bucket(int licenses) {
        return bucket(licenseKeys(licenses), VALID, 0, 0);
    }

    static Bucket bucket(List<String> keys, String validUntil, int executionNodes, int projects) {
        return bucket(unique("bucket"), keys, validUntil, executionNodes, projects);
    }

    /**
     * A LinkedHashMap keeps the fields in insertion order when serialized; quantity follows
     * keys.size(), so an empty list gives a zero-license bucket, and signature is derived from the
     * identifier alone.
     */
    static Bucket bucket(String identifier, List<String> keys, String validUntil, int executionNodes, int projects) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("subject", "Test subject");
        content.put("product_name", "Test product");
        content.put("product_id", 1);
        content.put("license_type", "ENTERPRISE");
        content.put("issued", "2024-01-01T00:00:00Z");
        content.put("valid_until", validUntil);
        content.put("quantity", keys.size());
        content.put("identifier", identifier);
        content.put("signature", "signature-" + identifier);
        List<Object> licenses = new ArrayList<>();
        // Each license pairs its key with the lowercase hex SHA-256 of its UTF-8 bytes, the same
        // value sha256Hex returns and waitUntilReported looks up.
        keys.forEach(key -> licenses.add(Map.of("key", key, "hash", sha256Hex(key))));
        content.put("licenses", licenses);
        // These two counts surface as pipelines/execution_nodes and projects/quantity in the
        // report checks.
        content.put("pipelines", Map.of("execution_nodes", executionNodes));
        content.put("projects", Map.of("quantity", projects));
        try {
            // The name is drawn fresh on every build, while the identifier comes from the caller
            // and may repeat, as when a test rebuilds a bucket under an existing identifier.
            return new Bucket(identifier, unique("name"), keys, encrypt(KEY, JSON.writeValueAsBytes(content)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Streams the plain bytes through AesUtils into memory; the output format is whatever AesUtils
     * writes, and decrypt must be given the same key to read it back.
     */
    static byte[] encrypt(String key, byte[] plain) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new AesUtils(key).writeToStreamEncrypted(new ByteArrayInputStream(plain), out);
            return out.toByteArray();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encrypt for a file the program returns and parses the result as JSON; checked
     * exceptions pass through, so the calling test declares throws Exception.
     */
    static JsonNode decrypt(String key, byte[] file) throws Exception {
        return JSON.readTree(new AesUtils(key).decrypt(file));
    }

    static String sha256Hex(String key) {
        try {
            // The digest is 32 bytes, so the result is always 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonNode json(TestProgram.Response response) {
        try {
            return JSON.readTree(response.body());
        } catch (IOException e) {
            // The body becomes the exception message, so a failed parse shows what the program
            // actually sent.
            throw new IllegalStateException(response.body(), e);
        }
    }

    /**
     * Serializes maps and lists into the JSON strings that TestProgram.call sends as request
     * bodies.
     */
    static String body(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POST multipart/form-data with the fields file, name and key, as the admin. */
    static TestProgram.Response upload(String path, byte[] file, String name, String key) {
        // The random UUID in the boundary makes it unlikely to occur inside the encrypted file
        // bytes.
        String boundary = "----bucket" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"bucket.json\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        // The file part is written as raw bytes between the UTF-8 head and tail; building the
        // whole body as a String would corrupt binary content.
        body.writeBytes(head.getBytes(StandardCharsets.UTF_8));
        body.writeBytes(file);
        // Each later part opens with the CRLF that closes the part before it, and the final
        // boundary ends in two dashes; name and key go as plain text fields, so a name with a
        // space reaches the server unchanged.
        String tail = "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key
                + "\r\n--" + boundary + "--\r\n";
        body.writeBytes(tail.getBytes(StandardCharsets.UTF_8));
        // Each request is bounded by a 60 second timeout and authorized with the admin token.
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestProgram.baseUrl() + path))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + TestProgram.ADMIN_TOKEN)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
        return send(request);
    }

    static TestProgram.Response upload(String path, Bucket bucket) {
        // Sends a built bucket with its own name and KEY.
        return upload(path, bucket.file(), bucket.name(), KEY);
    }

    /** GET as the admin, returning the raw bytes. */
    static byte[] download(String path) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestProgram.baseUrl() + path))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + TestProgram.ADMIN_TOKEN)
                .GET().build();
        try {
            // The body is read as bytes, not as a String, so the encrypted file arrives unchanged;
            // any status but 200 throws with the status and the body text.
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new IllegalStateException(response.statusCode() + " " + new String(response.body(), StandardCharsets.UTF_8));
            }
            return response.body();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Puts a file into the stand-in's file folder and gives its download URL. */
    static String serve(byte[] file) {
        // A random .bin name keeps files from different tests apart; the PUT must answer 204 or
        // this throws, and the returned files/ URL shares its base with the control/files/ path
        // the file was put to.
        String name = unique("file") + ".bin";
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestProgram.standInUrl() + "control/files/" + name))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(file)).build();
        TestProgram.Response response = send(request);
        if (response.status() != 204) {
            throw new IllegalStateException(response.toString());
        }
        return TestProgram.standInUrl() + "files/" + name;
    }

    /**
     * A new HttpClient is made per request, and the body is read as a String, which suits JSON
     * answers; binary downloads go through download instead.
     */
    private static TestProgram.Response send(HttpRequest request) {
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            return new TestProgram.Response(response.statusCode(), response.body());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
