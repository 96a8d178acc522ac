/*
 * Registers the federation services with HK2 so that resources and services get their dependencies
 * injected; the supplier given to the constructor is bound as-is.
 */
package org.jalrenor.mc.federation;

import jakarta.inject.Singleton;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.jalrenor.mc.federation.repository.FederalizableJpdRepository;
import org.jalrenor.mc.federation.ui.AccessFederationResourceService;
import org.jalrenor.mc.jdbc.repositories.FederalizableJpdRepositoryFacade;

public class FederationFeatureBinder extends AbstractBinder {
    private final FederationClientSupplier federationClientSupplier;

    public FederationFeatureBinder(FederationClientSupplier federationClientSupplier) {
        this.federationClientSupplier = federationClientSupplier;
    }

    @Override
    protected void configure() {
        bind(federationClientSupplier).to(FederationClientSupplier.class);
        // One facade instance serves every request for the repository interface; the two services
        // are singletons bound under their own class.
        bind(FederalizableJpdRepositoryFacade.class).to(FederalizableJpdRepository.class).in(Singleton.class);
        bindAsContract(AccessFederationResourceService.class).in(Singleton.class);
        bindAsContract(StarFederalizationService.class).in(Singleton.class);
    }
}
