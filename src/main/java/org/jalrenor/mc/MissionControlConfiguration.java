/*
 * Wires the application's Spring beans: servlet filters, tracing, clock, validation, scheduling,
 * node and cluster properties, event buses, REST executors, data sources, the ID generator and the
 * monitors. Settings come from NodeProperties and from ClusterProperties, which reloads itself
 * when a ClusterPropertiesChanged event reaches the node event bus. Numeric and boolean settings
 * go through Integer, Long or Boolean parsing, so a missing or non-numeric numeric value makes
 * bean creation fail. Data flows from properties into Timeouts and id suppliers, from those into
 * the REST executors, from the executors into JpdClients, and from JpdClients into the monitors.
 * The monitor beans and the list that gathers them are skipped under the test profile.
 */
package org.jalrenor.mc;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.helpers.MDCInsertingServletFilter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.servlet.Filter;

import java.time.Clock;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.logging.logback.servlet.LogbackConfigManager;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.jalrenor.mc.clients.DefaultServerDetailsClientProvider;
import org.jalrenor.mc.clients.HaConfig;
import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.ServerDetailsClientProvider;
import org.jalrenor.mc.clients.ServiceErrorMessageDeserializer;
import org.jalrenor.mc.clients.rest.ErrorMessageDeserializer;
import org.jalrenor.mc.clients.rest.HttpErrorMessageDeserializer;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.RestExecutors;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.common.security.CurrentUserProvider;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.environment.DatasourceConfigurationProperties;
import org.jalrenor.mc.environment.DatasourceFactory;
import org.jalrenor.mc.environment.DefaultClusterProperties;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.events.ClusterPropertiesChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.events.node.EventSubscriber;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.httpfilter.HttpLogFilter;
import org.jalrenor.mc.httpfilter.OpenTracingFilter;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.JpdIdGenerator;
import org.jalrenor.mc.jdbc.repositories.JpdSaasRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.JpdTopologyIssuesRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.JpdTopologyRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.MonitoringRawTopologyRepository;
import org.jalrenor.mc.jdbc.repositories.ProxyRepositoryFacade;
import org.jalrenor.mc.logback.RequestLogHttpFilter;
import org.jalrenor.mc.monitoring.JpdTopologyDepositor;
import org.jalrenor.mc.monitoring.LocalMonitor;
import org.jalrenor.mc.monitoring.topology.MonitorFactory;
import org.jalrenor.mc.monitoring.utils.DurationConfigHelper;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.mc.saas.JpdSaasHelper;
import org.jalrenor.mc.saas.JpdSaasRepository;
import org.jalrenor.mc.saas.SaasRequestChecker;
import org.jalrenor.mc.security.McCurrentUserProvider;
import org.jalrenor.mc.security.SaasRequestCheckerImpl;
import org.jalrenor.mc.util.LogbackUtils;
import org.jalrenor.mc.util.ObjectMappers;
import org.jalrenor.primitives.JpdIdSupplier;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.NodeIdSupplier;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

@Slf4j
@Configuration
public class MissionControlConfiguration {

    /**
     * The four filters below are ordered relative to this value, and lower orders run first: MDC
     * at -104, tracing at -103, HTTP logging at -102 and request logging at -99. Request logging
     * is the only one that comes after a filter registered at -100.
     */
    private static final int SECURITY_FILTER_ORDER = -100;

    @Bean
    @Profile("!test")
    public Clock clock() {
        // Ticks at millisecond granularity, so every instant is truncated to whole milliseconds;
        // for example, a system time ending in .123456789 s reads as .123 s. The bean is not
        // created under the test profile.
        return Clock.tick(Clock.systemUTC(), Duration.ofMillis(1));
    }

    @Bean
    public ObjectMapper objectMapper() {
        return ObjectMappers.objectMapper();
    }

    @Bean
    public FilterRegistrationBean<MDCInsertingServletFilter> mdcInsertingFilter() {
        // At -104 this filter runs before the other three, so request details are already in the
        // logging MDC when tracing and the logging filters write their output.
        return newOrderedFilter(new MDCInsertingServletFilter(), SECURITY_FILTER_ORDER - 4);
    }

