package org.jalrenor.mc.jpd;

import static org.jalrenor.mc.TestProgram.ADMIN_TOKEN;
import static org.jalrenor.mc.TestProgram.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.mc.TestProgram;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class JpdJobsTest {

    @BeforeAll
    static void start() {
        TestProgram.start();
    }

    /**
     * kind becomes a path segment of the URL, "jpd" or "legacy". credentials is a raw JSON
     * fragment spliced into the body, so its values must need no escaping.
     */
    static String register(String kind, String name, String credentials) {
        String url = TestProgram.standInUrl() + kind + "/" + name + "/";
        TestProgram.Response r = call("POST", "/api/v1/jpds", ADMIN_TOKEN,
                "{\"name\":\"" + name + "\",\"url\":\"" + url + "\"," + credentials + "}");
        assertEquals(201, r.status(), r.body());
        // The new id is read from the 201 body in the form JPD-<digits>.
        Matcher m = Pattern.compile("\"id\":\"(JPD-[0-9]+)\"").matcher(r.body());
        assertTrue(m.find(), r.body());
        return m.group(1);
    }

    public static String registerJpd(String name) {
        return register("jpd", name, "\"token\":\"" + ADMIN_TOKEN + "\"");
    }

    public static String unique(String prefix) {
        // Eight characters of a random UUID keep names apart across runs on a shared database.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void registerWithTokenAndRead() {
        String name = unique("east");
        String id = registerJpd(name);
        TestProgram.Response r = call("GET", "/api/v1/jpds/" + id, ADMIN_TOKEN, null);
        assertEquals(200, r.status(), r.body());
        assertTrue(r.body().contains("\"name\":\"" + name + "\"") && r.body().contains("\"legacy\":false"), r.body());
        assertTrue(TestProgram.callStandIn("GET", "/control/registrations", null).body().contains("/jpd/" + name + "/"));
    }

    @Test
    void registerLegacyWithPassword() {
        String id = register("legacy", unique("old"), "\"username\":\"admin\",\"password\":\"password\"");
        assertTrue(call("GET", "/api/v1/jpds/" + id, ADMIN_TOKEN, null).body().contains("\"legacy\":true"));
    }

    @Test
    void updateNameAndUrl() {
        String id = registerJpd(unique("west"));
        String name = unique("north");
        String url = TestProgram.standInUrl() + "jpd/" + name + "/";
        TestProgram.Response r = call("PUT", "/api/v1/jpds/" + id, ADMIN_TOKEN,
                "{\"name\":\"" + name + "\",\"url\":\"" + url + "\"}");
        assertEquals(204, r.status(), r.body());
        String body = call("GET", "/api/v1/jpds/" + id, ADMIN_TOKEN, null).body();
        // The JPD's URL must change along with its name.
        assertTrue(body.contains("\"name\":\"" + name + "\"") && body.contains("/jpd/" + name), body);
    }

    @Test
    void delete() {
        String id = registerJpd(unique("south"));
        assertEquals(204, call("DELETE", "/api/v1/jpds/" + id, ADMIN_TOKEN, null).status());
        assertEquals(404, call("GET", "/api/v1/jpds/" + id, ADMIN_TOKEN, null).status());
    }

    @Test
    void errors() {
        String url = TestProgram.standInUrl() + "jpd/x/";
        // Both token and username/password are rejected, and so are neither.
        assertEquals(400, call("POST", "/api/v1/jpds", ADMIN_TOKEN, "{\"name\":\"x\",\"url\":\"" + url
                + "\",\"token\":\"t\",\"username\":\"u\",\"password\":\"p\"}").status());
        assertEquals(400, call("POST", "/api/v1/jpds", ADMIN_TOKEN, "{\"name\":\"x\",\"url\":\"" + url + "\"}").status());
        // A malformed id gets 400, while a well-formed but unknown id gets 404.
        assertEquals(400, call("GET", "/api/v1/jpds/nonsense", ADMIN_TOKEN, null).status());
        assertEquals(404, call("GET", "/api/v1/jpds/JPD-987654321", ADMIN_TOKEN, null).status());
        // Port 1 on loopback is expected to refuse connections, so registration cannot reach the
        // JPD.
        TestProgram.Response unreachable = call("POST", "/api/v1/jpds", ADMIN_TOKEN,
                "{\"name\":\"gone\",\"url\":\"http://127.0.0.1:1/\",\"token\":\"t\"}");
        assertEquals(400, unreachable.status());
        assertTrue(unreachable.body().contains("Unable to add Platform Deployment"), unreachable.body());
        // A non-admin token gets 404 for JPD-1, not 403.
        assertEquals(404, call("GET", "/api/v1/jpds/JPD-1", TestProgram.USER_TOKEN, null).status());
    }
}
