/*
 * Registers, updates and unregisters platform JPDs. Register and update first call the remote JPD
 * through a client from the provider, so if that call throws, nothing is stored. They then write
 * through the JPD write repository and announce JpdsChanged on the cluster event bus. Delete only
 * calls the remote JPD, with no credentials, and logs the failures it catches. The static helpers
 * build credentials and updated JPDs and are shared with the legacy strategy.
 */
package org.jalrenor.mc.jpd;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.clients.registration.Credentials;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.primitives.JpdId;

/**
 * Registers platform JPDs: the JPD is told about this service with the caller's credentials, then
 * stored.
 */
@Slf4j
@RequiredArgsConstructor
public class RegisterJpdStrategy {

    private final ClusterEventBus eventBus;
    private final JpdReadRepository jpdReadRepository;
    private final JpdWriteRepository jpdWriteRepository;
    private final RemoteJpdClientProvider remoteJpdClientProvider;
    private final ProjectService projectService;

    public Jpd register(ChangeRequest changeRequest, boolean isSaas) throws InvalidJpdBaseUrlException {
        // ofPlatform parses the URL as a platform base URL; its raw value, not the request text,
        // is what gets stored.
        JpdBaseUrl baseUrl = JpdBaseUrl.ofPlatform(changeRequest.getUrl());
        remoteJpdClientProvider.get(baseUrl, credentials(changeRequest)).register(changeRequest.getName(), isSaas);
        Jpd jpd = Jpd.builder()
                .name(changeRequest.getName())
                .url(baseUrl.getRawValue())
                .legacy(false)
                .saas(isSaas)
                .tags(changeRequest.getTags())
                .build();
        jpdWriteRepository.addJpd(jpd);
        eventBus.submit(JpdsChanged.INSTANCE);
        // Looks the JPD up by the id held by jpd after addJpd, and falls back to the built object
        // when the read finds nothing.
        return jpdReadRepository.findByJpdId(JpdId.of(jpd.getId())).orElse(jpd);
    }

    /**
     * With new credentials the JPD is registered again under the new name; without, only the stored
     * JPD changes. A changed URL drops the tokens held for the old one.
     */
    public void update(ChangeRequest changeRequest, Jpd currentJpd) throws InvalidJpdBaseUrlException {
        JpdBaseUrl baseUrl = JpdBaseUrl.ofPlatform(changeRequest.getUrl());
        // Only a token, or a username and a password, triggers re-registration; a request with
        // just a username skips the remote call.
        if (!HasCredentials.noCredentials(changeRequest)) {
            remoteJpdClientProvider.get(baseUrl, credentials(changeRequest)).register(changeRequest.getName(), currentJpd.isSaas());
        }
        // Passing false stores the JPD as non-legacy.
        Jpd updatedJpd = updated(currentJpd, changeRequest, baseUrl, false);
        // Compared with the stored URL as a string, so any difference, even in form, takes the
        // token-removing path; that path needs the old URL rebuilt with the JPD's legacy flag.
        if (baseUrl.getRawValue().equals(currentJpd.getUrl())) {
            jpdWriteRepository.updateJpd(updatedJpd);
        } else {
            jpdWriteRepository.updateJpdAndRemoveTokens(JpdBaseUrl.create(currentJpd.getUrl(), currentJpd.isLegacy()), updatedJpd);
        }
        eventBus.submit(JpdsChanged.INSTANCE);
    }

    /**
     * Removes this service's registration from a deleted JPD. The JPD is already gone here, so an
     * unreachable JPD is only logged.
     */
    public void delete(Jpd jpd) {
        if (jpd.isLegacy()) {
            return;
        }
        try {
            remoteJpdClientProvider.get(JpdBaseUrl.ofPlatform(jpd.getUrl()), Credentials.none()).unregister();
        } catch (InvalidJpdBaseUrlException | RestException e) {
            log.warn("Could not remove the registration from JPD {} ({}): {}", jpd.getName(), jpd.getUrl(), e.getMessage());
        }
    }

    /**
     * Copies the token, username and password as given, including blanks or nulls.
     */
    static Credentials credentials(ChangeRequest changeRequest) {
        return Credentials.builder()
                .token(changeRequest.getToken())
                .username(changeRequest.getUsername())
                .password(changeRequest.getPassword())
                .build();
    }

    /**
     * Keeps the id and the saas flag of the current JPD; null tags keep the current tags, while an
     * empty set replaces them.
     */
    static Jpd updated(Jpd currentJpd, ChangeRequest changeRequest, JpdBaseUrl baseUrl, boolean legacy) {
        return Jpd.builder()
                .id(currentJpd.getId())
                .name(changeRequest.getName())
                .url(baseUrl.getRawValue())
                .legacy(legacy)
                .saas(currentJpd.isSaas())
                .tags(changeRequest.getTags() != null ? changeRequest.getTags() : currentJpd.getTags())
                .build();
    }
}
