/*
 * Registers a Spring MVC resource handler so that the Vue 3 web app bundled on the classpath is
 * served under a fixed URL prefix.
 */
package org.jalrenor.mc.rest.config;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@Slf4j
@NoArgsConstructor
public class StaticConfig implements WebMvcConfigurer {
    /**
     * Added Vue3 Web App static resources
     *
     * @param registry set of registered resource handlers
     */
    @Override
    public void addResourceHandlers(@NotNull ResourceHandlerRegistry registry) {
        // Any path under /webapp/vue3/ maps to the same relative path below vue3/webapp/ on the
        // classpath, e.g. /webapp/vue3/index.html resolves to classpath:/vue3/webapp/index.html.
        registry.addResourceHandler("/webapp/vue3/**")
                .addResourceLocations("classpath:/vue3/webapp/");
    }
}
