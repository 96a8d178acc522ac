/*
 * Drives the program's access-federation endpoints against JPDs registered at
 * TestProgram.standInUrl(). Their federation configs are read and written through
 * TestProgram.callStandIn. Each test registers fresh JPDs with random names and may seed a
 * source's outbound servers with a PUT. It then calls star, candidates or full_sync and checks
 * both the program's JSON answer and what ended up in the JPD configs. The json helper asserts a
 * 2xx status before parsing, so a failed read reports the response body.
 */
package org.jalrenor.mc.federation;

import static org.jalrenor.mc.TestProgram.ADMIN_TOKEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.UUID;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.TestProgram.Response;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Access federation through the started program with stand-in JPDs, which keep the configs pushed to them.
 */
class FederationTest {
    /**
     * A single mapper, used only for readTree in json().
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * id is the one the program returned at registration, name is used in every per-JPD path, and
     * accessServiceId is the "jfac@" form built in register().
     */
    record Jpd(String id, String name, String accessServiceId) {
        String config() {
            return "/jpd/" + name + "/api/v1/federation/config";
        }
    }

    @BeforeAll
    static void start() {
        TestProgram.start();
    }

    @Test
    void starFromOneSourceToTwoTargetsKeepsUnknownServers() throws Exception {
        Jpd source = register();
        Jpd b = register();
        Jpd c = register();
        // Seeds the source with an outbound server the program does not know, so the test can
        // check that it survives the star.
        standIn("PUT", source.config(), "{\"federation\":{\"outbound\":{\"servers\":[{\"name\":\"jfac@elsewhere\","
                + "\"url\":\"https://elsewhere.example\"}]}}}");

        // The targets are b and c by id, plus one URL that matches no registered JPD. The report
        // must carry a WARNING naming that URL.
        JsonNode report = star(source, List.of(b, c), "https://unknown.example");
        assertTrue(report.toString().contains("\"WARNING\",\"message\":\"Ignoring unknown target https://unknown.example\""), report.toString());

        List<String> servers = new ArrayList<>();
        // Collects the outbound server names in config order. Since they are compared with a
        // sorted list, the config must hold b, c and the extra server in sorted order.
        json(TestProgram.callStandIn("GET", source.config(), null)).path("federation").path("outbound").path("servers")
                .forEach(server -> servers.add(server.path("name").asText()));
        assertEquals(Stream.of(b.accessServiceId(), c.accessServiceId(), "jfac@elsewhere").sorted().toList(), servers);
        JsonNode inbound = json(TestProgram.callStandIn("GET", b.config(), null)).path("federation").path("inbound");
        // Target b's first inbound mapping must come from the source's access service id.
        assertEquals(source.accessServiceId(), inbound.path("service_id_mapping").get(0).path("from").asText());

        JsonNode candidates = candidates(source);
        // The order of targets in the candidates is not fixed, so their ids are compared as sets.
        assertEquals(Set.of(b.id(), c.id()), Set.of(candidates.path("targets").get(0).path("id").asText(),
                candidates.path("targets").get(1).path("id").asText()));
        // Both targets share the same filter, so it appears at the top level as ["a*"]. Only the
        // second target's entities are checked.
        assertEquals("[\"USERS\",\"GROUPS\"]", candidates.path("targets").get(1).path("entities").toString());
        assertEquals("[\"a*\"]", candidates.path("permissions_filter").path("include").toString());
    }

    @Test
    void filtersAreLiftedOnlyWhenEqualForAllTargets() throws Exception {
        Jpd source = register();
        Jpd b = register();
        Jpd c = register();
        // b gets include pattern a* and c gets other*, so the two target filters differ.
        standIn("PUT", source.config(), "{\"federation\":{\"outbound\":{\"servers\":[" + server(b, "a*") + ","
                + server(c, "other*") + "]}}}");

        JsonNode candidates = candidates(source);
        assertEquals(Set.of("[\"a*\"]", "[\"other*\"]"),
                Set.of(candidates.path("targets").get(0).path("permissions_filter").path("include").toString(),
                        candidates.path("targets").get(1).path("permissions_filter").path("include").toString()));
        // Because the filters differ, the top-level permissions_filter is JSON null, while each
        // target keeps its own include list.
        assertTrue(candidates.path("permissions_filter").isNull());
    }

