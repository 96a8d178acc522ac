/*
 * Mirrors RegisterJpdStrategy for legacy services. URLs are parsed with JpdBaseUrl.create(url,
 * true) instead of ofPlatform, the remote call goes through the legacy client provider, and JPDs
 * are stored with legacy set. Register and update call the remote service before writing, then
 * announce JpdsChanged.
 */
package org.jalrenor.mc.jpd;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.LegacyClientProvider;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.primitives.JpdId;

/**
 * Registers legacy services, which are not platform deployments: the service is told about this
 * service with the caller's credentials, then stored as legacy.
 */
@Slf4j
@RequiredArgsConstructor
public class RegisterLegacyServiceStrategy {

    private final ClusterEventBus eventBus;
    private final JpdReadRepository jpdReadRepository;
    private final JpdWriteRepository jpdWriteRepository;
    private final LegacyClientProvider legacyClientProvider;

    public Jpd register(ChangeRequest changeRequest, boolean isSaas) throws InvalidJpdBaseUrlException {
        JpdBaseUrl baseUrl = JpdBaseUrl.create(changeRequest.getUrl(), true);
        // The remote registration happens before storing, so if it throws, no JPD is added.
        legacyClientProvider.get(baseUrl, RegisterJpdStrategy.credentials(changeRequest)).register(changeRequest.getName(), isSaas);
        Jpd jpd = Jpd.builder()
                .name(changeRequest.getName())
                .url(baseUrl.getRawValue())
                .legacy(true)
                .saas(isSaas)
                .tags(changeRequest.getTags())
                .build();
        jpdWriteRepository.addJpd(jpd);
        eventBus.submit(JpdsChanged.INSTANCE);
        // Looks the JPD up by the id held by jpd after addJpd; if the read finds nothing, the
        // built object is returned.
        return jpdReadRepository.findByJpdId(JpdId.of(jpd.getId())).orElse(jpd);
    }

    public void update(ChangeRequest changeRequest, Jpd currentJpd) throws InvalidJpdBaseUrlException {
        JpdBaseUrl baseUrl = JpdBaseUrl.create(changeRequest.getUrl(), true);
        // Re-registers only with a token or with a username and a password; otherwise only the
        // stored JPD changes.
        if (!HasCredentials.noCredentials(changeRequest)) {
            legacyClientProvider.get(baseUrl, RegisterJpdStrategy.credentials(changeRequest))
                    .register(changeRequest.getName(), currentJpd.isSaas());
        }
        Jpd updatedJpd = RegisterJpdStrategy.updated(currentJpd, changeRequest, baseUrl, true);
        if (baseUrl.getRawValue().equals(currentJpd.getUrl())) {
            jpdWriteRepository.updateJpd(updatedJpd);
        } else {
            // The old URL is rebuilt with the current JPD's own legacy flag, so its tokens are
            // removed under the URL's previous form.
            jpdWriteRepository.updateJpdAndRemoveTokens(JpdBaseUrl.create(currentJpd.getUrl(), currentJpd.isLegacy()), updatedJpd);
        }
        eventBus.submit(JpdsChanged.INSTANCE);
    }
}
