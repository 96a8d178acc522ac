/*
 * Starts the service either standalone through main or deployed in a servlet container through
 * onStartup, and both paths first run the same steps before Spring. Those steps set up logging,
 * log and check node properties, open a plain driver DataSource and wait for the database to
 * answer. They then run the initializer and the data bootstrapper against it, and finally reload
 * the environment and cluster properties. Only after that does Spring Boot start, with config name
 * server.hidden.node, no banner, no startup info and security auto-configuration excluded.
 */
package org.jalrenor.mc;

import com.zaxxer.hikari.util.DriverDataSource;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.Pause;
import org.jalrenor.mc.data.bootstrap.DataBootstrapper;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.environment.DatasourceConfigurationProperties;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.environment.NodePropertiesChecker;
import org.jalrenor.mc.init.Initializer;
import org.jalrenor.mc.util.LogbackUtils;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceType;
import org.jalrenor.security.util.FipsMode;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.security.autoconfigure.SecurityAutoConfiguration;
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableAspectJAutoProxy(proxyTargetClass = true)
@SpringBootApplication(exclude = {SecurityAutoConfiguration.class, UserDetailsServiceAutoConfiguration.class})
@EnableScheduling
@EnableAsync
@Slf4j
@ComponentScan(basePackages = "org.jalrenor.mc", nameGenerator = MissionControlBeanUniqueNameGenerator.class)
public class MissionControlApplication extends SpringBootServletInitializer {

    public static final String SERVICE_NAME = "Mission Control";
    private static final int STARTUP_ERROR_EXIT_CODE = 1;

    public static void main(String[] args) {
        try {
            // Runs before Spring is built, so a failure here, such as the database still
            // unreachable after the retries, lands in the catch below.
            beforeStartup();
            SpringApplication springApplication = new SpringApplicationBuilder(MissionControlApplication.class)
                    .properties("spring.config.name:server.hidden.node")
                    .build();
            springApplication.setBannerMode(Banner.Mode.OFF);
            springApplication.setLogStartupInfo(false);
            springApplication.run(args);
        } catch (Exception e) {
            // Any startup exception, including one that SpringApplication.run rethrows, is logged
            // with its stack trace and exits the JVM with code 1.
            log.error("Fatal error during startup: {}. Exit now!", e.getMessage(), e);
            System.exit(STARTUP_ERROR_EXIT_CODE);
        }
    }

    // Order matters. Node properties are checked before they build the DataSource, initialization
    // comes before bootstrap, and the environment and cluster properties are reloaded only after
    // both have run against the database.
    private static void beforeStartup() throws IOException, DbTypeNotAllowedException {
        LogbackUtils.setupLogback();

        EnvironmentProvider environmentProvider = EnvironmentProvider.getInstance();
        NodeProperties nodeProperties = environmentProvider.getNodeProperties();
        logBanner(nodeProperties);
        nodeProperties.logProperties();

        NodePropertiesChecker nodePropertiesChecker = new NodePropertiesChecker();
        nodePropertiesChecker.check(nodeProperties);

        // DriverDataSource opens a new driver connection on each getConnection, with no pooling.
        // It is used only by these startup steps.
        var dataSource = getDataSource(nodeProperties);
        runInitialization(nodeProperties, dataSource);
        runBootstrap(environmentProvider, dataSource);
        environmentProvider.reload();

        ClusterProperties clusterProperties = environmentProvider.getClusterProperties();
        clusterProperties.reload();
        clusterProperties.logProperties();
    }

    private static String getPid() {
        try {
            // On platforms where the pid is not available, UnsupportedOperationException is logged
            // and the banner shows UNKNOWN.
            return String.valueOf(ProcessHandle.current().pid());
        } catch (UnsupportedOperationException e) {
            log.warn(e.getMessage(), e);
            return "UNKNOWN";
        }
    }

    private static void runBootstrap(EnvironmentProvider environmentProvider, DataSource dataSource) {
        log.info("Running bootstrap...");
        DataBootstrapper dataBootstrapper = new DataBootstrapper(
                environmentProvider.getJfmcFileSystem().getLayout(),
                dataSource
        );
        dataBootstrapper.run();
        log.info("Bootstrap done.");
    }

