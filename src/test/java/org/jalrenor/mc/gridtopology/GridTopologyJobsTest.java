/*
 * Tests the topology REST API of the started program against two JPDs registered once before all
 * tests through JpdJobsTest helpers. body() builds the create or update JSON with both JPDs as
 * sites. create() posts it under a fresh random key and returns the key, so each test works on its
 * own topology. The tests cover conflict and bad-JPD rejection, a UTF-16 request body, list,
 * stats, read, update, delete, and the 409 when a JPD still used by a topology is deleted.
 */
package org.jalrenor.mc.gridtopology;

import static org.jalrenor.mc.TestProgram.ADMIN_TOKEN;
import static org.jalrenor.mc.TestProgram.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.jpd.JpdJobsTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GridTopologyJobsTest {

    /**
     * Set in start() and shared by every test. Topologies made by create() keep referring to these
     * ids.
     */
    static String first;
    static String second;

    @BeforeAll
    static void start() {
        TestProgram.start();
        first = JpdJobsTest.registerJpd(JpdJobsTest.unique("grid"));
        second = JpdJobsTest.registerJpd(JpdJobsTest.unique("grid"));
    }

    /**
     * A null key leaves out the "key" field entirely. Only the second site gets custom_data ("c").
     * For example, body(null, "n", "1", "2") starts with {"name":"n".
     */
    static String body(String key, String name, String jpdA, String jpdB) {
        return "{" + (key == null ? "" : "\"key\":\"" + key + "\",") + "\"name\":\"" + name + "\",\"description\":\"d\","
                + "\"custom_data\":\"{}\",\"sites\":[{\"jpd_id\":\"" + jpdA + "\"},{\"jpd_id\":\"" + jpdB + "\",\"custom_data\":\"c\"}]}";
    }

    static String create() {
        String key = "k" + UUID.randomUUID().toString().substring(0, 8);
        TestProgram.Response r = call("POST", "/api/v1/topologies", ADMIN_TOKEN, body(key, key, first, second));
        assertEquals(201, r.status(), r.body());
        // The created topology must echo its sites, checked here through the second JPD's id.
        assertTrue(r.body().contains("\"jpd_id\":\"" + second + "\""), r.body());
        return key;
    }

    @Test
    void createConflictAndInvalidJpd() {
        String key = create();
        // Reusing the key with a new name gives 409. A fresh key with site id "bad" gives 400.
        assertEquals(409, call("POST", "/api/v1/topologies", ADMIN_TOKEN, body(key, "other" + key, first, second)).status());
        assertEquals(400, call("POST", "/api/v1/topologies", ADMIN_TOKEN, body("n" + key, "n" + key, first, "bad")).status());
    }

    @Test
    void createFromUtf16Body() throws Exception {
        String key = "k" + UUID.randomUUID().toString().substring(0, 8);
        // The body is encoded in UTF-16 and the charset is named in Content-Type. Reading the name
        // back with its ü shows the program decoded the body in the declared charset.
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestProgram.baseUrl() + "/api/v1/topologies"))
                .header("Authorization", "Bearer " + ADMIN_TOKEN)
                .header("Content-Type", "application/json; charset=UTF-16")
                .POST(HttpRequest.BodyPublishers.ofString(body(key, "Z\u00fcrich " + key, first, second), StandardCharsets.UTF_16))
                .build();
        assertEquals(201, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        String read = call("GET", "/api/v1/topologies/" + key, ADMIN_TOKEN, null).body();
        assertTrue(read.contains("\"name\":\"Z\u00fcrich " + key + "\""), read);
    }

    @Test
    void listStatsAndRead() {
        String key = create();
        assertTrue(call("GET", "/api/v1/topologies", ADMIN_TOKEN, null).body().contains("\"key\":\"" + key + "\""));
        String stats = call("GET", "/api/v1/topologies/stats", ADMIN_TOKEN, null).body();
        assertTrue(stats.contains("\"grid_enabled\":true") && stats.contains("\"site_count\":"), stats);
        assertEquals(200, call("GET", "/api/v1/topologies/" + key, ADMIN_TOKEN, null).status());
        assertEquals(404, call("GET", "/api/v1/topologies/none-such", ADMIN_TOKEN, null).status());
    }

    @Test
    void updateThenRead() {
        String key = create();
        assertEquals(204, call("PUT", "/api/v1/topologies/" + key, ADMIN_TOKEN,
                "{\"name\":\"renamed" + key + "\",\"description\":\"new\",\"custom_data\":\"x\",\"sites\":[{\"jpd_id\":\"" + first + "\"}]}").status());
        String read = call("GET", "/api/v1/topologies/" + key, ADMIN_TOKEN, null).body();
        assertTrue(read.contains("\"name\":\"renamed" + key + "\"") && read.contains("\"description\":\"new\"")
                && !read.contains(second), read);
    }

    @Test
    void deleteThenRead() {
        String key = create();
        assertEquals(204, call("DELETE", "/api/v1/topologies/" + key, ADMIN_TOKEN, null).status());
        assertEquals(404, call("GET", "/api/v1/topologies/" + key, ADMIN_TOKEN, null).status());
    }

    @Test
    void jpdInTopologyCannotBeDeleted() {
        create();
        // create() puts first into a topology that is never deleted, so deleting that JPD must be
        // refused with 409.
        assertEquals(409, call("DELETE", "/api/v1/jpds/" + first, ADMIN_TOKEN, null).status());
    }
}
