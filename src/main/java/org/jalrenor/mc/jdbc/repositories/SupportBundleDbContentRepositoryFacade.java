/*
 * Exports database content for a support bundle. Within one database job it reads all JPDs,
 * services, service nodes, proxies and JPD issues, and turns each entity into a Jackson
 * ObjectNode. The five lists are then bundled into a DatabaseContent. The object mapper is
 * prepared once in the constructor with a module that writes EntityId values as plain strings
 * instead of their default serialization. Every repository is created by its factory on the job's
 * connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.jalrenor.mc.service.support.bundle.DatabaseContent;
import org.jalrenor.mc.util.ObjectMappers;

public class SupportBundleDbContentRepositoryFacade {

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final IdGenerator idGenerator;
    private final RepositoryFactory<ServiceRepository> serviceRepositoryFactory;
    private final IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;
    private final RepositoryFactory<ServiceNodeRepository> serviceNodeRepositoryFactory;
    private final RepositoryFactory<ProxyRepository> proxyRepositoryFactory;
    private final RepositoryFactory<JpdIssueRepository> jpdIssueRepositoryFactory;
    /**
     * Carries the EntityId module registered in the constructor; every conversion in toJsonNode
     * depends on it.
     */
    private final ObjectMapper objectMapper;

    public SupportBundleDbContentRepositoryFacade(DataSource dataSource, IdGenerator idGenerator) {
        this(dataSource, idGenerator, new DatabaseJobRunner(), ServiceRepository::new, JpdRepository::new,
                ServiceNodeRepository::new, ProxyRepository::new, JpdIssueRepository::new);
    }

    /**
     * Only the public constructor calls this one, so the default factories and a new job runner
     * are always used.
     */
    private SupportBundleDbContentRepositoryFacade(DataSource dataSource,
                                                  IdGenerator idGenerator,
                                                  DatabaseJobRunner databaseJobRunner,
                                                  RepositoryFactory<ServiceRepository> serviceRepositoryFactory,
                                                  IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory,
                                                  RepositoryFactory<ServiceNodeRepository> serviceNodeRepositoryFactory,
                                                  RepositoryFactory<ProxyRepository> proxyRepositoryFactory,
                                                  RepositoryFactory<JpdIssueRepository> jpdIssueRepositoryFactory) {
        this.dataSource = dataSource;
        this.idGenerator = idGenerator;
        this.databaseJobRunner = databaseJobRunner;
        this.serviceRepositoryFactory = serviceRepositoryFactory;
        this.jpdRepositoryFactory = jpdRepositoryFactory;
        this.serviceNodeRepositoryFactory = serviceNodeRepositoryFactory;
        this.proxyRepositoryFactory = proxyRepositoryFactory;
        this.jpdIssueRepositoryFactory = jpdIssueRepositoryFactory;

        // The mapper must get the module before any conversion; without it EntityId fields would
        // be serialized in Jackson's default way.
        this.objectMapper = ObjectMappers.objectMapper();
        objectMapper.registerModule(new EntityIdModule() );
    }

    public DatabaseContent extractContent() {
        // All five reads run inside the same job and use its single connection.
        return databaseJobRunner.runJob(dataSource, connection -> {
            JpdRepository jpdRepository = jpdRepositoryFactory.create(connection, idGenerator);
            // Each list keeps the order the repository returns and holds one node per row.
            List<ObjectNode> jpds = toJsonNodes(jpdRepository.findAll());

            ServiceRepository serviceRepository = serviceRepositoryFactory.create(connection);
            List<ObjectNode> services = toJsonNodes(serviceRepository.findAll());

            ServiceNodeRepository serviceNodeRepository = serviceNodeRepositoryFactory.create(connection);
            List<ObjectNode> serviceNodes = toJsonNodes(serviceNodeRepository.findAll());

            ProxyRepository proxyRepository = proxyRepositoryFactory.create(connection);
            List<ObjectNode> proxies = toJsonNodes(proxyRepository.findAll());

            JpdIssueRepository jpdIssueRepository = jpdIssueRepositoryFactory.create(connection);
            List<ObjectNode> issues = toJsonNodes(jpdIssueRepository.findAll());

            // The issue list goes into jpdIssues. The builder calls can be made in any order.
            return DatabaseContent.builder()
                    .jpds(jpds)
                    .services(services)
                    .serviceNodes(serviceNodes)
                    .jpdIssues(issues)
                    .proxies(proxies)
                    .build();
        });
    }

    @Nonnull
    private <T extends Entity> List<ObjectNode> toJsonNodes( List<T> all ) {
        return all.stream()
                .map(this::toJsonNode)
                .collect(Collectors.toList());
    }

    @Nonnull
    private <T extends Entity> ObjectNode toJsonNode( @Nonnull T item ) {
        // The cast holds only when the entity serializes to a JSON object; a value that becomes a
        // scalar or array would throw ClassCastException.
        return (ObjectNode) objectMapper.valueToTree(item);
    }

    // Serializes entity ids as plain strings
    private static class EntityIdModule extends SimpleModule {
        EntityIdModule() {
            addSerializer(EntityId.class, new JsonSerializer<EntityId>() {
                @Override
                public void serialize(EntityId dto, JsonGenerator jsonGenerator,
                                      SerializerProvider serializerProvider) throws IOException {
                    // The id's getImpl value is written directly as a JSON string, with no
                    // surrounding object or field name.
                    jsonGenerator.writeString(dto.getImpl());
                }
            });
        }
    }
}
