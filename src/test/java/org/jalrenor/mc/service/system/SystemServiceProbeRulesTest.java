package org.jalrenor.mc.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zaxxer.hikari.util.DriverDataSource;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.Optional;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.service.NodeHealthCheckService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

/**
 * Readiness and liveness while the database answers, stops answering and answers again.
 */
class SystemServiceProbeRulesTest {

    private final SwitchedDataSource dataSource = new SwitchedDataSource();
    private final NodeHealthCheckService healthCheck =
            new NodeHealthCheckService(new ConcurrentTaskScheduler(), dataSource, Clock.systemUTC());
    private final NodeProperties nodeProperties = mock(NodeProperties.class);
    private final SystemService systemService = new SystemService(healthCheck, nodeProperties);

    @BeforeAll
    static void home() throws IOException {
        if (System.getProperty("jfmc.home") == null && System.getenv("JFMC_HOME") == null) {
            System.setProperty("jfmc.home", Files.createTempDirectory("mc-home").toString());
        }
    }

    @Test
    void probesFollowTheDatabase() throws InterruptedException {
        when(nodeProperties.getValue("mc.probes.liveness.failOnLongFailingReadiness.enabled")).thenReturn("true");
        when(nodeProperties.getValue("mc.probes.liveness.failOnLongFailingReadiness.failureDurationSecs")).thenReturn("1");

        assertFalse(systemService.readiness());
        assertEquals(Optional.of(SystemService.READINESS_WAS_NOT_TRIGGERED), systemService.liveness());

        assertTrue(systemService.readinessNoCache());
        assertTrue(systemService.readiness());
        assertEquals(Optional.empty(), systemService.liveness());

        dataSource.answering = false;
        assertFalse(systemService.readinessNoCache());
        assertFalse(systemService.readiness());
        assertEquals(Optional.empty(), systemService.liveness());
        Thread.sleep(2100);
        assertTrue(systemService.liveness().orElseThrow().contains("more than 1 seconds"));
        assertThrows(RuntimeException.class, healthCheck::pingDB);

        dataSource.answering = true;
        healthCheck.pingDB();
        assertTrue(systemService.readiness());
        assertEquals(Optional.empty(), systemService.liveness());
    }

    @Test
    void livenessIgnoresReadinessWhenTheRuleIsOff() {
        when(nodeProperties.getValue("mc.probes.liveness.failOnLongFailingReadiness.enabled")).thenReturn("false");
        dataSource.answering = false;
        assertEquals(Optional.empty(), systemService.liveness());
        assertFalse(systemService.readinessNoCache());
        assertEquals(Optional.empty(), systemService.liveness());
    }

    /** The test database, or a database that does not answer. */
    private static final class SwitchedDataSource implements DataSource {
        private final DataSource database = new DriverDataSource(TestProgram.DB_URL, "org.postgresql.Driver",
                new java.util.Properties(), TestProgram.DB_USER, TestProgram.DB_PASSWORD);
        private volatile boolean answering = true;

        @Override
        public Connection getConnection() throws SQLException {
            if (!answering) {
                throw new SQLException("Connection refused");
            }
            return database.getConnection();
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            return getConnection();
        }

        @Override
        public PrintWriter getLogWriter() {
            return null;
        }

        @Override
        public void setLogWriter(PrintWriter out) {
        }

        @Override
        public void setLoginTimeout(int seconds) {
        }

        @Override
        public int getLoginTimeout() {
            return 0;
        }

        @Override
        public Logger getParentLogger() {
            return Logger.getGlobal();
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            throw new SQLException("Not a wrapper");
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) {
            return false;
        }
    }
}
