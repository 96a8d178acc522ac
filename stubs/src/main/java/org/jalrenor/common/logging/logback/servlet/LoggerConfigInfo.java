// Stands for the maker's common library: where a service's logback configuration file is.
package org.jalrenor.common.logging.logback.servlet;

import java.io.File;

import lombok.Value;

@Value
public class LoggerConfigInfo {
    String contextName;
    File logbackConfigFile;
}
