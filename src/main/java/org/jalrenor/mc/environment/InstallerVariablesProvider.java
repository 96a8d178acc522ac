/*
 * Resolves one absolute product home path and fails fast when neither source gives a non-blank
 * value.
 */
package org.jalrenor.mc.environment;

import java.nio.file.Path;

import lombok.experimental.UtilityClass;

/**
 * The product home comes from the system property jfmc.home or else the environment variable JFMC_HOME.
 */
@UtilityClass
public class InstallerVariablesProvider {

    public static final String HOME_SYSTEM_PROPERTY = "jfmc.home";
    public static final String HOME_ENV_VARIABLE = "JFMC_HOME";

    public static Path getHomePathOrFail() {
        String home = System.getProperty(HOME_SYSTEM_PROPERTY);
        // A blank system property counts as unset and falls through to the environment variable.
        if (home == null || home.isBlank()) {
            home = System.getenv(HOME_ENV_VARIABLE);
        }
        if (home == null || home.isBlank()) {
            throw new IllegalStateException("The product home is not set: set the environment variable "
                    + HOME_ENV_VARIABLE + " or the system property " + HOME_SYSTEM_PROPERTY);
        }
        // Relative paths resolve against the working directory and are normalized, e.g.
        // jfmc/../home run from /opt gives /opt/home.
        return Path.of(home).toAbsolutePath().normalize();
    }
}
