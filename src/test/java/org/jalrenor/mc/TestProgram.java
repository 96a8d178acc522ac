package org.jalrenor.mc;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts, once per JVM, the platform stand-in and the program (through its main, in a separate process, with
 * the product home set by JFMC_HOME and the HTTP wire log filter on) against PostgreSQL at 127.0.0.1:5432, database
 * mc_test, which it empties first.
 */
public final class TestProgram {

    /**
     * Bearer token values that tests pass to call; SystemProbesTest relies on ADMIN_TOKEN passing
     * the admin check.
     */
    public static final String ADMIN_TOKEN = "admin-token";
    public static final String USER_TOKEN = "user-token";
    public static final String SERVICE_ADMIN_TOKEN = "service-token";

    /**
     * Used both to empty the database here and, through system.yaml, by the program itself.
     */
    public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/mc_test";
    public static final String DB_USER = "mc";
    public static final String DB_PASSWORD = "mc";

    /**
     * Applies to each wait in start separately, not to the whole start.
     */
    private static final Duration START_TIMEOUT = Duration.ofSeconds(180);
    /**
     * One client shared by all calls; a connection attempt fails after 10 seconds.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Process state is guarded by the synchronized start and stop; program also serves as the
     * started flag.
     */
    private static Process standIn;
    private static Process program;
    private static int standInPort;
    private static int programPort;
    private static Path home;

    public record Response(int status, String body) {
    }

    private TestProgram() {
    }

    public static synchronized void start() {
        // program is non-null once its process has been launched, which makes every later call
        // return at once.
        if (program != null) {
            return;
        }
        try {
            // Runs first, so each test JVM starts on an empty database.
            emptyDatabase();
            home = Files.createTempDirectory("mc-home");
            // Each port comes from briefly binding port 0 and is released before the process binds
            // it.
            standInPort = freePort();
            programPort = freePort();
            // Registered before any launch, so both processes are ended when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(TestProgram::stop));
            standIn = startProcess(standInCommand(standInPort), home, home.resolve("stand-in.out"));
            waitUntil(() -> get(standInUrl()) > 0, standIn, home.resolve("stand-in.out"));
            writeSystemYaml(home, standInUrl(), programPort);
            program = startProcess(programCommand(), home, home.resolve("program.out"));
            // Readiness must answer exactly 200.
            waitUntil(() -> get(baseUrl() + "/api/v1/system/readiness") == 200, program, home.resolve("program.out"));
            waitUntil(() -> callStandIn("GET", "/control/state", null).body().contains("\"jfmc@"), program,
                    home.resolve("program.out"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * CASCADE removes every object in public; both statements go in one execute call.
     */
    private static void emptyDatabase() {
        try (Connection connection = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
             Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        for (Process process : new Process[] {program, standIn}) {
            if (process != null && process.isAlive()) {
                process.destroy();
                try {
                    process.waitFor(java.util.concurrent.TimeUnit.SECONDS.toMillis(30), java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                process.destroyForcibly();
            }
        }
    }

    /** The command that starts the stand-in; its arguments are those of stubs/platform/PlatformStandIn.java. */
    static List<String> standInCommand(int port) {
        return List.of(javaBinary(), "stubs/platform/PlatformStandIn.java", "--port", String.valueOf(port));
    }

    /**
     * Reuses the test class path, preferring the one Surefire reports, so the child sees the same
     * classes as the tests.
     */
    private static List<String> programCommand() {
        return List.of(javaBinary(), "-cp", System.getProperty("surefire.test.class.path",
                        System.getProperty("java.class.path")),
                MissionControlApplication.class.getName());
    }

    /** Starts one more program, with a home of its own, whose local platform does not answer; the caller ends it. */
    public static Process startProgramWithoutPlatform() throws IOException {
        // A separate home keeps its system.yaml and output apart from those of the shared program.
        Path otherHome = Files.createTempDirectory("mc-home");
        // Both ports come from freePort and are released, so nothing listens at the router URL.
        writeSystemYaml(otherHome, "http://127.0.0.1:" + freePort() + "/", freePort());
        return startProcess(programCommand(), otherHome, otherHome.resolve("program.out"));
    }

    /**
     * Writes the router URL, the database settings and the program port; the trailing empty string
     * ends the file with a newline.
     */
    private static void writeSystemYaml(Path home, String routerUrl, int programPort) throws IOException {
        Path etc = Files.createDirectories(home.resolve("var").resolve("etc"));
        Files.writeString(etc.resolve("system.yaml"), String.join("\n",
                "shared:",
                "  router:",
                "    url: " + routerUrl,
                "  database:",
                "    url: " + DB_URL,
                "    username: " + DB_USER,
                "    password: " + DB_PASSWORD,
                "mc:",
                "  port: " + programPort,
                "  runMode:",
                "    wireStubMapping: true",
                ""));
    }

    /**
     * Ends with a slash, whereas baseUrl does not, because call appends paths that begin with /.
     */
    public static String standInUrl() {
        return "http://127.0.0.1:" + standInPort + "/";
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + programPort;
    }

    public static Path home() {
        return home;
    }

    public static Response call(String method, String path, String token, String jsonBody) {
        return send(method, baseUrl() + path, token, jsonBody);
    }

    public static Response callStandIn(String method, String path, String jsonBody) {
        // Strips one leading slash to avoid a double slash, e.g. /control/state becomes
        // <standInUrl>control/state.
        return send(method, standInUrl() + (path.startsWith("/") ? path.substring(1) : path), null, jsonBody);
    }

    private static Response send(String method, String url, String token, String jsonBody) {
        // Any method is allowed; without JSON an empty body is sent, and each request times out
        // after 60 seconds.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(jsonBody));
        if (jsonBody != null) {
            request.header("Content-Type", "application/json");
        }
        if (token != null) {
            // A null token sends no Authorization header, which tests use for anonymous calls.
            request.header("Authorization", "Bearer " + token);
        }
        try {
            // Every status, including 4xx and 5xx, is returned; only transport failures become
            // IllegalStateException.
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Response(response.statusCode(), response.body());
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + url, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static Process startProcess(List<String> command, Path home, Path output) throws IOException {
        // The caller's list is copied into a mutable one, and output and errors share one file
        // that waitUntil shows on failure.
        ProcessBuilder builder = new ProcessBuilder(new ArrayList<>(command))
                .redirectErrorStream(true)
                .redirectOutput(output.toFile());
        // The child finds its home through JFMC_HOME; the rest of the environment is inherited.
        builder.environment().put("JFMC_HOME", home.toString());
        return builder.start();
    }

    /**
     * Returns the status, or -1 when the request cannot be made, so waits can poll a server that
     * is not up yet.
     */
    private static int get(String url) {
        try {
            return HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).GET().build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * Polls every 500 ms. On process exit or after the 180-second limit, it stops both processes
     * and fails with the command line and captured output.
     */
    private static void waitUntil(java.util.function.BooleanSupplier ready, Process process, Path output)
            throws IOException {
        long deadline = System.nanoTime() + START_TIMEOUT.toNanos();
        while (!ready.getAsBoolean()) {
            if (!process.isAlive() || System.nanoTime() > deadline) {
                stop();
                throw new IllegalStateException("Did not start: " + String.join(" ", process.info().commandLine()
                        .orElse("")) + "\n" + Files.readString(output));
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Port 0 lets the operating system choose; the socket is closed before the port is used.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Uses the same Java installation as the running tests.
     */
    private static String javaBinary() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }
}
