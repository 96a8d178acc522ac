/*
 * Runs the support-bundle endpoint of the started program end to end. Each test posts a JSON
 * config to PATH with the admin token, then looks at the zip it gets back or at the file the call
 * leaves under the program home. The first test seeds data with a bucket upload and two JPD
 * registrations. It unzips the bundle into a map from entry name to text, checks that the listed
 * sections exist, and checks that the database password, the bucket signature and license key
 * hashes appear only masked. The other tests check that DELETE removes the stored zip and that a
 * path-escaping id is refused.
 */
package org.jalrenor.mc.bucket;

import static org.jalrenor.mc.TestProgram.ADMIN_TOKEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jalrenor.mc.TestProgram;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Support bundles through the started program, after a bucket upload and two JPD registrations.
 */
class SupportBundleTest {
    private static final String PATH = "/api/v1/system/support/bundle";

    /**
     * TestProgram.start() has to run before any HTTP call in this class.
     */
    @BeforeAll
    static void start() {
        TestProgram.start();
    }

    @Test
    void bundleHoldsTheSectionsWithSecretsMasked() throws Exception {
        // Seeds state first so the data/ sections have something to check. The upload must answer
        // 201 before the bundle is generated.
        BucketFiles.Bucket bucket = BucketFiles.bucket(2);
        assertEquals(201, BucketFiles.upload("/api/v1/buckets", bucket).status());
        String jpdA = register();
        String jpdB = register();
        // A random id ties the manifest check to this run and keeps stored bundles from different
        // runs apart.
        String id = "bundle-" + UUID.randomUUID();

        HttpResponse<byte[]> response = generate("{\"id\":\"" + id + "\",\"name\":\"test\"}");
        // The failure message decodes the body as UTF-8, so an error response from the server
        // shows up readable.
        assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        Map<String, String> entries = unzip(response.body());

        // For these names the test checks only that the entry is there. Contents are checked below
        // for the sections that carry data or secrets.
        for (String name : new String[] {"manifest.json", "system/system-info.json", "system/installer-variables.properties",
                "thread-dumps/thread-dump-1.txt", "configuration/logback.xml", "configuration/application-settings.properties",
                "data/jpd-services.json", "data/jpd-service-nodes.json", "data/proxies.json", "data/jpd-issues.json"}) {
            assertTrue(entries.containsKey(name), name + " in " + entries.keySet());
        }
        // Log file names are not fixed, so the test only requires at least one entry under the
        // logs/ prefix.
        assertTrue(entries.keySet().stream().anyMatch(name -> name.startsWith("logs/")), entries.keySet().toString());
        assertTrue(entries.get("manifest.json").contains(id));
        // system.yaml must show the masked form and must not contain TestProgram.DB_PASSWORD in
        // clear.
        assertTrue(entries.get("configuration/system.yaml").contains("password: *****"));
        assertFalse(entries.get("configuration/system.yaml").contains("password: " + TestProgram.DB_PASSWORD));
        assertTrue(entries.get("data/jpds.json").contains(jpdA) && entries.get("data/jpds.json").contains(jpdB));
        assertTrue(entries.get("data/license-buckets.json").contains(bucket.identifier()));
        // The bucket identifier must be listed, but the text "signature-" followed by that
        // identifier must not appear.
        assertFalse(entries.get("data/license-buckets.json").contains("signature-" + bucket.identifier()));
        String licenses = entries.get("data/managed-licenses.json");
        // Each license key is checked through its SHA-256 hex from BucketFiles.sha256Hex. None of
        // those hashes may appear, while the mask must.
        for (String key : bucket.licenseKeys()) {
            assertFalse(licenses.contains(BucketFiles.sha256Hex(key)));
        }
        assertTrue(licenses.contains("*****"));
    }

    @Test
    void deleteRemovesTheStoredBundle() throws Exception {
        String id = "bundle-" + UUID.randomUUID();
        // Logs are switched off in the parameters. This test needs only a 200 and the stored file,
        // not the bundle contents.
        assertEquals(200, generate("{\"id\":\"" + id + "\",\"parameters\":{\"logs\":{\"include\":false}}}").statusCode());
        Path file = TestProgram.home().resolve("var/work/support-bundle/" + id + ".zip");
        // The file has to exist before the DELETE, so its absence afterwards can only come from
        // the delete.
        assertTrue(Files.exists(file));

        assertEquals(204, TestProgram.call("DELETE", PATH + "/" + id, ADMIN_TOKEN, null).status());
        assertFalse(Files.exists(file));
    }

    @Test
    void anIdLeavingTheWorkFolderIsRefused() throws Exception {
        // Resolved under var/work/support-bundle, the id "../../etc/escaped" would land at
        // var/etc/escaped.zip. That is why the test checks that exact path is still absent after
        // the 400.
        assertEquals(400, generate("{\"id\":\"../../etc/escaped\"}").statusCode());
        assertFalse(Files.exists(TestProgram.home().resolve("var/etc/escaped.zip")));
    }

    /**
     * Posts the config with a 120-second timeout and reads the body as raw bytes, since a
     * successful answer is a zip archive.
     */
    private static HttpResponse<byte[]> generate(String config) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestProgram.baseUrl() + PATH))
                .timeout(Duration.ofSeconds(120))
                .header("Authorization", "Bearer " + ADMIN_TOKEN)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(config))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Reads each entry up to its end and stores it as UTF-8 text under its name. A repeated name
     * keeps the last entry. The map is only meant for the text checks above.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * Registers a JPD under a random 8-character name at TestProgram.standInUrl() + "jpd/" + name.
     * It returns the name, not the id, because the name is what the jpds.json check searches for.
     */
    private static String register() {
        String name = "sb-" + UUID.randomUUID().toString().substring(0, 8);
        TestProgram.Response response = TestProgram.call("POST", "/api/v1/jpds", ADMIN_TOKEN, BucketFiles.body(Map.of("name", name,
                "url", TestProgram.standInUrl() + "jpd/" + name, "token", ADMIN_TOKEN)));
        assertEquals(201, response.status(), response.body());
        return name;
    }
}
