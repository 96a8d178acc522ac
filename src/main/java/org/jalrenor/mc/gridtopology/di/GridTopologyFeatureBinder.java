/*
 * Registers the grid topology feature with HK2. The given IdGenerator instance is bound, the JDBC
 * read and write facades are bound as singleton implementations of the two repository contracts,
 * and the resource controller is built by a factory from those repositories. Because the
 * controller binding is a singleton, one controller is created and it shares the singleton
 * repository instances.
 */
package org.jalrenor.mc.gridtopology.di;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import lombok.RequiredArgsConstructor;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.jalrenor.mc.gridtopology.GridTopologyResourceController;
import org.jalrenor.mc.gridtopology.repository.GridTopologyReadRepository;
import org.jalrenor.mc.gridtopology.repository.GridTopologyWriteRepository;
import org.jalrenor.mc.jdbc.repositories.GridTopologyFeatureReadRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.GridTopologyFeatureWriteRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;

@RequiredArgsConstructor
public class GridTopologyFeatureBinder extends AbstractBinder {

    private final IdGenerator idGenerator;

    @Override
    protected void configure() {
        // Binds the very instance passed to the constructor, so every injection point receives
        // that same object.
        bind(idGenerator).to(IdGenerator.class);
        bind(GridTopologyFeatureReadRepositoryFacade.class).to(GridTopologyReadRepository.class).in(Singleton.class);
        bind(GridTopologyFeatureWriteRepositoryFacade.class).to(GridTopologyWriteRepository.class).in(Singleton.class);
        // The controller has no injectable constructor, so it is built by a factory.
        bindFactory(ControllerFactory.class).to(GridTopologyResourceController.class).in(Singleton.class);
    }

    static class ControllerFactory implements Factory<GridTopologyResourceController> {

        private final GridTopologyReadRepository readRepository;
        private final GridTopologyWriteRepository writeRepository;

        @Inject
        ControllerFactory(GridTopologyReadRepository readRepository, GridTopologyWriteRepository writeRepository) {
            this.readRepository = readRepository;
            this.writeRepository = writeRepository;
        }

        @Override
        public GridTopologyResourceController provide() {
            return new GridTopologyResourceController(readRepository, writeRepository);
        }

        /**
         * Empty: disposing the controller releases nothing.
         */
        @Override
        public void dispose(GridTopologyResourceController instance) {
        }
    }
}
