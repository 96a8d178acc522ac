package org.jalrenor.mc.jpd;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.clients.registration.Credentials;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.jpd.model.Jpd;

/**
 * Resets the project allotment of a JPD that is no longer managed here. Legacy services have no
 * allotment. The JPD is already deleted when this runs, so an unreachable JPD is only logged.
 */
@Slf4j
@RequiredArgsConstructor
public class JpdProjectAllotmentHandler {

    private final RemoteJpdClientProvider remoteJpdClientProvider;

    public void resetProjectAllotment(Jpd jpd) {
        // Legacy services are skipped and never contacted here.
        if (jpd.isLegacy()) {
            return;
        }
        // Only URL and REST failures are caught. Any other exception still reaches the caller.
        try {
            remoteJpdClientProvider.get(JpdBaseUrl.ofPlatform(jpd.getUrl()), Credentials.none()).resetProjectAllotment();
        } catch (InvalidJpdBaseUrlException | RestException e) {
            // Only the message is logged, without the stack trace.
            log.warn("Could not reset the project allotment of JPD {} ({}): {}", jpd.getName(), jpd.getUrl(), e.getMessage());
        }
    }
}
