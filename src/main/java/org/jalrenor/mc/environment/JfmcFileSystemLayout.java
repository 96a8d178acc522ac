/*
 * Builds the path tree under the product home once, without touching the disk; each nested class
 * resolves its own fixed subfolder names and only work creates anything. For home /opt/mc,
 * systemYaml is /opt/mc/var/etc/system.yaml and logbackXml is /opt/mc/var/etc/mc/logback.xml.
 */
package org.jalrenor.mc.environment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;

/**
 * Where things live under the product home: var/etc/system.yaml, var/etc/mc/logback.xml, var/log and
 * var/work.
 */
public class JfmcFileSystemLayout {

    @Getter
    private final Path home;
    private final Var var;

    public JfmcFileSystemLayout(Path home) {
        this.home = home;
        this.var = new Var(home.resolve("var"));
    }

    public Var var() {
        return var;
    }

    public static class Var {
        private final Path path;
        private final Etc etc;

        Var(Path path) {
            this.path = path;
            this.etc = new Etc(path.resolve("etc"));
        }

        public Etc etc() {
            return etc;
        }

        /**
         * Only resolves the path; the log folder is neither created nor checked.
         */
        public Path logs() {
            return path.resolve("log");
        }

        /**
         * The work folder of the given name, created when missing.
         */
        public Path work(String name) {
            Path work = path.resolve("work").resolve(name);
            try {
                // Creates missing parents too and returns the path when the folder already exists;
                // a regular file in its place or a denied write ends as UncheckedIOException.
                return Files.createDirectories(work);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static class Etc {
        private final Path path;
        private final JfmcServer jfmcServer;

        Etc(Path path) {
            this.path = path;
            this.jfmcServer = new JfmcServer(path.resolve("mc"));
        }

        public Path systemYaml() {
            return path.resolve("system.yaml");
        }

        public JfmcServer jfmcServer() {
            return jfmcServer;
        }
    }

    public static class JfmcServer {
        private final Path path;

        JfmcServer(Path path) {
            this.path = path;
        }

        public Path logbackXml() {
            return path.resolve("logback.xml");
        }
    }
}
