package org.jalrenor.mc.logback;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.conn.util.InetAddressUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.mc.common.util.StringUtils;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

/**
 * Holds a per-instance cache of this machine's interface addresses, used to skip proxy hops that
 * point back at the host itself.
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
class HttpRequestRemoteAddressHelper {
    private static final Set<String> LOCALHOSTS = Set.of("127.0.0.1", "0:0:0:0:0:0:0:1", "::1", "localhost");
    private static final long CACHE_EXPIRY_MILLIS = TimeUnit.SECONDS.toMillis(600L);
    private Set<String> cachedExternalIps;

    /**
     * Zero makes the first cache check fail, so the first call always enumerates interfaces.
     */
    private volatile long cachedExternalIpsLastRefreshed = 0L;

    /**
     * If the header X-Forwarded-For is set and its not the local host address, return it.
     */
    String getRemoteAddress(HttpServletRequest servletRequest) {
        // Returns the first X-Forwarded-For entry that is a literal IP and is neither a loopback
        // address nor one of this host's own addresses; otherwise falls back to the socket peer
        // address.
        List<String> headerValues = getForwardedForValues(servletRequest);
        if (!headerValues.isEmpty()) {
            Optional<String> first = headerValues.stream()
                    .filter(value -> !Objects.isNull(value))
                    .flatMap(value -> Arrays.stream(value.split(",")))
                    .map(String::trim)
                    .filter(value -> InetAddressUtils.isIPv4Address(value) || InetAddressUtils.isIPv6Address(value))
                    .filter(value -> {
                        if (StringUtils.isBlank(value) ||
                                isLocalhost(value) ||
                                resolveLocalhostExternalIps().stream().anyMatch(ip -> matchIpAddress(value, ip))) {
                            return false;
                        }
                        return true;
                    })
                    .findFirst();
            if (first.isPresent()) {
                return first.get();
            }
            // Reached when every entry was filtered out, such as a header holding only loopback or
            // local addresses.
            log.debug("{} header is {}, ignoring", "X-Forwarded-For", headerValues);
        }

        return servletRequest.getRemoteAddr();
    }

    private List<String> getForwardedForValues(HttpServletRequest servletRequest) {
        var headerValues = servletRequest.getHeaders("X-Forwarded-For");
        // A container may return null instead of an empty enumeration; both become an empty list.
        if (headerValues == null) {
            return List.of();
        }
        return Collections.list(headerValues);
    }

    /**
     * fetch dynamically all local (including docker bridge) ip addresses
     *
     * @return a set of multiple local ip's
     */
    Set<String> resolveLocalhostExternalIps() {
        // The cache is reused for 600 seconds after a successful refresh.
        if (cachedExternalIps != null && isExternalIpsCacheValid()) {
            return cachedExternalIps;
        }
        // The cache is replaced only once enumeration succeeds; if it throws, an empty set is
        // returned and the refresh time is not updated, which makes the next call try again.
        Set<String> externalIps = new HashSet<>();
        try {
            // Retrieve all network interfaces
            ArrayList<NetworkInterface> interfacesList = Collections.list(NetworkInterface.getNetworkInterfaces());

            // Collect the host addresses of all interfaces into a set
            externalIps = interfacesList.stream()
                    .map(NetworkInterface::getInetAddresses)
                    .map(Collections::list)
                    .flatMap(Collection::stream)
                    .map(InetAddress::getHostAddress)
                    .collect(Collectors.toSet());
            cachedExternalIps = externalIps;

            // Stamped only on success.
            cachedExternalIpsLastRefreshed = ClockUtils.epochMillis();
        } catch (Exception e) {
            log.warn("Failed to fetch dynamically local host ips: {}", e.getMessage(), e);
        }
        return externalIps;
    }

    private boolean isExternalIpsCacheValid() {
        // Valid while the last refresh is at most CACHE_EXPIRY_MILLIS old, e.g. refreshed at 1000
        // ms stays valid through 601000 ms.
        return cachedExternalIpsLastRefreshed + CACHE_EXPIRY_MILLIS >= ClockUtils.epochMillis();
    }

    /**
     * Checks a remote address against an allowed address using the spring security IpAddressMatcher.
     * If the matcher throws (e.g. one of the addresses is not an IP), we fall back to simple String comparison.
     */
    private boolean matchIpAddress(String remoteAddress, String allowedAddress) {
        try {
            return new IpAddressMatcher(allowedAddress).matches(remoteAddress);
        } catch (Exception e) {
            log.trace("could not match DNS as an ip '{}' in allowed ips '{}'. fallback to string comparison", remoteAddress, allowedAddress, e);
            // Comparison is exact, so differing spellings of one IPv6 address do not match here.
            return allowedAddress.equals(remoteAddress);
        }
    }

    private boolean isLocalhost(String ip) {
        // The candidate is passed as the allowed address, so a CIDR value in the header could
        // match loopback as a range.
        return LOCALHOSTS.stream().anyMatch(localHostIp -> matchIpAddress(localHostIp, ip));
    }
}
