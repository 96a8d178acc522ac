/*
 * Carries out register, update, delete and lookup of platform deployments for the resource layer,
 * generic over request and response types, with the caller passing mapping functions per call.
 * Register and update check credentials, map the request to a ChangeRequest, and probe the remote
 * server's details to choose RegisterJpdStrategy or RegisterLegacyServiceStrategy. URL and REST
 * failures become BadRequestException. Delete refuses the local deployment, removes the record,
 * resets project allotment, lets the JPD strategy clean up, and publishes JpdsChanged on the
 * cluster event bus.
 */
package org.jalrenor.mc.jpd;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.text.MessageFormat;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.LegacyClientProvider;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.clients.ServerDetailsClientProvider;
import org.jalrenor.mc.clients.details.ServerDetailsClient;
import org.jalrenor.mc.clients.details.ServerDetailsResult;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.mc.jpd.utils.JpdIdHelper;
import org.jalrenor.mc.saas.JpdSaasHelper;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.JpdIdSupplier;

import static org.jalrenor.mc.clients.JpdBaseUrl.ofPlatform;
import static org.jalrenor.mc.jpd.HasCredentials.mixedCredentials;
import static org.jalrenor.mc.jpd.HasCredentials.noCredentials;

@Slf4j
@AllArgsConstructor
public class JpdResourceController<RESPONSE, REQUEST extends HasCredentials> {

    /**
     * MessageFormat pattern; {0} receives the raw id string exactly as the caller passed it.
     */
    public static final String JPD_NOT_FOUND = "Jpd with id {0} was not found.";
    private static final String BAD_CREDENTIALS_MESSAGE = "Provide either a token or a username/password pair.";

    private final JpdSaasHelper                    jpdSaasHelper;
    private final ServerDetailsClientProvider      serverDetailsClientProvider;
    private final JpdReadRepository                jpdReadRepository;
    private final JpdWriteRepository               jpdWriteRepository;
    private final JpdIdSupplier                    localJpdIdSupplier;
    private final ClusterEventBus                  eventBus;
    private final RegisterLegacyServiceStrategy    registerLegacyServiceStrategy;
    private final RegisterJpdStrategy              registerJpdStrategy;
    private final JpdProjectAllotmentHandler       jpdProjectAllotmentHandler;

    /**
     * Builds both registration strategies and the allotment handler from the given providers. The
     * same event bus and repositories are shared between this controller and the strategies.
     */
    public JpdResourceController(
            JpdReadRepository                jpdReadRepository,
            JpdWriteRepository               jpdWriteRepository,
            RemoteJpdClientProvider          remoteJpdClientProvider,
            LegacyClientProvider             legacyClientProvider,
            ServerDetailsClientProvider      serverDetailsClientProvider,
            ClusterEventBus                  eventBus,
            JpdIdSupplier                    localJpdIdSupplier,
            JpdSaasHelper                    jpdSaasHelper,
            ProjectService                   projectService) {

        this(
                jpdSaasHelper,
                serverDetailsClientProvider,
                jpdReadRepository,
                jpdWriteRepository,
                localJpdIdSupplier,
                eventBus,
                new RegisterLegacyServiceStrategy(
                        eventBus,
                        jpdReadRepository,
                        jpdWriteRepository,
                        legacyClientProvider
                ),
                new RegisterJpdStrategy(
                        eventBus,
                        jpdReadRepository,
                        jpdWriteRepository,
                        remoteJpdClientProvider,
                        projectService
                ),
                new JpdProjectAllotmentHandler(remoteJpdClientProvider)
        );
    }

