/*
 * Runs against the shared program that TestProgram starts. It checks that the probe and service
 * endpoints answer 200 without a token, and that other endpoints answer 401 without a token or
 * with an unknown one and 200 with the admin token. It also checks that a separate instance whose
 * platform does not answer exits on its own.
 */
package org.jalrenor.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SystemProbesTest {

    @BeforeAll
    static void start() {
        // start returns at once when the program is already up, so test classes in the same JVM
        // share the processes.
        TestProgram.start();
    }

    @Test
    void openProbesAnswerWithoutToken() {
        assertEquals(200, TestProgram.call("GET", "/api/v1/system/ping", null, null).status());
        assertEquals(200, TestProgram.call("GET", "/api/v1/system/readiness", null, null).status());
        assertEquals(200, TestProgram.call("GET", "/api/v1/system/readiness?noCache=true", null, null).status());
        assertEquals(200, TestProgram.call("GET", "/api/v1/system/liveness", null, null).status());
        assertEquals(200, TestProgram.call("GET", "/api/v1/system/health_check/node", null, null).status());
        TestProgram.Response service = TestProgram.call("GET", "/api/v1/system/service", null, null);
        assertEquals(200, service.status());
        // The service description must carry an id beginning with jfmc@; the body is the failure
        // message.
        assertTrue(service.body().contains("\"id\":\"jfmc@"), service.body());
    }

    @Test
    void otherPathsNeedToken() {
        assertEquals(401, TestProgram.call("GET", "/api/v1/buckets", null, null).status());
        assertEquals(401, TestProgram.call("GET", "/api/v1/system/version", null, null).status());
        assertEquals(401, TestProgram.call("GET", "/api/v1/buckets", "unknown-token", null).status());
        assertEquals(200, TestProgram.call("GET", "/api/v1/system/version", TestProgram.ADMIN_TOKEN, null).status());
    }

    @Test
    void programEndsWhenBootstrapFails() throws Exception {
        Process other = TestProgram.startProgramWithoutPlatform();
        try {
            // Waits up to 120 seconds for the process to exit; destroyForcibly in finally ends it
            // even when the assertion fails.
            assertTrue(other.waitFor(120, TimeUnit.SECONDS), "the program kept running after its bootstrap failed");
        } finally {
            other.destroyForcibly();
        }
    }
}
