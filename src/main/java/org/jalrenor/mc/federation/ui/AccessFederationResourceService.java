/*
 * Builds the setup data the UI uses to configure access federation from one JPD: the source
 * instance, its outbound targets and any permission filter and entity types they share.
 * getCandidatesSetupDto creates the result around the source, then pulls the source's federation
 * configuration through a client obtained for its base URL. Each outbound server is matched to a
 * registered JPD through the repository, and servers with no match are dropped. A failure while
 * pulling or translating becomes an error message on the result instead of an exception.
 * triggerFullBroadcast separately asks a source JPD to run a full sync towards one named target.
 */
package org.jalrenor.mc.federation.ui;

import static org.jalrenor.mc.common.util.CollectionUtils.isEqualCollection;
import static org.jalrenor.mc.common.util.CollectionUtils.isNullOrEmpty;

import jakarta.inject.Inject;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.federation.FederationClient;
import org.jalrenor.mc.clients.federation.FederationConfigDto;
import org.jalrenor.mc.federation.CustomJpdUrlHelper;
import org.jalrenor.mc.federation.EntityType;
import org.jalrenor.mc.federation.FederationClientSupplier;
import org.jalrenor.mc.federation.FederationConfig;
import org.jalrenor.mc.federation.access.FederationConfigDtoTranslator;
import org.jalrenor.mc.federation.model.FederalizableJpd;
import org.jalrenor.mc.federation.repository.FederalizableJpdRepository;

/**
 * Gathers the information the UI needs to set up access federation for a JPD.
 */
@Slf4j
public class AccessFederationResourceService {
  /**
   * MessageFormat pattern: the log line fills {0} with the base URL, while the exception text
   * fills it with the instance name.
   */
  private static final String ERROR_MESSAGE = "Could not get configuration from {0}: {1}";
  private final FederalizableJpdRepository federalizableJpdRepository;
  private final FederationClientSupplier federationClientSupplier;

  @Inject
  public AccessFederationResourceService(FederalizableJpdRepository federalizableJpdRepository, FederationClientSupplier federationClientSupplier) {
    this.federalizableJpdRepository = federalizableJpdRepository;
    this.federationClientSupplier = federationClientSupplier;
  }

  /**
   * Always returns the DTO; on failure the error text is set, and any targets or entities already
   * set before the failure stay on it.
   */
  CandidatesSetupDto getCandidatesSetupDto(FederalizableJpd instance) {
    CandidatesSetupDto candidatesSetupDto = createAccessFederationDto(instance);

    try {
      // doGetCandidates wraps every Exception it catches in DtoTranslationException, so this catch
      // sees all failures raised while pulling or translating.
      doGetCandidates(instance, candidatesSetupDto);
    } catch (DtoTranslationException e) {
      log.warn("Could not get configuration: {}", e.getMessage(), e);
      candidatesSetupDto.setError(e.getMessage());
    }

    return candidatesSetupDto;
  }

  /**
   * Nothing is caught here, so a failure of the client call reaches the caller.
   */
  void triggerFullBroadcast(JpdBaseUrl sourceBaseUrl, String targetServerName) {
    FederationClient federationClient = federationClientSupplier.get(sourceBaseUrl);
    federationClient.invokeFullSync(targetServerName);
  }

  private void doGetCandidates(FederalizableJpd instance, CandidatesSetupDto candidatesSetupDto) {
    List<InstanceSetupDto> targets;

    try {
      FederationClient federationClient = federationClientSupplier.get(instance.getBaseUrl());
      FederationConfigDto federationConfigDto = federationClient.pullFederationConfig();

      FederationConfig.Federation accessFederation = FederationConfigDtoTranslator.toServiceObj(federationConfigDto).getFederation();

      // No outbound servers means an early return with no targets, no entities and no error.
      if (isNullOrEmpty(accessFederation.getOutbound().getServers())) {
        return;
      }

      // Servers that match no registered JPD map to null and are filtered out; if none remain, the
      // method returns before setting anything.
      targets = accessFederation.getOutbound().getServers().stream()
          .map(this::getTargetDto)
          .filter(Objects::nonNull)
          .toList();

      if (targets.isEmpty()) {
        return;
      }

      candidatesSetupDto.setTargets(targets);

      // The outbound-level entity types are the default; they are replaced below only when all
      // targets agree and the first target has its own entity set.
      Set<EntityType> entityTypes = accessFederation.getOutbound().getEntityTypesToSync();
      candidatesSetupDto.setEntities(entityTypes);

      //Check for filter and entities equality across all targets
      if (arePermissionFilterAndEntitiesForAllTargetEqual(candidatesSetupDto.getTargets())) {
        // Example: targets A and B both include [x], exclude nothing and share entities, so A's
        // filter becomes the shared one; if B included [y] instead, no shared filter is set.
        candidatesSetupDto.setPermissionsFilter(targets.get(0).getPermissionsFilter());
        if (targets.get(0).getEntities() != null) {
          candidatesSetupDto.setEntities(EntityTypeDtoTranslator.toServiceObj(targets.get(0).getEntities(), false));
        }
      }
    } catch (Exception e) {
      log.warn(MessageFormat.format(ERROR_MESSAGE, instance.getBaseUrl(), e.getMessage()), e);
      throw new DtoTranslationException(MessageFormat.format(ERROR_MESSAGE, instance.getName(), e.getMessage()));
    }
  }

