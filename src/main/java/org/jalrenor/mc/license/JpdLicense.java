/*
 * Immutable license record for one JPD. validThrough and nodeId may be null.
 */
package org.jalrenor.mc.license;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class JpdLicense {
    Long jpdId;
    @Nullable
    LocalDate validThrough;
    LicenseType type;
    String licensedTo;
    String licenseHash;
    @Nullable
    String nodeId;
}