    @Bean
    @ConditionalOnProperty(name = "mc.runMode.wireStubMapping", havingValue = "true")
    public FilterRegistrationBean<HttpLogFilter> httpLogFilter() {
        // Registered only when mc.runMode.wireStubMapping is exactly "true". It sits at -102,
        // after MDC insertion and tracing.
        return newOrderedFilter(new HttpLogFilter(), SECURITY_FILTER_ORDER - 2);
    }

    @Bean
    public FilterRegistrationBean<OpenTracingFilter> openTracingFilter(Tracer tracer) {
        // At -103 the tracing filter runs after MDC insertion and before HTTP logging. It shares
        // the single Tracer bean with all REST executors.
        return newOrderedFilter(new OpenTracingFilter(tracer), SECURITY_FILTER_ORDER - 3);
    }

    @Bean
    public FilterRegistrationBean<RequestLogHttpFilter> requestLogHttpFilter(CurrentUserProvider currentUserProvider) {
        // At -99 this filter runs after anything registered at -100 and resolves the user through
        // the same CurrentUserProvider bean that the SaaS request checker uses.
        return newOrderedFilter(new RequestLogHttpFilter(currentUserProvider), SECURITY_FILTER_ORDER + 1);
    }

    /**
     * No URL patterns are set, so Spring Boot maps the filter to every request. Only the order
     * sets its position in the chain.
     */
    private <F extends Filter> FilterRegistrationBean<F> newOrderedFilter(F filter, int order) {
        FilterRegistrationBean<F> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(filter);
        filterRegistrationBean.setOrder(order);
        return filterRegistrationBean;
    }


    @Bean
    public Tracer jfmcTracer() {
        // One tracer, named "mc", is shared by the tracing filter, the JpdClients bean and every
        // REST executor built here.
        return new Tracer(OpenTracerBuilder.getQuietJaegerTracer("mc"));
    }

    @Bean
    public LocalValidatorFactoryBean validator() {
        return new LocalValidatorFactoryBean();
    }

    /**
     * Declared static so Spring can create this post-processor early, before this configuration
     * class is instantiated. Otherwise the other beans might not be post-processed.
     */
    @Bean
    public static MethodValidationPostProcessor methodValidationPostProcessor() {
        return new MethodValidationPostProcessor();
    }

    @Bean
    public PathMatchingResourcePatternResolver pathMatchingResourcePatternResolver() {
        return new PathMatchingResourcePatternResolver();
    }