  private boolean arePermissionFilterAndEntitiesForAllTargetEqual(List<InstanceSetupDto> targets) {
    // Compares adjacent pairs (0,1), (1,2) and so on, so equality carries across the whole list; a
    // single target gives an empty range and allMatch returns true.
    return IntStream.range(0, targets.size() - 1)
        .allMatch(i -> isPermissionFilterAndEntitiesEqual(targets, i));
  }

  private boolean isPermissionFilterAndEntitiesEqual(List<InstanceSetupDto> targets, int index) {
      PermissionsFilterDto dto1 = targets.get(index).getPermissionsFilter();
      PermissionsFilterDto dto2 = targets.get(index + 1).getPermissionsFilter();
      // A null entity set counts as empty here, so a target with null entities and one with an
      // empty set compare equal.
      SortedSet<EntityTypeDto> entityTypeDto1 = Optional.ofNullable(targets.get(index).getEntities()).orElse(Collections.emptySortedSet());
      SortedSet<EntityTypeDto> entityTypeDto2 = Optional.ofNullable(targets.get(index + 1).getEntities()).orElse(Collections.emptySortedSet());

      // Include and exclude patterns are compared separately, and both must match along with the
      // entities.
      boolean arePermissionFilterEquals = isEqualCollection(dto1.getInclude(), dto2.getInclude())
          && isEqualCollection(dto1.getExclude(), dto2.getExclude());
      boolean areEntitiesEqual = isEqualCollection(entityTypeDto1, entityTypeDto2);

      return arePermissionFilterEquals && areEntitiesEqual;
  }

  /**
   * Builds an InstanceSetupDto holding the id, name and URL of the given JPD, or an empty one
   * when no JPD is given.
   */
  InstanceSetupDto getAccessFederationInstanceDto(FederalizableJpd instance) {
    // A null instance yields a DTO with only the builder defaults.
    if(instance == null) {
      return InstanceSetupDto.builder().build();
    }

    return InstanceSetupDto.builder()
        .id(instance.getJpdId().getValue())
        .name(instance.getName())
        .url(instance.getBaseUrl().getRawValue())
        .build();
  }

  private CandidatesSetupDto createAccessFederationDto(FederalizableJpd instance) {
    return CandidatesSetupDto.builder()
        .source(getAccessFederationInstanceDto(instance))
        .build();
  }

  private InstanceSetupDto getTargetDto(FederationConfig.Server target) {
    // The normalized target URL is used both for the repository lookup and as the URL shown for
    // the target.
    URL targetCustomJpdUrl = CustomJpdUrlHelper.of(target.getUrl());

    // A JPD matches if the server name equals its access service id or the URL equals its custom
    // JPD URL.
    FederalizableJpd instance =
        federalizableJpdRepository
            .findByAccessServiceIdOrCustomJpdUrl(target.getName(), targetCustomJpdUrl)
            .orElse(null);
    if (instance == null) {
      // No corresponding AccessServiceId, it's not even an unmanaged JFMC JPD - hide this target
      log.info("Hiding unmanaged federation target {} ({}) \u2014 not a registered JFMC JPD", target.getName(), targetCustomJpdUrl);
      return null;
    }

    // Starts from the registered JPD's id, name and URL, then replaces the URL with the target's
    // URL.
    InstanceSetupDto accessFederationInstanceDto = getAccessFederationInstanceDto(instance);
    // JFMC Access Service Id (link with outbound configuration in AccessService)
    accessFederationInstanceDto.setCode(target.getName());
    accessFederationInstanceDto.setUrl(targetCustomJpdUrl.toString());
    // Copies the patterns into new lists so the DTO holds its own lists.
    accessFederationInstanceDto.setPermissionsFilter(
        new PermissionsFilterDto(
            new ArrayList<>(target.getPermissionFilters().getIncludePatterns()),
            new ArrayList<>(target.getPermissionFilters().getExcludePatterns())));
    // Null entity types stay null on the DTO, which the shared-settings step then leaves out when
    // choosing entities.
    if (target.getEntityTypesToSync() == null) {
      accessFederationInstanceDto.setEntities(null);
    } else {
      accessFederationInstanceDto.setEntities(EntityTypeDtoTranslator.toDto(target.getEntityTypesToSync()));
    }
    return accessFederationInstanceDto;
  }
}
