/*
 * Known service types, with a parser from text.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.extern.slf4j.Slf4j;

@Slf4j
enum ServiceType {
  UNKNOWN,
  ACCESS,
  ARTIFACTORY,
  XRAY,
  DISTRIBUTION,
  MISSION_CONTROL,
  ROUTER,
  INSIGHT_SERVER,
  FRONT_END,
  PIPELINES,
  EVENT,
  METADATA,
  JFCONNECT,
  REPLICATOR,
  INTEGRATION,
  OBSERVABILITY,
  TRACKER;

  /**
   * Matches constant names ignoring case, so "xray" gives XRAY; unmatched text, null included, is
   * logged at debug and becomes UNKNOWN instead of throwing.
   */
  static ServiceType parse(String value) {
    for (ServiceType type : values()) {
      if (type.name().equalsIgnoreCase(value)) {
        return type;
      }
    }
    log.debug("ServiceType not found for {}", value);
    return ServiceType.UNKNOWN;
  }
}