    @Bean
    TaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // At most three scheduled tasks run at the same time; further tasks wait for a free
        // thread.
        threadPoolTaskScheduler.setPoolSize(3);
        return threadPoolTaskScheduler;
    }

    @Bean
    NodeProperties nodeProperties() {
        // The instance comes from the EnvironmentProvider singleton rather than being built by
        // Spring, and getMcVersion reads the same source directly.
        return EnvironmentProvider.getInstance().getNodeProperties();
    }

    @Bean
    ClusterProperties clusterProperties(NodeEventBus nodeEventBus) {
        // The instance is read from EnvironmentProvider and then kept up to date in place.
        DefaultClusterProperties clusterProperties = EnvironmentProvider.getInstance().getClusterProperties();
        // A reload replaces the values inside this same instance. Beans that call getValue on each
        // use, such as the id suppliers, see new values. Values parsed once at creation, such as
        // the Timeouts, keep their old values until restart.
        nodeEventBus.subscribe(ClusterPropertiesChanged.class, new EventSubscriber<ClusterPropertiesChanged>() {
            @Override
            public void onEvent(ClusterPropertiesChanged event) {
                clusterProperties.reload();
            }
        });
        return clusterProperties;
    }

    @Bean
    public NodeEventBus nodeEventBus() {
        return new NodeEventBus();
    }

    @Bean
    public ClusterEventBus clusterEventBus(NodeEventBus nodeEventBus, JpdClients jpdClients) {
        // Builds the cluster-wide bus on top of the local node bus and JpdClients.
        return new ClusterEventBus(nodeEventBus, jpdClients);
    }

    @Bean
    public JpdTopologyDepositor jpdTopologyDepositor(DataSource dataSource, NodeIdSupplier nodeIdSupplier, NodeEventBus nodeEventBus) {
        // nodeIdSupplier.get() is called once here, so the depositor keeps the node id it had at
        // creation. All three repository facades share the primary data source.
        return new JpdTopologyDepositor(nodeIdSupplier.get(),
                new JpdTopologyRepositoryFacade(dataSource),
                new MonitoringRawTopologyRepository(dataSource),
                new JpdTopologyIssuesRepositoryFacade(dataSource),
                nodeEventBus);
    }

    @Bean(name = "localRestExecutor")
    public RestExecutor localRestExecutor(Timeouts timeouts,
                                          ServiceIdSupplier jfmcServiceIdSupplier,
                                          NodeProperties nodeProperties,
                                          Tracer tracer) {
        // Built exactly like remoteRestExecutor. The separate bean names let jpdClients receive
        // the two executors by qualifier.
        return createAsyncRestExecutor(timeouts, jfmcServiceIdSupplier, nodeProperties, tracer, new ServiceErrorMessageDeserializer());
    }

    @Bean(name = "remoteRestExecutor")
    public RestExecutor remoteRestExecutor(Timeouts timeouts,
                                           ServiceIdSupplier jfmcServiceIdSupplier,
                                           NodeProperties nodeProperties,
                                           Tracer tracer) {
        // Uses the same construction and error deserializer as localRestExecutor, but is a
        // separate instance.
        return createAsyncRestExecutor(timeouts, jfmcServiceIdSupplier, nodeProperties, tracer, new ServiceErrorMessageDeserializer());
    }

    /**
     * Executor using plain HTTP error message deserialization; calls without a proxy provider
     * get the stored proxy configuration.
     */
    @Bean(name = "externalServiceRestExecutor")
    public RestExecutor externalServiceRestExecutor(Timeouts timeouts, NodeProperties nodeProperties, Tracer tracer, DataSource dataSource) {
        // Uses the overload without a service id, so requests carry the plain user agent and no
        // extra headers, and errors are parsed as plain HTTP error messages.
        RestExecutor asyncRestExecutor = createAsyncRestExecutor(timeouts, nodeProperties, tracer, new HttpErrorMessageDeserializer());
        // Every call is rebuilt through toBuilder before execution. A call that already has a
        // proxy provider passes through with its fields unchanged.
        return RestExecutors.adapting(asyncRestExecutor, restCall -> {
            RestCall.RestCallBuilder<?> builder = restCall.toBuilder();
            if (restCall.getProxyProvider() == null) {
                // A new facade is created for each call that lacks a provider, and find runs only
                // when the built call asks its provider for the proxy.
                ProxyRepositoryFacade proxyRepositoryFacade = new ProxyRepositoryFacade(dataSource);
                builder.proxyProvider(proxyRepositoryFacade::find);
            }
            return builder.build();
        });
    }

    @Bean
    public Timeouts timeouts(ClusterProperties clusterProperties) {
        // Timeouts are in seconds and the async timeout is twice the socket timeout; for example,
        // socketTimeout 30 gives an async timeout of 60 s. The values are parsed once, so a later
        // cluster property reload does not change them.
        int socketTimeout = Integer.parseInt(clusterProperties.getValue("clients.socketTimeout"));
        return Timeouts
                .builder()
                .socketTimeout(socketTimeout, ChronoUnit.SECONDS)
                .asyncTimeout(socketTimeout * 2, ChronoUnit.SECONDS)
                .connectionTimeout(Integer.parseInt(clusterProperties.getValue("clients.connectionTimeout")), ChronoUnit.SECONDS)
                .build();
    }

    @Bean
    public JpdUrlResolverFactory jpdBaseUrlResolver() {
        // The router URL is read once from the system configuration when the factory is created.
        return new JpdUrlResolverFactory(EnvironmentProvider.getInstance().getSysConfig().helper().getRouterUrl());
    }

    @Bean
    public ServiceIdSupplier jfmcServiceIdSupplier(ClusterProperties clusterProperties) {
        // The property is read on every get(), so a reloaded cluster property changes the returned
        // ServiceId. Executors that call get() once at creation still keep the old one.
        return () -> ServiceId.of(clusterProperties.getValue("service.id"));
    }

    @Bean
    public NodeIdSupplier nodeIdSupplier(NodeProperties nodeProperties) {
        // Reads shared.node.id on each call. The topology depositor captures the value once when
        // it is built.
        return () -> NodeId.of(nodeProperties.getValue("shared.node.id"));
    }

    @Bean
    public ServerDetailsClientProvider serverDetailsClientProvider(
            @Qualifier("externalServiceRestExecutor") RestExecutor externalRestExecutor,
            JpdUrlResolverFactory jpdUrlResolverFactory,
            Timeouts timeouts) {
        // Server-detail calls go through the external executor, so calls without a proxy provider
        // receive the stored proxy configuration. The timeout is passed in milliseconds; for
        // example, a 30 s socket timeout gives 60000.
        return new DefaultServerDetailsClientProvider(externalRestExecutor, jpdUrlResolverFactory, timeouts.getAsyncTimeoutMillis());
    }

    @Bean
    public JpdClients jpdClients(DataSource dataSource,
                                 JpdUrlResolverFactory jpdUrlResolverFactory,
                                 Timeouts timeouts,
                                 NodeProperties nodeProperties,
                                 NodeIdSupplier nodeIdSupplier,
                                 ServiceIdSupplier jfmcServiceIdSupplier,
                                 @Qualifier("localRestExecutor") RestExecutor localRestExecutor,
                                 @Qualifier("remoteRestExecutor") RestExecutor remoteRestExecutor,
                                 Tracer tracer,
                                 Clock clock) {
        // The refresh threshold is given in whole seconds; for example, 300 becomes a five-minute
        // Duration. Both qualified executors and the HA settings are passed in as well.
        return new JpdClients(dataSource,
                jpdUrlResolverFactory,
                timeouts,
                getHaConfig(nodeProperties),
                nodeIdSupplier,
                jfmcServiceIdSupplier,
                localRestExecutor,
                remoteRestExecutor,
                tracer,
                clock,
                Duration.ofSeconds(Long.parseLong(nodeProperties.getValue("mc.token.refreshThresholdSecs"))));
    }

    private HaConfig getHaConfig(NodeProperties nodeProperties) {
        // Both HA values are parsed as int: first the maximum number of attempts, then the wait in
        // seconds.
        return new HaConfig(Integer.parseInt(nodeProperties.getValue("mc.ha.communication.maxAttempts")),
                Integer.parseInt(nodeProperties.getValue("mc.ha.communication.waitSecs")));
    }

    @Bean
    public JpdIdSupplier localJpdIdSupplier(ClusterProperties clusterProperties) {
        return new LocalJpdIdSupplier(clusterProperties);
    }

    @Bean
    public IdGenerator jpdIdGenerator(NodeProperties nodeProperties) {
        // The step is parsed as a long and the retry count as an int. The generator gets its own
        // connection pool instead of the primary data source.
        long step = Long.parseLong(nodeProperties.getValue("mc.idgenerator.step"));
        int maxRetries = Integer.parseInt(nodeProperties.getValue("mc.idgenerator.maxRetries"));
        return new JpdIdGenerator(buildIdGeneratorDataSource(nodeProperties), step, maxRetries);
    }


    /**
     * Builds a separate Hikari pool that uses the same JDBC URL, credentials and driver as the
     * primary data source. Its size is capped by the dedicated ID generator connection limit.
     */
    private DataSource buildIdGeneratorDataSource(NodeProperties nodeProperties) {
        DatasourceConfigurationProperties configurationProperties = new DatasourceConfigurationProperties(nodeProperties);
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(configurationProperties.getJdbcUrl());
        config.setUsername(configurationProperties.getUsername());
        config.setPassword(configurationProperties.getPassword());
        // The pool name tells this pool apart from the primary one in Hikari's logs and metrics.
        config.setPoolName("UniqueIdDataSource");
        // With auto-commit on, every statement the generator issues commits by itself at
        // read-committed isolation.
        config.setAutoCommit(true);
        config.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        config.setMaximumPoolSize(configurationProperties.getIdGeneratorMaxOpenConnections());
        config.setDriverClassName(configurationProperties.getDriverClassName());
        return new HikariDataSource(config);
    }

    @Bean
    @Profile("!test")
    public LocalMonitor remoteTopologyMonitor(DataSource dataSource,
                                              IdGenerator idGenerator,
                                              NodeIdSupplier nodeIdSupplier,
                                              JpdClients jpdClients,
                                              NodeEventBus nodeEventBus,
                                              ClusterProperties clusterProperties,
                                              JpdSaasRepository jpdSaasRepository,
                                              JpdIdSupplier jpdIdSupplier) {

        // The configured polling duration is converted to milliseconds; for example, a 30-second
        // setting becomes 30000.
        long pollingIntervalMillis = DurationConfigHelper.getDuration(clusterProperties, "monitoring.remoteTopology.polling").toMillis();
        return MonitorFactory.newRemoteTopologyMonitor(
                dataSource,
                idGenerator,
                nodeIdSupplier,
                jpdClients,
                nodeEventBus,
                pollingIntervalMillis,
                jpdSaasRepository,
                jpdIdSupplier);
    }

    @Bean
    @Profile("!test")
    public LocalMonitor localTopologyMonitor(DataSource dataSource,
                                             IdGenerator idGenerator,
                                             NodeIdSupplier nodeIdSupplier,
                                             JpdClients jpdClients,
                                             NodeEventBus nodeEventBus,
                                             ClusterProperties clusterProperties,
                                             JpdSaasRepository jpdSaasRepository,
                                             JpdIdSupplier jpdIdSupplier) {
        // Same wiring as the remote topology monitor, but it reads its own polling interval key.
        long pollingIntervalMillis = DurationConfigHelper.getDuration(clusterProperties, "monitoring.localTopology.polling").toMillis();
        return MonitorFactory.newLocalTopologyMonitor(
                dataSource,
                idGenerator,
                nodeIdSupplier,
                jpdClients,
                nodeEventBus,
                pollingIntervalMillis,
                jpdSaasRepository,
                jpdIdSupplier);
    }

    @Bean
    @Profile("!test")
    public LocalMonitor jpdInfoMonitor(DataSource dataSource,
                                       IdGenerator idGenerator,
                                       NodeIdSupplier nodeIdSupplier,
                                       JpdClients jpdClients,
                                       NodeEventBus nodeEventBus,
                                       ClusterProperties clusterProperties) {
        // Built by the factory in the licenses package. It receives ClusterProperties itself
        // instead of a precomputed polling interval.
        return org.jalrenor.mc.monitoring.licenses.MonitorFactory.newLocalMonitor(
                dataSource,
                idGenerator,
                nodeIdSupplier,
                jpdClients,
                nodeEventBus,
                clusterProperties
        );
    }

    @Bean
    @Profile("!test")
    public LocalMonitor pdnUsageMonitor(DataSource dataSource,
                                        IdGenerator idGenerator,
                                        NodeIdSupplier nodeIdSupplier,
                                        JpdClients jpdClients,
                                        NodeEventBus nodeEventBus,
                                        ClusterProperties clusterProperties) {
        // Built by the factory in the pdn package with the same arguments as the licenses monitor.
        return org.jalrenor.mc.monitoring.pdn.MonitorFactory.newLocalMonitor(
                dataSource,
                idGenerator,
                nodeIdSupplier,
                jpdClients,
                nodeEventBus,
                clusterProperties
        );
    }


    @Bean
    @Profile("!test")
    public List<LocalMonitor> allMonitors(ListableBeanFactory beanFactory) {
        //Make sure to wire here only monitor that are responsible to deposit data.
        Collection<LocalMonitor> monitors = beanFactory.getBeansOfType(LocalMonitor.class).values();
        // getBeansOfType returns every LocalMonitor bean, which in non-test profiles is the four
        // monitors declared here. Its values are copied into a new modifiable list.
        return new ArrayList<>(monitors);
    }

    private RestExecutor createAsyncRestExecutor(Timeouts timeouts,
                                                 ServiceIdSupplier jfmcServiceIdSupplier,
                                                 NodeProperties nodeProperties,
                                                 Tracer tracer,
                                                 ErrorMessageDeserializer errorMessageDeserializer) {
        // The supplier is called once, so the executor keeps this ServiceId even if service.id is
        // reloaded later.
        ServiceId jfmcServiceId = jfmcServiceIdSupplier.get();
        boolean logAsyncInternals = Boolean.parseBoolean(nodeProperties.getValue("mc.logging.config.logAsyncInternals"));
        // The version is lowercased and appended after a fixed prefix and a slash; for example,
        // version "2.0-RC" yields the suffix "/2.0-rc".
        String userAgent = String.format("jfrog-mission-control/%s", getMcVersion().toLowerCase());
        return RestExecutors.async(userAgent, timeouts, jfmcServiceId, logAsyncInternals, tracer, errorMessageDeserializer, nodeProperties);
    }

    private RestExecutor createAsyncRestExecutor(Timeouts timeouts,
                                                 NodeProperties nodeProperties,
                                                 Tracer tracer,
                                                 ErrorMessageDeserializer errorMessageDeserializer) {
        boolean logAsyncInternals = Boolean.parseBoolean(nodeProperties.getValue("mc.logging.config.logAsyncInternals"));
        String userAgent = "jfrog-mission-control";
        // This variant sends a fixed user agent without a version, passes no service id, and
        // builds the executor without extra headers.
        return RestExecutors.asyncWithoutExtraHeaders(userAgent, timeouts, logAsyncInternals, tracer, errorMessageDeserializer, nodeProperties);
    }

    private String getMcVersion() {
        // Reads from the EnvironmentProvider singleton, the same source as the nodeProperties
        // bean.
        return EnvironmentProvider.getInstance().getNodeProperties().getValue("mc.version");
    }

    /**
     * As the primary DataSource, this bean is injected wherever a DataSource is requested without
     * a qualifier.
     */
    @Primary
    @Bean
    public DataSource dataSource(NodeProperties nodeProperties) {
        DatasourceConfigurationProperties configurationProperties = new DatasourceConfigurationProperties(nodeProperties);
        // Both flags must parse as true, which Boolean.parseBoolean gives only for "true" in any
        // case. A missing value or any other text selects the plain data source.
        if (Boolean.parseBoolean(nodeProperties.getValue("mc.metrics.enabled")) &&
                Boolean.parseBoolean(nodeProperties.getValue("mc.database.metrics.enabled"))) {
            DbProps props = new DbProps(EnvironmentProvider.getInstance().getSysConfig(), "", "");
            // The data source from the factory is wrapped so its use is measured. Otherwise the
            // same factory output is returned unwrapped.
            return new MetricsDataSource(DatasourceFactory.create(configurationProperties), props);
        }
        return DatasourceFactory.create(configurationProperties);
    }

    @Bean
    public SaasRequestChecker saasRequestChecker(CurrentUserProvider currentUserProvider) {
        // Shares the CurrentUserProvider bean with the request logging filter.
        return new SaasRequestCheckerImpl(currentUserProvider);
    }

    @Bean
    public CurrentUserProvider currentUserProvider() {
        return new McCurrentUserProvider();
    }

    @Bean
    public JpdSaasRepository jpdSaasRepository(DataSource dataSource) {
        // The SaaS repository works on the primary data source.
        return new JpdSaasRepositoryFacade(dataSource);
    }

    @Bean
    public JpdSaasHelper jpdSaasHelper(JpdSaasRepository jpdSaasRepository, SaasRequestChecker saasRequestChecker) {
        return new JpdSaasHelper(jpdSaasRepository, saasRequestChecker);
    }

    @Bean
    public LoggerContext loggerContext(NodeProperties nodeProperties) {
        // The period is configured in seconds and multiplied by 1000L, giving a long; for example,
        // 30 becomes 30000 ms without any risk of int overflow.
        int loggingAutoScanPeriod = Integer.parseInt(nodeProperties.getValue("mc.logging.config.autoScanPeriod"));
        LogbackConfigManager configManager = LogbackUtils.getConfigManager();
        // The watchdog starts only when a config manager is available. Either way, the logger
        // context is returned.
        if (configManager != null) {
            configManager.startWatchDog(loggingAutoScanPeriod * 1000L);
        }
        // This cast holds only when SLF4J is bound to Logback; with any other binding it throws
        // ClassCastException.
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    @Bean
    public Executor bulkDeployLicensesExecutor() {
        // A work-stealing pool uses as many parallel threads as there are available processors,
        // and its threads are daemon threads.
        return Executors.newWorkStealingPool();
    }
}
