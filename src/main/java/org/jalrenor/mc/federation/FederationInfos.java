package org.jalrenor.mc.federation;

import lombok.Value;

import org.jalrenor.mc.clients.federation.FederationConfigDto;
import org.jalrenor.mc.federation.model.FederalizableJpd;

/**
 * One JPD's configuration as pulled (DTO and model) and the model that will replace it.
 */
@Value
public class FederationInfos {
    /**
     * Model of one JPD's configuration, as pulled and as it is to become.
     */
    FederalizableJpd jpd;
    FederationConfigDto dtoConfig;
    FederationConfig oldConfig;
    /**
     * Starts equal to oldConfig but as a separate object. Only this one is rewritten, and it is
     * pushed only if it differs.
     */
    FederationConfig newConfig;
}
