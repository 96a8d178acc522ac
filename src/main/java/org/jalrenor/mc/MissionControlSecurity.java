/*
 * Sets up Spring Security for the HTTP API as one stateless filter chain. A fixed list of request
 * patterns is open to everyone, and every other request must be authenticated. HTTP Basic and CSRF
 * protection are turned off. Failures go to the injected access-denied handler and authentication
 * entry point. Credentials are checked by an AccessTokenFilter, which is built from the same
 * provider and entry point and inserted ahead of Spring's pre-authenticated processing filter.
 */
package org.jalrenor.mc;

import static org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.withDefaults;

import jakarta.servlet.Filter;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.security.AccessTokenFilter;
import org.jalrenor.mc.security.AuthenticationProvider;
import org.jalrenor.mc.security.McAccessDeniedHandler;
import org.jalrenor.mc.security.McAuthenticationEntryPoint;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

@Configuration
@EnableWebSecurity
public class MissionControlSecurity {

    /**
     * Requests the highest precedence among security configurations. The chain below never calls
     * securityMatcher, so it applies to every request it receives.
     */
    @Configuration
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @RequiredArgsConstructor
    public static class UserApiAuthentication
    {
        private final McAuthenticationEntryPoint authenticationEntryPoint;
        private final AuthenticationProvider authenticationProvider;
        private final McAccessDeniedHandler accessDeniedHandler;

        /**
         * Matcher builder with default settings, shared by every whitelist entry.
         */
        private static final PathPatternRequestMatcher.Builder MATCHER = withDefaults();
        /**
         * Any request matching one of these skips authentication: everything under /webapp, plus
         * GET only on the five system endpoints. Other HTTP methods on those system paths still
         * need authentication.
         */
        private static final RequestMatcher[] whitelistedPaths = {
                MATCHER.matcher("/webapp/**"),
                MATCHER.matcher(HttpMethod.GET, "/api/v1/system/health_check/node"),
                MATCHER.matcher(HttpMethod.GET, "/api/v1/system/ping"),
                MATCHER.matcher(HttpMethod.GET, "/api/v1/system/service"),
                MATCHER.matcher(HttpMethod.GET, "/api/v1/system/liveness"),
                MATCHER.matcher(HttpMethod.GET, "/api/v1/system/readiness")
        };

        @Bean
        public SecurityFilterChain filterChain(HttpSecurity httpSecurity) throws Exception {
            // Authorization rules are checked in order, so the whitelist must stay ahead of the
            // anyRequest().authenticated() catch-all.
            httpSecurity
                .authorizeHttpRequests(requests -> requests.requestMatchers(whitelistedPaths)
                        .permitAll()
                        .anyRequest()
                        .authenticated())
                .httpBasic(AbstractHttpConfigurer::disable)
                .sessionManagement(
                        sessions -> sessions
                        .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                        .sessionFixation().newSession())
                .csrf(AbstractHttpConfigurer::disable)
                        .exceptionHandling(exception -> exception.accessDeniedHandler(accessDeniedHandler)
                                                                 .authenticationEntryPoint(authenticationEntryPoint));
            // The filter gets the same authentication provider and entry point that the chain's
            // exception handling uses.
            Filter preAuthenticationFilter = new AccessTokenFilter(authenticationProvider, authenticationEntryPoint);
            // Sitting before AbstractPreAuthenticatedProcessingFilter, the token filter runs well
            // before the authorization rules configured above are evaluated.
            httpSecurity.addFilterBefore(preAuthenticationFilter, AbstractPreAuthenticatedProcessingFilter.class);
            return httpSecurity.build();
        }
    }
}
