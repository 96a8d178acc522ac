package org.jalrenor.mc.security;

import static org.jalrenor.mc.TestProgram.ADMIN_TOKEN;
import static org.jalrenor.mc.TestProgram.SERVICE_ADMIN_TOKEN;
import static org.jalrenor.mc.TestProgram.USER_TOKEN;
import static org.jalrenor.mc.TestProgram.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.TestProgram.Response;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The access jobs through the started program and the stand-in, and the 401/403/404 rules of the filters.
 */
class AccessJobsTest {

    @BeforeAll
    static void start() {
        TestProgram.start();
    }

    @Test
    void versionNeedsAnAdmin() {
        Response admin = call("GET", "/api/v1/system/version", ADMIN_TOKEN, null);
        assertEquals(200, admin.status());
        assertTrue(admin.body().contains("1.0.0"), admin.body());
        Response anonymous = call("GET", "/api/v1/system/version", null, null);
        assertEquals(401, anonymous.status());
        assertTrue(anonymous.body().contains("\"errors\""), anonymous.body());
        assertEquals(401, call("GET", "/api/v1/system/version", "no-such-token", null).status());
        // a public path hides the 403 as 404 while hide_unauthorized_resources is on
        Response user = call("GET", "/api/v1/system/version", USER_TOKEN, null);
        assertEquals(404, user.status());
        assertEquals("", user.body());
    }

    @Test
    void uiAndInternalPathsKeepTheirRealAnswers() {
        assertEquals(403, call("GET", "/api/ui/v1/onboarding", USER_TOKEN, null).status());
        assertEquals(401, call("GET", "/api/ui/v1/onboarding", null, null).status());
        assertEquals(403, call("GET", "/api/internal/v1/system/usage/pdn", USER_TOKEN, null).status());
        assertEquals(403, call("GET", "/api/internal/v1/system/usage/pdn", ADMIN_TOKEN, null).status());
        assertEquals(200, call("GET", "/api/internal/v1/system/usage/pdn", SERVICE_ADMIN_TOKEN, null).status());
    }

    @Test
    void onboardingIsWrittenAndReadBack() {
        assertEquals(204, call("PUT", "/api/ui/v1/onboarding", ADMIN_TOKEN, "{\"done\": true}").status());
        Response done = call("GET", "/api/ui/v1/onboarding", ADMIN_TOKEN, null);
        assertEquals(200, done.status());
        assertTrue(done.body().replace(" ", "").contains("\"done\":true"), done.body());

        assertEquals(204, call("PUT", "/api/ui/v1/onboarding", ADMIN_TOKEN, "{\"done\": false}").status());
        assertTrue(call("GET", "/api/ui/v1/onboarding", ADMIN_TOKEN, null).body().replace(" ", "").contains("\"done\":false"));

        assertEquals(400, call("PUT", "/api/ui/v1/onboarding", ADMIN_TOKEN, null).status());
    }

    @Test
    void requestLogNamesTheUser() throws Exception {
        assertEquals(200, call("GET", "/api/ui/v1/onboarding", ADMIN_TOKEN, null).status());
        Path requestLog = TestProgram.home().resolve("var/log/mc-request.log");
        boolean found = false;
        for (int i = 0; i < 50 && !found; i++) {
            List<String> lines = Files.exists(requestLog) ? Files.readAllLines(requestLog) : List.of();
            found = lines.stream().anyMatch(line -> line.contains("/api/ui/v1/onboarding") && line.contains("\"admin\""));
            if (!found) {
                Thread.sleep(200);
            }
        }
        assertTrue(found, "no request log line names the admin in " + requestLog);
    }
}
