/*
 * Registers JPDs with the program, switches them on and off through the control paths at
 * TestProgram.standInUrl(), and waits for the program to notice. The program learns a JPD's state
 * by polling, so registerLive and deployUntil repeat a deploy call every two seconds until the
 * expected status appears or WAIT_MILLIS passes. waitUntilReported polls the mc_jpd_license table
 * the same way. installedKeys reads the keys a JPD holds, so tests can compare what the program
 * deployed with what arrived.
 */
package org.jalrenor.mc.bucket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.jalrenor.mc.TestProgram.ADMIN_TOKEN;
import static org.jalrenor.mc.TestProgram.call;
import static org.jalrenor.mc.bucket.BucketFiles.body;
import static org.jalrenor.mc.bucket.BucketFiles.json;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.TestProgram.Response;

/** Stand-in JPDs registered with the program. */
final class Jpds {

    /**
     * Upper bound for each polling loop; with two-second pauses a loop tries about sixty times.
     */
    private static final long WAIT_MILLIS = 120_000;

    record Registered(String id, String name) {
    }

    private Jpds() {
    }

    /** Registers a stand-in JPD and waits until the program takes it for live, by deploying one license of a probe bucket. */
    static Registered registerLive(String name) {
        // The JPD's URL is a per-name path on the control server, and the admin token is passed as
        // the JPD's own token.
        Response registered = call("POST", "/api/v1/jpds", ADMIN_TOKEN, body(Map.of("name", name,
                "url", TestProgram.standInUrl() + "jpd/" + name + "/", "token", ADMIN_TOKEN)));
        assertThat(registered.status()).as(registered.body()).isIn(200, 201);
        String id = json(registered).get("id").asText();
        // A fresh one-license probe bucket proves liveness, so the caller's buckets spend no
        // licenses on it; the JPD ends up holding the probe's key.
        BucketFiles.Bucket probe = BucketFiles.bucket(1);
        assertThat(BucketFiles.upload("/api/v1/buckets", probe).status()).isEqualTo(201);
        deployUntil(probe.name(), id, 200);
        return new Registered(id, name);
    }

    /** Deploys one license until the program answers with the given status (a JPD's state is learnt by polling). */
    static Response deployUntil(String bucketName, String jpdId, int status) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            Response response = call("POST", "/api/v1/buckets/" + bucketName + "/deploy", ADMIN_TOKEN,
                    body(Map.of("jpd_id", jpdId, "license_count", 1)));
            // The status is checked after each call, so once the deadline passes the last answer
            // is asserted with its body shown; the loop ends either by passing or by failing, and
            // never runs on.
            if (response.status() == status || System.currentTimeMillis() > deadline) {
                assertThat(response.status()).as(response.body()).isEqualTo(status);
                return response;
            }
            pause();
        }
    }

    @SuppressWarnings("unchecked")
    static List<String> installedKeys(String name) {
        Response response = TestProgram.callStandIn("GET", "control/jpd/" + name + "/licenses", null);
        // convertValue turns the license_keys array into a List, which is copied into a new
        // ArrayList that callers may change.
        return new ArrayList<>((List<String>) BucketFiles.JSON.convertValue(json(response).get("license_keys"), List.class));
    }

    /** Waits until the license monitor has stored that a JPD reports the license hash. */
    static void waitUntilReported(String licenseHash) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // One connection and statement serve the whole wait, with the count rerun on each pass;
        // COUNT(*) always yields exactly one row, so rs.next() needs no check.
        try (Connection connection = DriverManager.getConnection(TestProgram.DB_URL, TestProgram.DB_USER, TestProgram.DB_PASSWORD);
             PreparedStatement select = connection.prepareStatement("SELECT COUNT(*) FROM mc_jpd_license WHERE license_hash = ?")) {
            select.setString(1, licenseHash);
            while (true) {
                try (ResultSet rs = select.executeQuery()) {
                    rs.next();
                    if (rs.getInt(1) > 0) {
                        return;
                    }
                }
                // The deadline is checked after the query, so a row that appears right at the
                // deadline is still found.
                assertThat(System.currentTimeMillis()).as("license hash reported in time").isLessThan(deadline);
                pause();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void stop(String name) {
        // The program sees the JPD as unavailable only after its own polling, which deployUntil
        // waits for.
        TestProgram.callStandIn("POST", "control/jpd/" + name + "/stop", null);
    }

    static void start(String name) {
        TestProgram.callStandIn("POST", "control/jpd/" + name + "/start", null);
    }

    private static void pause() {
        try {
            // Two seconds between polls in every loop here.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
