/*
 * Jersey application served under the api path and left out when the test profile is active. The
 * constructor registers binders for shared server pieces and for the jpd, internal jpd, federation
 * and grid topology features, plus the response filter that hides unauthorized resources.
 * getResourcesToAdd, the AbstractJerseyConfig hook, finds resource and provider classes by
 * scanning a fixed package list and adds a fixed set of feature resources.
 */
package org.jalrenor.mc;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.federation.FederationFeatureBinder;
import org.jalrenor.mc.federation.ui.FederationUiResource;
import org.jalrenor.mc.gridtopology.di.GridTopologyFeatureBinder;
import org.jalrenor.mc.gridtopology.pub.v1.GridTopologyPublicResource;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jpd.di.JpdFeatureBinder;
import org.jalrenor.mc.jpd.di.JpdInternalFeatureBinder;
import org.jalrenor.mc.jpd.pub.v1.JpdPublicResource;
import org.jalrenor.mc.saas.JpdSaasHelper;
import org.jalrenor.mc.servercommon.jersey.AbstractJerseyConfig;
import org.jalrenor.mc.servercommon.jersey.ServerCommonBinder;
import org.jalrenor.mc.support.bundle.api.pub.SupportResource;
import org.jalrenor.primitives.JpdIdSupplier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Configuration
@ApplicationPath("api")
@Profile("!test")
public class JerseyConfig extends AbstractJerseyConfig {

    /**
     * The scan covers these packages and their subpackages only. A new resource or mapper
     * elsewhere is not picked up unless its package is added here or its class is added to
     * FEATURE_RESOURCES.
     */
    private static final Collection<String> RESOURCE_PACKAGES = List.of(
            "org.jalrenor.mc.api.pub.resource",
            "org.jalrenor.mc.api.errorhandling.mapper",
            "org.jalrenor.mc.bucket",
            "org.jalrenor.mc.logdata",
            "org.jalrenor.mc.onboarding",
            "org.jalrenor.mc.system",
            "org.jalrenor.mc.metrics.framework.api.internal"
    );

    /**
     * Added as they are, without scanning or the Component/Provider check applied to scanned
     * classes.
     */
    private static final Collection<Class<?>> FEATURE_RESOURCES = List.of(
            JpdPublicResource.class,
            FederationUiResource.class,
            SupportResource.class,
            GridTopologyPublicResource.class
    );

    public JerseyConfig(
            ObjectMapper objectMapper,
            DataSource dataSource,
            IdGenerator idGenerator,
            NodeEventBus nodeEventBus,
            JpdIdSupplier localJpdIdSupplier,
            JpdClients jpdClients,
            JpdSaasHelper jpdSaasHelper
    ) {
        super(objectMapper);

        register(new ServerCommonBinder(dataSource));

        register(new JpdFeatureBinder(jpdSaasHelper, idGenerator));
        register(new JpdInternalFeatureBinder(localJpdIdSupplier));

        // The federation binder gets a function that maps a base URL to that jpd's federation
        // client, looked up in JpdClients each time the function is called.
        register(new FederationFeatureBinder(baseUrl -> jpdClients.get(baseUrl).federation()));

        // Registered as an instance because its constructor needs the event bus, and it subscribes
        // as soon as it is built.
        register(new HideUnauthorizedResourcesFilter(nodeEventBus));

        register(new GridTopologyFeatureBinder(idGenerator));
    }

    @Override
    protected Set<Class<?>> getResourcesToAdd() {
        // Passing false turns off Spring's default stereotype filters, so only the two include
        // filters below pick candidates: any class with @Provider or @Path.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));  // Mapper
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));

        // Only the listed packages are scanned
        Set<Class<?>> classesToRegister = new HashSet<>();
        // Each candidate must then also have @Component or @Provider, as found by AnnotationUtils,
        // which also searches meta-annotations, interfaces and superclasses. A @Path class with
        // neither is dropped here.
        RESOURCE_PACKAGES.forEach(resourcePackage -> classesToRegister.addAll(scanner.findCandidateComponents(resourcePackage)
                .stream()
                .map(this::resolveClassName)
                .filter(candidateClass -> AnnotationUtils.findAnnotation(candidateClass, Component.class) != null
                        || AnnotationUtils.findAnnotation(candidateClass, Provider.class) != null)
                .collect(Collectors.toSet()))
        );
        // Because this is a set, a feature resource that the scan also found is kept only once.
        classesToRegister.addAll(FEATURE_RESOURCES);
        return classesToRegister;
    }

    private Class<?> resolveClassName(BeanDefinition beanDefinition) {
        // requireNonNull fails at once if a definition has no class name. The name is then
        // resolved with this configuration's class loader.
        String className = Objects.requireNonNull(beanDefinition.getBeanClassName());
        return ClassUtils.resolveClassName(className, getClassLoader());
    }
}