    @Test
    void candidatesOfAJpdThatIsDownCarryTheError() throws Exception {
        Jpd source = register();
        // Stops the source JPD through its control path. The finally block restarts it, so a
        // failed assertion does not leave it down for later tests.
        standIn("POST", "/control/jpd/" + source.name() + "/stop", null);
        try {
            JsonNode candidates = candidates(source);
            assertEquals(source.id(), candidates.path("source").path("id").asText());
            // Even with the source down, candidates still answers with the source id and an error
            // that starts with "Could not get configuration from" and the JPD name.
            assertTrue(candidates.path("error").asText().startsWith("Could not get configuration from " + source.name()));
        } finally {
            standIn("POST", "/control/jpd/" + source.name() + "/start", null);
        }
    }

    @Test
    void fullSyncReachesTheSource() throws Exception {
        Jpd source = register();
        // The target id "jfac@target" goes in the path. After a 204, the source's full_sync record
        // must list exactly that id.
        Response response = TestProgram.call("POST", "/api/ui/v1/federation/access/" + source.id() + "/full_sync/jfac@target",
                ADMIN_TOKEN, null);
        assertEquals(204, response.status(), response.body());
        assertEquals("[\"jfac@target\"]",
                json(TestProgram.callStandIn("GET", "/jpd/" + source.name() + "/api/v1/federation/full_sync", null))
                        .path("full_syncs").toString());
    }

    private static JsonNode star(Jpd source, List<Jpd> targets, String unknownUrl) throws Exception {
        List<String> entries = new ArrayList<>();
        targets.forEach(t -> entries.add("{\"id\":\"" + t.id() + "\"}"));
        entries.add("{\"url\":\"" + unknownUrl + "\"}");
        String body = "{\"source\":{\"id\":\"" + source.id() + "\"},\"targets\":[" + String.join(",", entries)
                + "],\"entities\":[\"USERS\",\"GROUPS\"],\"permissions_filter\":{\"include\":[\"a*\"],\"exclude\":[]}}";
        // Retries the star every 500 ms for up to 150 s, but only while the answer mentions "No
        // Access service known". Any other failure, or a passed deadline, fails the assertion at
        // once.
        long deadline = System.currentTimeMillis() + 150_000;
        while (true) {
            Response response = TestProgram.call("POST", "/api/ui/v1/federation/star", ADMIN_TOKEN, body);
            if (response.status() == 200) {
                return json(response);
            }
            assertTrue(response.body().contains("No Access service known") && System.currentTimeMillis() < deadline,
                    response.body());
            Thread.sleep(500);
        }
    }

    private static String server(Jpd target, String include) {
        // Builds one outbound server entry in the config format. The name is the target's access
        // service id, the url points at the target JPD, USERS are synced, and there is a single
        // include pattern.
        return "{\"name\":\"" + target.accessServiceId() + "\",\"url\":\"" + TestProgram.standInUrl() + "jpd/" + target.name()
                + "\",\"entity_types_to_sync\":[\"USERS\"],\"permission_filters\":{\"include_patterns\":[\"" + include + "\"]}}";
    }

    private static JsonNode candidates(Jpd source) throws Exception {
        return json(TestProgram.call("GET", "/api/ui/v1/federation/access/" + source.id() + "/candidates", ADMIN_TOKEN, null));
    }

    private static Jpd register() throws Exception {
        String name = "fed-" + UUID.randomUUID().toString().substring(0, 8);
        Response response = TestProgram.call("POST", "/api/v1/jpds", ADMIN_TOKEN, "{\"name\":\"" + name + "\",\"url\":\""
                + TestProgram.standInUrl() + "jpd/" + name + "\",\"token\":\"" + ADMIN_TOKEN + "\"}");
        assertEquals(201, response.status(), response.body());
        // Keeps the part of service_id after the first '@' and prefixes "jfac@". For example,
        // "x@abc" becomes "jfac@abc". With no '@', indexOf gives -1 and substring(0) keeps the
        // whole id.
        String serviceId = json(TestProgram.callStandIn("GET", "/jpd/" + name + "/api/v1/system/server_details", null))
                .path("service_id").asText();
        return new Jpd(json(response).path("id").asText(), name, "jfac@" + serviceId.substring(serviceId.indexOf('@') + 1));
    }

    private static void standIn(String method, String path, String body) {
        Response response = TestProgram.callStandIn(method, path, body);
        // status / 100 == 2 accepts every code from 200 to 299.
        assertTrue(response.status() / 100 == 2, path + ": " + response.body());
    }

    private static JsonNode json(Response response) throws Exception {
        // Integer division maps any 2xx to 200, for example 204 / 100 * 100 = 200. Any other
        // status fails with the body as the message.
        assertEquals(200, response.status() / 100 * 100, response.body());
        return JSON.readTree(response.body());
    }
}