    public RESPONSE register(
            REQUEST request,
            Function<REQUEST, ChangeRequest> requestMapper,
            Function<Jpd, RESPONSE> responseMapper
    ) {

        // Register rejects requests flagged by mixedCredentials or noCredentials, while update
        // only rejects mixed ones, so an update may arrive without credentials.
        if (mixedCredentials(request) || noCredentials(request)) {
            throw new BadRequestException(BAD_CREDENTIALS_MESSAGE);
        }
        try {
            ChangeRequest changeRequest = requestMapper.apply(request);
            // The remote server's answer picks the route: isJpd() selects the JPD strategy,
            // otherwise the legacy one. Both receive the SaaS flag of the current request.
            ServerDetailsResult serverDetailsResult = getServerDetails(changeRequest);
            Jpd jpd;
            if (serverDetailsResult.isJpd()) {
                jpd = registerJpdStrategy.register(changeRequest, jpdSaasHelper.isSaasRequest());
            } else {
                jpd = registerLegacyServiceStrategy.register(changeRequest, jpdSaasHelper.isSaasRequest());
            }
            return responseMapper.apply(jpd);
        } catch(InvalidJpdBaseUrlException e) {
            // The InvalidJpdBaseUrlException message reaches the client as is, while a
            // RestException is hidden behind a fixed message with the original kept as cause.
            throw new BadRequestException(e.getMessage(), e);
        } catch (RestException e) {
            throw new BadRequestException("Unable to add Platform Deployment", e);
        }
    }

    public void update(REQUEST request, String jpdId, Function<REQUEST, ChangeRequest> requestMapper) {
        if (mixedCredentials(request)) {
            throw new BadRequestException(BAD_CREDENTIALS_MESSAGE);
        }
        // Runs outside the try, so an invalid or unknown id fails with NotFoundException before
        // any mapping or remote call.
        Jpd currentJpd = findByJpdIdOrFail(jpdId);
        try {
            ChangeRequest changeRequest = requestMapper.apply(request);
            // The local deployment skips the remote server-details probe and is always updated
            // through the JPD strategy.
            if (isLocalJpd(JpdId.of(currentJpd.getId().longValue()))) {
                registerJpdStrategy.update(changeRequest, currentJpd);
            } else {
                ServerDetailsResult serverDetailsResult = getServerDetails(changeRequest);
                if (serverDetailsResult.isJpd()) {
                    registerJpdStrategy.update(changeRequest, currentJpd);
                } else {
                    registerLegacyServiceStrategy.update(changeRequest, currentJpd);
                }
            }
        } catch (InvalidJpdBaseUrlException e) {
            throw new BadRequestException(e.getMessage(), e);
        } catch (RestException e) {
            throw new BadRequestException("Unable to update Platform Deployment", e);
        }
    }

    private boolean isLocalJpd(JpdId jpdId){
        return localJpdIdSupplier.get().equals(jpdId);
    }

    public void deleteJpd(String jpdId) {
        JpdId id = JpdIdHelper.requireValidJpdId(jpdId);
        // The home check runs before the repository lookup, so deleting the local id always gives
        // 400 and never 404.
        if (localJpdIdSupplier.get().equals(id)) {
            throw new BadRequestException("Cannot delete home JPD");
        }
        Jpd jpd = findByJpdIdOrFail(jpdId);
        // The record is deleted first. Allotment reset and strategy cleanup then work from the Jpd
        // loaded beforehand, and the change event is sent only after all of them succeed.
        jpdWriteRepository.deleteByJpdId(id);
        jpdProjectAllotmentHandler.resetProjectAllotment(jpd);
        registerJpdStrategy.delete(jpd);
        log.debug("Sending event to start monitoring.");
        eventBus.submit(JpdsChanged.INSTANCE);
    }

    public RESPONSE getByJpdId(String jpdId, Function<Jpd, RESPONSE> responseMapper) {
        Jpd jpd = findByJpdIdOrFail(jpdId);
        return responseMapper.apply(jpd);
    }

    /**
     * The id string is validated and parsed by JpdIdHelper before lookup; an empty result becomes
     * NotFoundException with the formatted message.
     */
    public Jpd findByJpdIdOrFail(String jpdId) {
        JpdId id = JpdIdHelper.requireValidJpdId(jpdId);
        return jpdReadRepository
                .findByJpdId(id)
                .orElseThrow(() -> new NotFoundException(MessageFormat.format(JPD_NOT_FOUND, jpdId)));
    }

    private ServerDetailsResult getServerDetails(ChangeRequest changeRequest) throws InvalidJpdBaseUrlException {
        // Declared to throw InvalidJpdBaseUrlException while building the client for the request
        // URL; register and update turn it into BadRequestException.
        ServerDetailsClient serverDetailsClient = serverDetailsClientProvider.get(ofPlatform(changeRequest.getUrl()));
        return serverDetailsClient.serverDetails();
    }
}
