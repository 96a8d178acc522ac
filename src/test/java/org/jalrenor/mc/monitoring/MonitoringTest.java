package org.jalrenor.mc.monitoring;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.UUID;
import java.util.function.Predicate;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.TestProgram.Response;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.jalrenor.mc.TestProgram.ADMIN_TOKEN;
import static org.jalrenor.mc.TestProgram.SERVICE_ADMIN_TOKEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The monitors' jobs through the started program and the stand-in: what the stand-in JPDs report
 * reaches the endpoints once the JPDs are registered (registering polls at once).
 */
class MonitoringTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() {
        TestProgram.start();
    }

    @Test
    void serviceLicenseIsTheBestTypeAmongTheJpdsLicenses() throws Exception {
        String a = name();
        String b = name();
        String keyA = "key-" + a;
        installLicense(a, keyA, "ENTERPRISE_PLUS");
        installLicense(b, "key-" + b, "PRO");
        String jpdA = register(a);
        register(b);

        // The poll after registering runs asynchronously, so this waits until a's license row is
        // stored.
        await(() -> "ENTERPRISE_PLUS".equals(storedLicenseType(jpdA)), "licenses of " + jpdA + " stored");
        JsonNode service = json(TestProgram.call("GET", "/api/ui/v1/system/service", ADMIN_TOKEN, null));
        assertEquals("ENTERPRISE_PLUS", service.path("license").asText());
    }

    @Test
    void pdnUsageReportsWhatTheJpdsReport() throws Exception {
        // Months are taken in UTC, matching the repository's clock.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate lastMonth = today.minusMonths(1);
        String a = name();
        String b = name();
        // a reports 900 in all, 400 last month and 500 this month; b reports 70, 50 and 20.
        setUsage(a, 900, lastMonth, 400, today, 500);
        setUsage(b, 70, lastMonth, 50, today, 20);
        String jpdA = register(a);
        String jpdB = register(b);

        // This waits for b, registered last, and then assumes a is present too.
        JsonNode all = awaitJson("GET", "/api/ui/v1/system/usage/pdn", ADMIN_TOKEN, json -> jpd(json, jpdB) != null);
        JsonNode usageA = jpd(all, jpdA);
        assertEquals(a, usageA.path("jpd_name").asText());
        assertEquals(900, usageA.path("download_size").asLong());
        assertEquals(400, month(usageA, lastMonth));
        assertEquals(500, month(usageA, today));
        // The total is at least 900+70 because JPDs of other tests in the same database add to it.
        // The summary always has two months, the last and the current.
        assertTrue(all.path("summary").path("download_size").asLong() >= 970);
        assertEquals(2, all.path("summary").path("months").size());

        JsonNode top = json(TestProgram.call("GET", "/api/ui/v1/system/usage/pdn?top=100", ADMIN_TOKEN, null));
        // By this month's usage a's 500 outranks b's 20.
        assertTrue(index(top, jpdA) < index(top, jpdB), "ranked by this month's usage");
        JsonNode p2p = json(TestProgram.call("GET", "/api/ui/v1/system/usage/p2p", ADMIN_TOKEN, null));
        assertEquals(900, jpd(p2p, jpdA).path("download_size").asLong());
        // top is only accepted from 1 to 100.
        assertEquals(400, TestProgram.call("GET", "/api/ui/v1/system/usage/pdn?top=0", ADMIN_TOKEN, null).status());
        assertEquals(400, TestProgram.call("GET", "/api/ui/v1/system/usage/pdn?top=101", ADMIN_TOKEN, null).status());

        // The internal endpoint, with the service admin token, answers with the same figures.
        JsonNode internal = json(TestProgram.call("GET", "/api/internal/v1/system/usage/pdn", SERVICE_ADMIN_TOKEN, null));
        assertEquals(70, jpd(internal, jpdB).path("download_size").asLong());
        assertEquals(20, month(jpd(internal, jpdB), today));
    }

    @Test
    void aStoppedJpdIsOfflineAfterTheNextPoll() throws Exception {
        String a = name();
        String jpdA = register(a);
        // A deploy to a missing bucket serves as a probe: its body says "unavailable" only while
        // the JPD is offline.
        String deploy = "{\"jpd_id\":\"" + jpdA + "\",\"license_count\":1}";
        await(() -> !TestProgram.call("POST", "/api/v1/buckets/no-such-bucket/deploy", ADMIN_TOKEN, deploy)
                .body().contains("unavailable"), "JPD online");

        standIn("POST", "/control/jpd/" + a + "/stop", null);
        // Registering any JPD triggers a poll, so the stopped JPD is seen offline without waiting
        // for a scheduled run.
        register(name());
        await(() -> {
            Response refused = TestProgram.call("POST", "/api/v1/buckets/no-such-bucket/deploy", ADMIN_TOKEN, deploy);
            return refused.status() == 400 && refused.body().contains(jpdA + " is unavailable");
        }, "JPD offline");
    }

    private static String name() {
        return "mon-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String register(String name) throws Exception {
        Response response = TestProgram.call("POST", "/api/v1/jpds", ADMIN_TOKEN, "{\"name\":\"" + name + "\",\"url\":\""
                + TestProgram.standInUrl() + "jpd/" + name + "\",\"token\":\"" + ADMIN_TOKEN + "\"}");
        assertEquals(201, response.status(), response.body());
        return json(response).path("id").asText();
    }

    private static void installLicense(String jpd, String key, String type) {
        standIn("PUT", "/control/jpd/" + jpd + "/license_type", "{\"type\":\"" + type + "\"}");
        standIn("POST", "/jpd/" + jpd + "/api/v1/licenses", "{\"license_keys\":[\"" + key + "\"]}");
    }

    private static void setUsage(String jpd, long total, LocalDate lastMonth, long lastMonthSize, LocalDate today, long monthSize) {
        // The single year figure equals the overall total.
        standIn("PUT", "/control/jpd/" + jpd + "/pdn_usage", "{\"download_size\":" + total + ",\"months\":["
                + "{\"year\":" + lastMonth.getYear() + ",\"month\":" + lastMonth.getMonthValue() + ",\"download_size\":" + lastMonthSize + "},"
                + "{\"year\":" + today.getYear() + ",\"month\":" + today.getMonthValue() + ",\"download_size\":" + monthSize + "}],"
                + "\"years\":[{\"year\":" + today.getYear() + ",\"download_size\":" + total + "}]}");
    }

    private static void standIn(String method, String path, String body) {
        Response response = TestProgram.callStandIn(method, path, body);
        assertTrue(response.status() / 100 == 2, path + ": " + response.body());
    }

    private static JsonNode jpd(JsonNode usage, String jpdId) {
        for (JsonNode jpd : usage.path("jpds")) {
            if (jpdId.equals(jpd.path("jpd_id").asText())) {
                return jpd;
            }
        }
        return null;
    }

    private static int index(JsonNode usage, String jpdId) {
        for (int i = 0; i < usage.path("jpds").size(); i++) {
            if (jpdId.equals(usage.path("jpds").get(i).path("jpd_id").asText())) {
                return i;
            }
        }
        // fail is generic, so returning it compiles; it always throws first.
        return fail(jpdId + " missing in " + usage);
    }

    private static long month(JsonNode jpd, LocalDate date) {
        for (JsonNode month : jpd.path("months")) {
            if (month.path("year").asInt() == date.getYear() && month.path("month").asInt() == date.getMonthValue()) {
                return month.path("value").asLong();
            }
        }
        // -1 lets a missing month fail an equality check on any real size.
        return -1;
    }

    private static String storedLicenseType(String jpdId) {
        try (Connection connection = DriverManager.getConnection(TestProgram.DB_URL, TestProgram.DB_USER, TestProgram.DB_PASSWORD);
             PreparedStatement statement = connection.prepareStatement("SELECT type FROM mc_jpd_license WHERE jpd_ref = ?")) {
            // jpd_ref is the number after "JPD-", e.g. JPD-12 gives 12.
            statement.setLong(1, Long.parseLong(jpdId.substring("JPD-".length())));
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode json(Response response) throws Exception {
        // Any 2xx passes: 204 / 100 * 100 is 200.
        assertEquals(200, response.status() / 100 * 100, response.body());
        return JSON.readTree(response.body());
    }

    private static JsonNode awaitJson(String method, String path, String token, Predicate<JsonNode> done) throws Exception {
        // Polls every 500 ms for 90 s. The deadline is checked after each call, so one more call
        // can land past it.
        long deadline = System.currentTimeMillis() + 90_000;
        while (true) {
            JsonNode json = json(TestProgram.call(method, path, token, null));
            if (done.test(json)) {
                return json;
            }
            if (System.currentTimeMillis() > deadline) {
                return fail(path + " still answers " + json);
            }
            Thread.sleep(500);
        }
    }

    private static void await(java.util.function.BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 90_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for: " + what);
            }
            Thread.sleep(500);
        }
    }
}
