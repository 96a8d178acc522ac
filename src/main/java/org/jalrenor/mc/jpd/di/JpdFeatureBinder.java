/*
 * Registers the JPD feature's services with HK2. The two instances handed in are bound as their
 * own types. The read repository is bound as a singleton backed by the read facade. The write
 * repository is made by the nested factory, which gets its DataSource and IdGenerator by
 * injection. The factory's constructor needs a DataSource, which this binder does not bind. The
 * remote and legacy client providers and ProjectService are bound as their own contracts, each one
 * a singleton.
 */
package org.jalrenor.mc.jpd.di;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.jalrenor.mc.clients.LegacyClientProvider;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.JpdFeatureReadRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.JpdFeatureWriteRepositoryFacade;
import org.jalrenor.mc.jpd.ProjectService;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.mc.saas.JpdSaasHelper;

@RequiredArgsConstructor
public class JpdFeatureBinder extends AbstractBinder {

    /**
     * Both fields are bound as ready objects, so every injection point receives these same two
     * instances.
     */
    private final JpdSaasHelper jpdSaasHelper;
    private final IdGenerator idGenerator;

    @Override
    protected void configure() {
        bind(jpdSaasHelper).to(JpdSaasHelper.class);
        bind(idGenerator).to(IdGenerator.class);
        // One read facade is shared by every class that injects JpdReadRepository.
        bind(JpdFeatureReadRepositoryFacade.class).to(JpdReadRepository.class).in(Singleton.class);
        // The write facade's injectable constructor takes varargs extensions, which HK2 cannot
        // supply, so it is built by a factory.
        bindFactory(JpdWriteRepositoryFactory.class).to(JpdWriteRepository.class).in(Singleton.class);
        bindAsContract(RemoteJpdClientProvider.class).in(Singleton.class);
        bindAsContract(LegacyClientProvider.class).in(Singleton.class);
        bindAsContract(ProjectService.class).in(Singleton.class);
    }

    /**
     * Because the binding is in Singleton scope, HK2 asks this factory for one repository and
     * reuses it.
     */
    static class JpdWriteRepositoryFactory implements Factory<JpdWriteRepository> {

        private final DataSource dataSource;
        private final IdGenerator idGenerator;

        @Inject
        JpdWriteRepositoryFactory(DataSource dataSource, IdGenerator idGenerator) {
            this.dataSource = dataSource;
            this.idGenerator = idGenerator;
        }

        @Override
        public JpdWriteRepository provide() {
            // The only extension the write facade gets here is the tags extension.
            return new JpdFeatureWriteRepositoryFacade(dataSource, idGenerator,
                    new JpdFeatureWriteRepositoryFacade.JpdTagsExtension());
        }

        /**
         * Releases nothing when the singleton is dropped; the injected DataSource is not closed
         * here.
         */
        @Override
        public void dispose(JpdWriteRepository instance) {
        }
    }
}