    private static void runInitialization(NodeProperties nodeProperties, DataSource dataSource) throws IOException,
            DbTypeNotAllowedException {
        log.info("Running initialization...");
        Initializer initializer = new Initializer(
                () -> NodeId.of(nodeProperties.getValue("shared.node.id")),
                dataSource);
        initializer.run();
        log.info("Initialization done.");
    }

    private static DataSource getDataSource(NodeProperties nodeProperties) {
        var configurationProperties = new DatasourceConfigurationProperties(nodeProperties);

        // An empty Properties object means only the URL, user name and password configure the
        // driver connection.
        var dataSource = new DriverDataSource(configurationProperties.getJdbcUrl(), configurationProperties.getDriverClassName(),
                new Properties(),
                configurationProperties.getUsername(), configurationProperties.getPassword());
        log.info("Checking database connection...");
        checkDatabaseConnection(dataSource);
        log.info("Connection to database successful");
        return dataSource;
    }

    private static void checkDatabaseConnection(final DataSource dataSource) {
        // Allows 5 attempts in total with 5 second pauses between them: 4 pauses, so about 20
        // seconds plus connect and validation time before giving up.
        int maxRetries = 5;
        int pauseSeconds = 5;
        int retryCount = 1;
        while (true) {
            try (Connection connection = dataSource.getConnection()) {
                // isValid waits up to 10 seconds. A false result is turned into an SQLException so
                // it takes the same retry path as a failed connect, and try-with-resources closes
                // the connection either way.
                if (connection.isValid(10)) {
                    // exit and return if connection is established
                    return;
                } else {
                    // connection is not valid - go to retry section
                    throw new SQLException("Connection is not valid");
                }
            } catch (SQLException e) {
                // Trace: attempts 1 to 4 fail, pause and increment. A failure on attempt 5 finds
                // retryCount at 5 and throws, wrapping the last SQLException.
                if (retryCount >= maxRetries) {
                    throw new UnrecoverableStartupException(MessageFormat.format("Failed to establish database connection after {0} retries", maxRetries), e);
                }
                log.warn("Failed to establish database connection. Will retry in {} seconds...", pauseSeconds, e);
                Pause.pause(pauseSeconds);
                retryCount++;
            }
        }

    }

    private static void logBanner(NodeProperties nodeProperties) {
        String version = nodeProperties.getValue("mc.version");
        String revision = nodeProperties.getValue("mc.revision");
        String home = nodeProperties.getValue("product.home");
        log.info("{} ({}) service initialization started. Version: {} Revision: {} PID: {} Home: {} MODE: {}",
                SERVICE_NAME, ServiceType.MISSION_CONTROL.getServiceIdPrefix(), version, revision, getPid(), home,
                FipsMode.getFipsMode());
    }

    @Override
    public void onStartup(ServletContext servletContext) throws ServletException {
        // In a servlet container main never runs, so the same steps run here before Spring Boot's
        // initializer. Checked failures become an unchecked startup exception.
        try {
            beforeStartup();
        } catch (IOException | DbTypeNotAllowedException e) {
            throw new UnrecoverableStartupException("Failure occurred during initialization.", e);
        }
        // Turns off Spring Boot's ErrorPageFilter registration for the deployed application.
        setRegisterErrorPageFilter(false);
        super.onStartup(servletContext);
    }

    // Overrides SpringBootServletInitializer.configure, so the deployed application gets the same
    // config name, banner, startup-info and source settings as main.
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.properties("spring.config.name:server.hidden.node")
                .bannerMode(Banner.Mode.OFF)
                .logStartupInfo(false)
                .sources(MissionControlApplication.class);
    }

    // Unchecked wrapper that carries a startup failure with its cause. Thrown under main, it
    // reaches the catch there and exits with code 1.
    private static class UnrecoverableStartupException extends RuntimeException {
        private UnrecoverableStartupException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
