/*
 * Gathers system-level facts from node properties, cluster properties, the database and a clock:
 * exposed settings, version, base URL, service id, time zone and SaaS mode. It also builds the
 * fixed set of default response headers that McExceptionHandler adds to error responses when
 * enabled. Each getter reads its source on every call, and nothing is cached in the service
 * itself.
 */
package org.jalrenor.mc.service;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.time.Clock;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.jdbc.repositories.UberCustomJpdUrlRepositoryFacade;
import org.jalrenor.mc.service.utils.DateTimeUtils;
import org.jalrenor.primitives.JpdIdSupplier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class McSystemService {
    public static final String SERVICE_ID_HEADER = "X-JFrog-Service-Id";
    /**
     * MessageFormat pattern whose {0} is replaced by the version, e.g. version 2.1.0 gives
     * mission-control/2.1.0.
     */
    public static final String SERVER_HEADER_VALUE = "mission-control/{0}";//version response header
    public static final String X_FRAME_OPTIONS_HEADER_VALUE = "DENY";
    /**
     * Tells browsers to use HTTPS only, for one year (31536000 seconds), on this host and its
     * subdomains.
     */
    public static final String STRICT_TRANSPORT_SECURITY_HEADER_VALUE = "max-age=31536000; includeSubDomains";

    private final Clock clock;
    private final NodeProperties nodeProperties;
    private final ClusterProperties clusterProperties;
    private final DataSource dataSource;
    private final JpdIdSupplier localJpdIdSupplier;

    public Map<String, Object> getExposedNodeProperties() {
        // A TreeMap returns the exposed properties sorted by key.
        Map<String, Object> result = new TreeMap<>();
        Properties exposedNodeProperties = nodeProperties
                .asNativeProperties(nodeProperties.getExposedPropertyNames(), true, true);
        // Keys are cast to String, so a non-String key in the returned Properties would throw
        // ClassCastException.
        exposedNodeProperties.forEach((key, value) -> result.put((String) key, value));

        return result;
    }

    public String getMcVersion() {
        return nodeProperties.getValue("mc.version");
    }

    public String getUrl() {
        // A new repository facade is created on every call from the data source and the local id
        // supplier.
        var repository = new UberCustomJpdUrlRepositoryFacade(dataSource, localJpdIdSupplier);
        return repository.getLocalJpdPlatformBaseUrl();
    }

    public ServiceId getMcServiceId() {
        // Both id getters parse the same cluster property, service.id, but into two different
        // ServiceId types.
        return ServiceId.fromFormattedName(clusterProperties.getValue("service.id"));
    }

    public org.jalrenor.primitives.ServiceId getMcServiceIdAsPrimitive() {
        return org.jalrenor.primitives.ServiceId.of(clusterProperties.getValue("service.id"));
    }

    public Map<String, String> getDefaultResponseHeaders() {
        // The result is an unmodifiable map that keeps insertion order. ImmutableMap rejects
        // duplicate keys and null values when build is called.
        return ImmutableMap.<String, String>builder()
                .put(SERVICE_ID_HEADER, getMcServiceId().getFormattedName())
                .put("Server", MessageFormat.format(SERVER_HEADER_VALUE, getMcVersion()))
                .put("X-Frame-Options", X_FRAME_OPTIONS_HEADER_VALUE)
                .put("Strict-Transport-Security", STRICT_TRANSPORT_SECURITY_HEADER_VALUE)
                .build();
    }

    public String getUtcTimeOffset() {
        // Both time methods pass the clock's current epoch milliseconds, so an injected fixed
        // clock makes their results repeatable.
        return DateTimeUtils.getOffset(clock.millis());
    }

    public String getTimeZoneId() {
        return DateTimeUtils.getTimeZoneId(clock.millis());
    }

    public String getMicroserviceName() {
        return nodeProperties.getValue("mc.app.name");
    }

    public boolean isSaaS() {
        // Any value other than "true" (case-insensitive), including a missing property, means not
        // SaaS.
        return Boolean.parseBoolean(clusterProperties.getValue("mc.saas"));
    }
}
