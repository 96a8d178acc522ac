/*
 * Bean name generator used by the application's component scan. Beans whose class name starts with
 * one of a fixed set of package prefixes are named by their fully qualified class name. All other
 * beans keep Spring's usual annotation-based naming, so same-named classes in those packages get
 * distinct bean names.
 */
package org.jalrenor.mc;

import com.google.common.collect.ImmutableSet;

import java.beans.Introspector;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

public class MissionControlBeanUniqueNameGenerator extends AnnotationBeanNameGenerator {

    // Beans in these packages are named by their fully qualified class name
    private static final Set<String> BASE_API_PACKAGES = ImmutableSet.<String>builder()
            .add("org.jalrenor.mc.api.internal.resource")
            .add("org.jalrenor.mc.api.pub")
            .add("org.jalrenor.mc.accessfed.api.pub")
            .add("org.jalrenor.mc.bucket")
            .add("org.jalrenor.mc.proxy")
            .build();

    @NotNull
    @Override
    protected String buildDefaultBeanName(BeanDefinition definition) {
        // Only reached when no explicit bean name was given, because the inherited
        // generateBeanName takes annotation-provided names first.
        String beanClassName = Objects.requireNonNull(definition.getBeanClassName());
        // A plain string prefix test, so classes in subpackages of a listed package match too.
        if (BASE_API_PACKAGES.stream().anyMatch(beanClassName::startsWith)) {
            // decapitalize leaves the name unchanged because it already starts with a lowercase
            // package letter; for example, org.jalrenor.mc.bucket.BucketResource stays exactly
            // that.
            return Introspector.decapitalize(beanClassName);
        } else {
            return super.buildDefaultBeanName(definition);
        }
    }
}
