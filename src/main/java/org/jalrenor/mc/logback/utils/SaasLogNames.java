/*
 * Maps each of four log kinds to its fixed file name, read through the Lombok-generated getLogName
 * getter.
 */
package org.jalrenor.mc.logback.utils;

import lombok.Getter;

@Getter
public enum SaasLogNames {

  SERVICE_LOG("mc-service.log"),
  REQUEST_LOG("mc-request.log"),
  REQUEST_OUT_LOG("mc-request-out.log"),
  ERROR_LOG("mc-error.log");

  private final String logName;

  SaasLogNames(String logName) {
    this.logName = logName;
  }
}
